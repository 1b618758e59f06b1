// Stand-in for an outside library class (iaik.security.rsa.RSAPublicKey): an RSA public key
// decoded from its X.509 encoding and handed on to the JDK's RSA key (SunRsaSign).
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private final java.security.interfaces.RSAPublicKey key;

  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    key = (java.security.interfaces.RSAPublicKey) RSAPrivateKey.decode(encoded, false);
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPublicExponent() {
    return key.getPublicExponent();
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
