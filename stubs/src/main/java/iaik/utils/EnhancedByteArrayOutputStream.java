// Stand-in for an outside library class (iaik.utils.EnhancedByteArrayOutputStream).
package iaik.utils;

public class EnhancedByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
