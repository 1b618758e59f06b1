// Stand-in for an outside library class (iaik.utils.MacInputStream).
package iaik.utils;

public class MacInputStream extends java.io.FilterInputStream {
}
