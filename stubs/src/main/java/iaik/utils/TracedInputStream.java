// Stand-in for an outside library class (iaik.utils.TracedInputStream).
package iaik.utils;

public class TracedInputStream extends java.io.FilterInputStream {
}
