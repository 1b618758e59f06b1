// Stand-in for an outside library class (iaik.security.ecc.math.ecgroup.ECPoint): an affine point
// on a prime-field curve (a JDK ECPoint with its curve), decoded from and encoded to the X9.62
// octet string with BouncyCastle's curve arithmetic.
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.ECCException;

import java.security.spec.EllipticCurve;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

public class ECPoint extends java.security.spec.ECPoint {

  private final EllipticCurve curve;

  public ECPoint(java.security.spec.ECPoint point, EllipticCurve curve) {
    super(point.getAffineX(), point.getAffineY());
    this.curve = curve;
  }

  /** Decodes an (un)compressed point; fails if it is not on the curve. */
  public ECPoint(byte[] encoded, EllipticCurve curve) throws ECCException {
    this(decode(encoded, curve), curve);
  }

  private static java.security.spec.ECPoint decode(byte[] encoded, EllipticCurve curve)
      throws ECCException {
    try {
      return EC5Util.convertPoint(EC5Util.convertCurve(curve).decodePoint(encoded));
    } catch (RuntimeException ex) {
      throw new ECCException("Cannot decode point: " + ex.getMessage());
    }
  }

  public EllipticCurve getCurve() {
    return curve;
  }

  /** The uncompressed X9.62 encoding as OCTET STRING. */
  public OCTET_STRING toASN1Object() {
    return new OCTET_STRING(EC5Util.convertPoint(EC5Util.convertCurve(curve), this).getEncoded(false));
  }
}
