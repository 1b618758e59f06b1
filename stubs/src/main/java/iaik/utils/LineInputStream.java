// Stand-in for an outside library class (iaik.utils.LineInputStream).
package iaik.utils;

public class LineInputStream extends java.io.FilterInputStream {
}
