// Stand-in for an outside library class (iaik.security.cipher.SecretKey): raw secret key bytes
// with an algorithm name that can be set afterwards.
package iaik.security.cipher;

public class SecretKey implements javax.crypto.SecretKey {

  private final byte[] key;
  private String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    this.key = key.clone();
    this.algorithm = algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }
}
