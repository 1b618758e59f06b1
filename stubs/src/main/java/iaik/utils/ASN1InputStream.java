// Stand-in for an outside library class (iaik.utils.ASN1InputStream).
package iaik.utils;

public class ASN1InputStream extends java.io.FilterInputStream {
}
