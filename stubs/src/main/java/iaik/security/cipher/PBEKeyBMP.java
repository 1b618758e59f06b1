// Stand-in for an outside library class (iaik.security.cipher.PBEKeyBMP): a password as key for
// the PKCS#12 password-based ciphers; encoded as a BMPString (UTF-16BE and two zero bytes).
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PBEKeyBMP extends PBEKey {

  public PBEKeyBMP(char[] password) {
    super(password);
  }

  public byte[] getEncoded() {
    byte[] bmp = new String(getPassword()).getBytes(StandardCharsets.UTF_16BE);
    return Arrays.copyOf(bmp, bmp.length + 2);
  }
}
