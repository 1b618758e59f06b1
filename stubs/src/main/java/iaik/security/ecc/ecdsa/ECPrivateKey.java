// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECPrivateKey): an EC private key
// of the older elliptic-curve API, handed on to the JDK's EC key (SunEC); usable with the JDK's EC
// engines as a java.security.interfaces.ECPrivateKey.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

public class ECPrivateKey implements java.security.interfaces.ECPrivateKey {

  private final java.security.interfaces.ECPrivateKey key;
  private final ECDSAParameter params;

  public ECPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      key = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
          .generatePrivate(new PKCS8EncodedKeySpec(encoded));
    } catch (GeneralSecurityException ex) {
      throw new InvalidKeyException("Invalid EC private key: " + ex.getMessage(), ex);
    }
    params = new ECDSAParameter(key.getParams());
  }

  public ECDSAParams getParameter() {
    return params;
  }

  public ECParameterSpec getParams() {
    return params;
  }

  public BigInteger getS() {
    return key.getS();
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }
}
