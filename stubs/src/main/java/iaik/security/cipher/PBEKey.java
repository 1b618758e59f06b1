// Stand-in for an outside library class (iaik.security.cipher.PBEKey): a password as key for the
// PKCS#5 password-based ciphers; encoded as its UTF-8 bytes.
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;

public class PBEKey implements javax.crypto.interfaces.PBEKey {

  private final char[] password;

  public PBEKey(char[] password) {
    this.password = password.clone();
  }

  public char[] getPassword() {
    return password.clone();
  }

  public byte[] getSalt() {
    return null;
  }

  public int getIterationCount() {
    return 0;
  }

  public String getAlgorithm() {
    return "PBE";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return new String(password).getBytes(StandardCharsets.UTF_8);
  }
}
