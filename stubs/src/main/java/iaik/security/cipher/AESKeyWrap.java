// Stand-in for the outside library's CMS AES key wraps "AESWrapAES", "AES192WrapAES192" and
// "AES256WrapAES256" of the IAIK provider (RFC 3394, RFC 3565): BouncyCastle's AES key wrap, which
// gives no IV or parameters, taking only keys of its own length.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jcajce.provider.symmetric.AES;

public final class AESKeyWrap extends AES.Wrap {

  private final int keyLength;

  /** @param keyLength the length of the key-encryption key in bytes */
  public AESKeyWrap(int keyLength) {
    this.keyLength = keyLength;
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (key.getEncoded().length != keyLength) {
      throw new InvalidKeyException("AES-" + keyLength * 8 + " key wrap needs a " + keyLength
          + " byte key, not " + key.getEncoded().length);
    }
    super.engineInit(opmode, key, params, random);
  }
}
