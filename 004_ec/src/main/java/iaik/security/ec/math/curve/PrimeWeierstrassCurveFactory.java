/*
 * Builds a short Weierstrass curve over a prime field from a and b in a chosen coordinate system,
 * defaulting to extended Jacobian. The shorter overloads pass null for the order and for beta and
 * lambda, and every constructor receives those values unchanged. The full overload rejects
 * singular curves, then picks a class, using specialised ones when a reduces to 0 or to p - 3.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.AbstractPrimeField;

import java.math.BigInteger;

public final class PrimeWeierstrassCurveFactory {

  /** The default coordinate type for a Weierstrass curve is Jacobian extended */
  private static final PrimeCurveCoordinateTypes DEFAULT_TYPE = PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN;

  private PrimeWeierstrassCurveFactory() {
    // no direct instance
  }

  public static EllipticCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger b) throws InvalidCurveException {
    return getCurve(field, a, b, null);
  }


  public static EllipticCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field, BigInteger a, BigInteger b) throws InvalidCurveException {
    return getCurve(type, field, a, b, null, null, null);
  }


  public static EllipticCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger b, BigInteger order) throws InvalidCurveException {
    return getCurve(DEFAULT_TYPE, field, a, b, order, null, null);
  }

  public static EllipticCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field, BigInteger a, BigInteger b,
                                       BigInteger order, BigInteger beta, BigInteger lambda)
      throws InvalidCurveException {
    if (field == null || a == null || b == null) {
      throw new NullPointerException();
    }

    // A zero discriminant means the curve is singular, so an InvalidCurveException is thrown
    // before the type is looked at.
    if (AbstractCurve.discriminant(field, a, b).isZero()) {
      throw new InvalidCurveException("The curve is singular!");
    }

    if (type == null) {
      type = DEFAULT_TYPE;
    }

    AbstractCurve curve = null;

    switch (type) {
      case AFFINE:
        curve = new AffineCurve(field, a, b, order, null, beta, lambda);
        break;

      case PROJECTIVE:
        curve = new ProjectiveCurve(field, a, b, order, null, beta, lambda);
        break;

      case JACOBIAN:
        // BigInteger.mod is never negative, so a = 0, or any multiple of p, selects the class that
        // takes only b.
        if (a.mod(field.getP()).signum() == 0) {
          curve = new JacobianZeroACurve(field, b, order, null, beta, lambda);
        } else {
          curve = new AbstractJacobianCurve(field, a, b, order, null, beta, lambda);
        }
        break;

      case EXTENDED_JACOBIAN:
        BigInteger reducedA = a.mod(field.getP());
        if (reducedA.signum() == 0) {
          curve = new JacobianCurveA0(field, b, order, null, beta, lambda);
        } else if (reducedA.equals(field.getP().subtract(Constants.BIG_3))){
          curve = new JacobianCurveAMinus3(field, b, order, null, beta, lambda);
        } else {
          curve = new ExtendedJacobianCurve(field, a, b, order, null, beta, lambda);
        }
        break;

      // Types not handled above leave curve null, and null is returned.
      default:
        break;
    }

    return curve;
  }
}
