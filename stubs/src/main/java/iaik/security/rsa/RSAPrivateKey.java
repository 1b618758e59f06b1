// Stand-in for an outside library class (iaik.security.rsa.RSAPrivateKey): an RSA private key
// decoded from its PKCS#8 encoding and handed on to the JDK's RSA key (SunRsaSign).
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPrivateKey extends DelegatingRSAKey<java.security.interfaces.RSAPrivateKey>
    implements java.security.interfaces.RSAPrivateKey {

  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded, true);
  }

  public BigInteger getPrivateExponent() {
    return key.getPrivateExponent();
  }
}
