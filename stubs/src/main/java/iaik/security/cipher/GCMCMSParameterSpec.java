// Stand-in for an outside library class (iaik.security.cipher.GCMCMSParameterSpec): AES-GCM
// parameters for CMS AuthEnvelopedData (RFC 5084): the authenticated attributes as additional
// data, the nonce (made by the cipher when null) and the MAC, which stays apart from the
// ciphertext (given for decryption, read back after encryption).
package iaik.security.cipher;

public class GCMCMSParameterSpec extends GCMParameterSpec {

  public GCMCMSParameterSpec(byte[] aad, byte[] nonce) {
    super(aad, nonce, DEFAULT_MAC_LENGTH, null);
  }

  public GCMCMSParameterSpec(byte[] aad, byte[] nonce, int macLength) {
    super(aad, nonce, macLength, null);
  }

  public GCMCMSParameterSpec(byte[] aad, byte[] nonce, byte[] mac) {
    super(aad, nonce, DEFAULT_MAC_LENGTH, mac);
  }
}
