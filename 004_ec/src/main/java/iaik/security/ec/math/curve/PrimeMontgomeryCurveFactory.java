/*
 * Builds a Montgomery-form curve over a prime field from its coefficients a and b. The shorter
 * getCurve overloads fill in a null order and the XZ coordinate type. The full overload validates
 * the coefficients and then picks a curve class by coordinate type and by whether b is 1.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.AbstractPrimeField;

import java.math.BigInteger;
import java.security.InvalidParameterException;

public final class PrimeMontgomeryCurveFactory {

  /** The default coordinate type for a Montgomery curve is "XZ" */
  private static final PrimeCurveCoordinateTypes DEFAULT_TYPE = PrimeCurveCoordinateTypes.XZ;


  private PrimeMontgomeryCurveFactory() {
    // no direct instance
  }


  public static PrimeFieldCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger b) throws InvalidCurveException {
    return getCurve(field, a, b, null);
  }

  public static PrimeFieldCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field, BigInteger a, BigInteger b) throws InvalidCurveException {
    return getCurve(type, field, a, b, null);
  }

  public static PrimeFieldCurve getCurve(AbstractPrimeField field, BigInteger a, BigInteger b, BigInteger order) throws InvalidCurveException{
    return getCurve(DEFAULT_TYPE, field, a, b, order);
  }

  public static PrimeFieldCurve getCurve(PrimeCurveCoordinateTypes type, AbstractPrimeField field, BigInteger a, BigInteger b, BigInteger order)
      throws InvalidCurveException {
    if (field == null || a == null || b == null) {
      throw new NullPointerException();
    }

    // A zero b, or an a of 2 or -2, is rejected with InvalidParameterException, an unchecked
    // java.security exception, before any curve is built.
    if (b.equals(BigInteger.ZERO)) {
      throw new InvalidParameterException("b must be non-zero!");
    } else if (a.equals(Constants.BIG_2) || a.equals(Constants.BIG_M2)) {
      throw new InvalidParameterException("a must not be 2 or -2!");
    }

    // A null type passed by a caller also falls back to XZ.
    if (type == null) {
      type = DEFAULT_TYPE;
    }

    // assume only non-singular curves by construction

    switch (type) {
      // PROJECTIVE builds a JacobiQuarticCurve from a and b, and the order may be null.
      case PROJECTIVE:
        return new JacobiQuarticCurve(field,
                                      order,
                                      field.newElement(a),
                                      field.newElement(b),
                                      null
                                      );

      case XZ:
        PrimeFieldCurve curve;
        // When b is 1, the curve class that takes only a is chosen. Any other b uses the general
        // class with both coefficients.
        if (b.equals(Constants.BIG_1)) {
          curve = new UnitCoefficientMontgomeryCurve(field, order, field.newElement(a), null);
        } else {
          curve = new MontgomeryCurve(field, field.newElement(a), field.newElement(b),
                                      order, null);
        }
        return curve;

      // Any other coordinate type is refused with InvalidParameterException.
      default:
        throw new InvalidParameterException("Coordinate system " + type.toString() + " unsupported");
    }
  }

}
