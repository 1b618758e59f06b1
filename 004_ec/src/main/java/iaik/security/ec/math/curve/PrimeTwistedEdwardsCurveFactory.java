/*
 * Builds a twisted Edwards curve over a prime field from the coefficients a and d in extended
 * twisted Edwards coordinates. The shorter overloads supply a null order and that default type.
 * The full overload checks the coefficients and picks a class specialised for a = 1 or for a = p -
 * 1 where it can.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.AbstractPrimeField;

import java.math.BigInteger;

public final class PrimeTwistedEdwardsCurveFactory {

  /** The default type for a prime curve is extended twisted Edwards */
  private static final PrimeCurveCoordinateTypes DEFAULT_TYPE = PrimeCurveCoordinateTypes.EXTENDED_TWISTED_EDWARDS;


  private PrimeTwistedEdwardsCurveFactory() {
    // no direct instance
  }


  public static EllipticCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger d) throws InvalidCurveException {
    return getCurve(field, a, d, null);
  }

  public static EllipticCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field, BigInteger a, BigInteger d) throws InvalidCurveException {
    return getCurve(type, field, a, d, null);
  }

  public static EllipticCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger d, BigInteger order) throws InvalidCurveException {
    return getCurve(DEFAULT_TYPE, field, a, d, order);
  }

  public static EllipticCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field,
                                       BigInteger a, BigInteger d, BigInteger order) throws InvalidCurveException {
    if (field == null || a == null || d == null) {
      throw new NullPointerException();
    }

    // a and d must differ and both be non-zero as given; otherwise an IllegalArgumentException is
    // thrown before any type is examined.
    if (a.equals(d)) {
      throw new IllegalArgumentException("a and d must be distinct!");
    } else if (a.signum() == 0 || d.signum() == 0) {
      throw new IllegalArgumentException("a and d must be non-zero!");
    }

    if (type == null) {
      type = DEFAULT_TYPE;
    }

    EdwardsCurve edwardsCurve = null;

    switch (type) {
      case EXTENDED_TWISTED_EDWARDS:
        if (a.equals(Constants.BIG_1)) {
          edwardsCurve = new UnitAEdwardsCurve(field, d, order, null);
        } else if (a.equals(field.getP().subtract(Constants.BIG_1))) {
          edwardsCurve = new MinusOneAEdwardsCurve(field, d, order, null);
        } else {
          edwardsCurve = new EdwardsCurve(field, a, d, order, null);
        }
        break;

      // These four coordinate types are refused outright with IllegalArgumentException.
      case AFFINE:
      case PROJECTIVE:
      case JACOBIAN:
      case EXTENDED_JACOBIAN:
        throw new IllegalArgumentException("Coordinate system " + type.toString() + " unsupported");

      // Any other type leaves edwardsCurve null, so the method returns null.
      default:
        break;
    }

    return edwardsCurve;
  }

}
