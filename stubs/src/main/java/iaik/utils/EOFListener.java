// Stand-in for an outside library class (iaik.utils.EOFListener).
package iaik.utils;

public interface EOFListener {
}
