// Stand-in for an outside library class (iaik.utils.NotifyEOFInputStream).
package iaik.utils;

public class NotifyEOFInputStream extends java.io.FilterInputStream {
}
