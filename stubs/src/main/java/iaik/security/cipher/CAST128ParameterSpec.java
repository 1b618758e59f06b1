// Stand-in for an outside library class (iaik.security.cipher.CAST128ParameterSpec): the IV and
// the key length (in bits) of a CAST-128 cipher in CBC mode.
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

public class CAST128ParameterSpec extends IvParameterSpec {

  private final int keyLength;

  public CAST128ParameterSpec(int keyLength, byte[] iv) {
    super(iv);
    this.keyLength = keyLength;
  }

  public int getKeyLength() {
    return keyLength;
  }
}
