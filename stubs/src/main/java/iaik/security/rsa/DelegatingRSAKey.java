// Stand-in helper (no outside library class): what RSAPublicKey and RSAPrivateKey share: a JDK RSA
// or RSASSA-PSS key (SunRsaSign), decoded from its encoding, that every call is handed on to.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

abstract class DelegatingRSAKey<K extends java.security.interfaces.RSAKey & Key>
    implements java.security.interfaces.RSAKey, Key {

  final K key;

  @SuppressWarnings("unchecked")
  DelegatingRSAKey(byte[] encoded, boolean isPrivate) throws InvalidKeyException {
    key = (K) decode(encoded, isPrivate);
  }

  /** Decodes an RSA or RSASSA-PSS key with the JDK's key factory of that type. */
  private static Key decode(byte[] encoded, boolean isPrivate) throws InvalidKeyException {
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
