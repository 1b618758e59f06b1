// Stand-in for an outside library class (iaik.security.cipher.CCMCMSParameterSpec): AES-CCM
// parameters for CMS AuthEnvelopedData (RFC 5084): the authenticated attributes as additional
// data, the nonce (made by the cipher when null) and the MAC, kept apart from the ciphertext. The
// input length (-1 if unknown) is not kept: the cipher buffers the input.
package iaik.security.cipher;

public class CCMCMSParameterSpec extends AEADSpec {

  public CCMCMSParameterSpec(long inputLength, byte[] aad, byte[] nonce, int macLength) {
    super(aad, nonce, macLength, null);
  }

  public CCMCMSParameterSpec(long inputLength, byte[] aad, byte[] nonce, byte[] mac) {
    super(aad, nonce, DEFAULT_MAC_LENGTH, mac);
  }
}
