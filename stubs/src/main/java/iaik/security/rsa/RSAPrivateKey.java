// Stand-in for an outside library class (iaik.security.rsa.RSAPrivateKey): an RSA private key
// decoded from its PKCS#8 encoding and handed on to the JDK's RSA key (SunRsaSign).
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

  private final java.security.interfaces.RSAPrivateKey key;

  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    key = (java.security.interfaces.RSAPrivateKey) decode(encoded, true);
  }

  /** Decodes an RSA or RSASSA-PSS key with the JDK's key factory of that type. */
  static Key decode(byte[] encoded, boolean isPrivate) throws InvalidKeyException {
    GeneralSecurityException failure = null;
    for (String type : new String[] { "RSA", "RSASSA-PSS" }) {
      try {
        KeyFactory factory = KeyFactory.getInstance(type, "SunRsaSign");
        return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(encoded))
            : factory.generatePublic(new X509EncodedKeySpec(encoded));
      } catch (GeneralSecurityException ex) {
        failure = ex;
      }
    }
    throw new InvalidKeyException("Invalid RSA key: " + failure.getMessage(), failure);
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPrivateExponent() {
    return key.getPrivateExponent();
  }

  public AlgorithmParameterSpec getParams() {
    return key.getParams();
  }

  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  public String getFormat() {
    return key.getFormat();
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }
}
