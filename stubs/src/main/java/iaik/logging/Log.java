// Stand-in for an outside library class: the logging interface the server modules write to.
// Each call names the transaction it belongs to; LogFactory hands out java.util.logging backed logs.
package iaik.logging;

public interface Log {

  boolean isDebugEnabled();

  void debug(TransactionId transactionId, Object message, Throwable t);

  void info(TransactionId transactionId, Object message, Throwable t);

  void warn(TransactionId transactionId, Object message, Throwable t);

  void error(TransactionId transactionId, Object message, Throwable t);
}
