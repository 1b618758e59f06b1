// Stand-in for an outside library class: identifies a transaction in log messages
// (iaik.logging.impl.TransactionIdImpl is the implementation; its toString() gives the id).
package iaik.logging;

public interface TransactionId {
}
