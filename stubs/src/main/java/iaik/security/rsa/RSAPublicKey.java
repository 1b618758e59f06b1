// Stand-in for an outside library class (iaik.security.rsa.RSAPublicKey): an RSA public key
// decoded from its X.509 encoding and handed on to the JDK's RSA key (SunRsaSign).
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPublicKey extends DelegatingRSAKey<java.security.interfaces.RSAPublicKey>
    implements java.security.interfaces.RSAPublicKey {

  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded, false);
  }

  public BigInteger getPublicExponent() {
    return key.getPublicExponent();
  }
}
