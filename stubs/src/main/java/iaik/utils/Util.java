// Stand-in for an outside library class: static helpers (hex and Base64 text, arrays, streams,
// certificate conversion, digest lengths, RSA-PSS parameters).
package iaik.utils;

public final class Util {
  private Util() {
  }

  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  public static String toString(byte[] b, int off, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < off + len; i++)
      sb.append(i > off ? ":" : "").append(String.format("%02X", b[i] & 0xff));
    return sb.toString();
  }
}
