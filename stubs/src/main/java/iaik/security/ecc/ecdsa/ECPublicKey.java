// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECPublicKey): an EC public key of
// the older elliptic-curve API, handed on to the JDK's EC key (SunEC); usable with the JDK's EC
// engines as a java.security.interfaces.ECPublicKey.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class ECPublicKey implements java.security.interfaces.ECPublicKey {

  private final java.security.interfaces.ECPublicKey key;
  private final ECDSAParameter params;

  public ECPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      key = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "SunEC")
          .generatePublic(new X509EncodedKeySpec(encoded));
    } catch (GeneralSecurityException ex) {
      throw new InvalidKeyException("Invalid EC public key: " + ex.getMessage(), ex);
    }
    params = new ECDSAParameter(key.getParams());
  }

  public ECPublicKey(ECDSAParams params, ECPoint w) throws ECCException {
    try {
      key = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "SunEC")
          .generatePublic(new ECPublicKeySpec(w, (ECParameterSpec) params));
    } catch (GeneralSecurityException | ClassCastException ex) {
      throw new ECCException("Cannot create EC public key: " + ex.getMessage());
    }
    this.params = new ECDSAParameter(key.getParams());
  }

  public ECDSAParams getParameter() {
    return params;
  }

  public ECParameterSpec getParams() {
    return params;
  }

  public ECPoint getW() {
    return new ECPoint(key.getW(), params.getCurve());
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }
}
