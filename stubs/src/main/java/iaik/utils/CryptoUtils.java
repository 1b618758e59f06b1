// Stand-in for an outside library class: array helpers for cryptographic code (compare,
// constant-time compare, xor, zero, int-to-byte spreading).
package iaik.utils;

import java.security.MessageDigest;
import java.util.Arrays;

public final class CryptoUtils {
  private CryptoUtils() {
  }

  public static boolean equalsBlock(byte[] a, byte[] b) {
    return a == b || a != null && b != null && a.length == b.length && equalsBlock(a, 0, b, 0, a.length);
  }

  /** Compares len bytes in time independent of where they differ. */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    int d = 0;
    for (int i = 0; i < len; i++)
      d |= a[aOff + i] ^ b[bOff + i];
    return d == 0;
  }

  public static boolean equalsBlock(long[] a, long[] b) {
    return a == b || a != null && b != null && a.length == b.length && equalsBlock(a, 0, b, 0, a.length);
  }

  public static boolean equalsBlock(long[] a, int aOff, long[] b, int bOff, int len) {
    long d = 0;
    for (int i = 0; i < len; i++)
      d |= a[aOff + i] ^ b[bOff + i];
    return d == 0;
  }

  public static boolean secureEqualsBlock(byte[] a, byte[] b) {
    return a != null && b != null && MessageDigest.isEqual(a, b);
  }

  /** out = a XOR b (length of a). */
  public static void xorBlock(byte[] a, byte[] b, byte[] out) {
    xorBlock(a, 0, b, 0, out, 0, a.length);
  }

  public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
    for (int i = 0; i < len; i++)
      out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
  }

  public static void zeroBlock(byte[] b) {
    if (b != null)
      Arrays.fill(b, (byte) 0);
  }

  /** Writes intLen ints as big-endian bytes. */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++)
      for (int j = 0; j < 4; j++)
        out[outOff + 4 * i + j] = (byte) (in[inOff + i] >>> (24 - 8 * j));
  }
}
