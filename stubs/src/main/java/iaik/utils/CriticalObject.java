// Stand-in for an outside library class: wipes sensitive data.
package iaik.utils;

public final class CriticalObject {
  private CriticalObject() {
  }

  public static void destroy(byte[] data) {
    if (data != null)
      java.util.Arrays.fill(data, (byte) 0);
  }
}
