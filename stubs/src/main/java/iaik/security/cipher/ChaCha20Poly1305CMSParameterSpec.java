// Stand-in for an outside library class (iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec):
// ChaCha20-Poly1305 parameters for CMS AuthEnvelopedData (RFC 8103): the authenticated attributes
// as additional data, the 12-byte nonce and the 16-byte MAC, kept apart from the ciphertext.
package iaik.security.cipher;

public class ChaCha20Poly1305CMSParameterSpec extends AEADSpec {

  public ChaCha20Poly1305CMSParameterSpec(byte[] aad, byte[] nonce) {
    super(aad, nonce, 16, null);
  }

  /** Declared here (also setMac): the project looks them up with getDeclaredMethod. */
  public byte[] getMac() {
    return mac;
  }

  public void setMac(byte[] mac) {
    super.setMac(mac);
  }
}
