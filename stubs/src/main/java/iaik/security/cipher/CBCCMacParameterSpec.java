// Stand-in for an outside library class (iaik.security.cipher.CBCCMacParameterSpec): parameters of
// an AES-CBC-CMAC authenticated cipher: additional authenticated data, nonce, MAC and its length.
package iaik.security.cipher;

public class CBCCMacParameterSpec extends AEADSpec {

  public CBCCMacParameterSpec() {
    super(null, null, DEFAULT_MAC_LENGTH, null);
  }

  public CBCCMacParameterSpec(byte[] nonce, int macLength) {
    super(null, nonce, macLength, null);
  }

  public CBCCMacParameterSpec(byte[] nonce, byte[] mac) {
    super(null, nonce, DEFAULT_MAC_LENGTH, mac);
  }

  public void setAAD(byte[] aad) {
    this.aad = aad;
  }

  /** Declared here: the project looks it up with getDeclaredMethod. */
  public byte[] getMac() {
    return mac;
  }
}
