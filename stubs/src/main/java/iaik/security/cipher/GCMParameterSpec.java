// Stand-in for an outside library class (iaik.security.cipher.GCMParameterSpec): nonce and MAC of
// AES-GCM as the IAIK provider's "AES/GCM" cipher and "GCM" parameters give them back; the MAC is
// kept apart from the ciphertext.
package iaik.security.cipher;

public class GCMParameterSpec extends AEADSpec {

  GCMParameterSpec(byte[] aad, byte[] nonce, int macLength, byte[] mac) {
    super(aad, nonce, macLength, mac);
  }
}
