// Stand-in for an outside library class (iaik.x509.extensions.KeyUsage): key usage bits (RFC 5280
// 4.2.1.3); bit value 1 << i stands for the usage at index i (0 digitalSignature ... 8 decipherOnly).
package iaik.x509.extensions;

public class KeyUsage {

  private int value;

  public KeyUsage() {
  }

  public KeyUsage(int value) {
    this.value = value;
  }

  /** Adds the usage bits of the given value. */
  public void set(int value) {
    this.value |= value;
  }

  /** The usages as getKeyUsage() of a certificate gives them: index i set if bit 1 << i is. */
  public boolean[] getBooleanArray() {
    boolean[] usages = new boolean[9];
    for (int i = 0; i < usages.length; i++) {
      usages[i] = (value & (1 << i)) != 0;
    }
    return usages;
  }
}
