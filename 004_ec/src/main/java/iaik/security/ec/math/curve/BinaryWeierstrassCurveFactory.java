package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * This Factory can be used to build binary curves with the given coordinate
 * types.
 * 
 * 
 */
public final class BinaryWeierstrassCurveFactory {
  /**
   * The default coordinate representation. Currently <code>Lopez-Dahab</code> coordinates.
   */
  private static final BinaryCurveCoordinateTypes defaultType = BinaryCurveCoordinateTypes.LOPEZ_DAHAB;

  /**
   * Convenience method to create a curve over a binary field with the given
   * parameters <code>a</code> and <code>b</code> in coordinate
   * representation using unscaled <code>Lopez-Dahab</code> coordinates ({@link BinaryCurveCoordinateTypes#LOPEZ_DAHAB}).
   *
   * @param field The underlying binary field.
   * @param a Parameter of <code>a</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + <b>a</b>x&sup2; + b</code>.
   * @param b Parameter of <code>b</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + a x&sup2; + <b>b</b></code>.
   * @return An elliptic curve over the given binary field having the specified values for <code>a</code> and <code>b</code>.
   * @throws InvalidCurveException
   *           If the parameters do not describe a valid elliptic curve.
   * @throws NullPointerException
   *           If one of the given objects is <code>null</code>.
   */
  public static EllipticCurve getCurve(BinaryField field,
      BigInteger a, BigInteger b) throws InvalidCurveException {
    return getCurve(field, a, b, null);
  }

  /**
   * Convenience method to create a curve over a binary field with the given
   * parameters <code>a</code> and <code>b</code> in coordinate
   * representation <code>type</code>.
   *
   * @param type The coordinate representation of the curve.
   * @param field The underlying binary field.
   * @param a Parameter of <code>a</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + <b>a</b>x&sup2; + b</code>.
   * @param b Parameter of <code>b</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + a x&sup2; + <b>b</b></code>.
   * @return The newly constructed curve.
   * @throws InvalidCurveException
   *           If the parameters do not describe a valid elliptic curve.
   * @throws NullPointerException
   *           If one of the given <code>field</code>, <code>a</code>, or <code>b</code> is <code>null</code>.
   */
  public static EllipticCurve getCurve(BinaryCurveCoordinateTypes type,
      BinaryField field, BigInteger a, BigInteger b)
      throws InvalidCurveException {
    return getCurve(type, field, a, b, null);
  }

  /**
   * Convenience method to create a curve over a binary field with the given
   * parameters <code>a</code> and <code>b</code> in coordinate
   * representation <code>type</code>.
   *
   * @param type The coordinate representation of the curve.
   * @param field The underlying binary field.
   * @param a Parameter of <code>a</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + <b>a</b>x&sup2; + b</code>.
   * @param b Parameter of <code>b</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + a x&sup2; + <b>b</b></code>.
   * @param order The order of the curve.
   * @return The newly constructed curve.
   * @throws InvalidCurveException
   *           If the parameters do not describe a valid elliptic curve.
   * @throws NullPointerException
   *           If one of the given <code>field</code>, <code>a</code>, or <code>b</code> is <code>null</code>.
   */
  public static EllipticCurve getCurve(BinaryCurveCoordinateTypes type,
      BinaryField field, BigInteger a, BigInteger b, BigInteger order)
      throws InvalidCurveException {
    return getCurve(type, field, a, b, order, null, null);
  }

  /**
   * Convenience method to create a curve over a binary field with the given
   * parameters <code>a</code> and <code>b</code>, and additional parameters in coordinate
   * representation <code>type</code>.
   *
   * @param type The coordinate representation of the curve.
   * @param field The underlying binary field.
   * @param a Parameter of <code>a</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + <b>a</b>x&sup2; + b</code>.
   * @param b Parameter of <code>b</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + a x&sup2; + <b>b</b></code>.
   * @param order The order of the curve.
   * @param s0 First additional parameter, passed on to the add-on implementation.
   * @param s1 Second additional parameter, passed on to the add-on implementation.
   * @return The newly constructed curve.
   * @throws InvalidCurveException
   *           If the parameters do not describe a valid elliptic curve.
   * @throws NullPointerException
   *           If one of the given <code>field</code>, <code>a</code>, or <code>b</code> is <code>null</code>.
   */
  public static EllipticCurve getCurve(BinaryCurveCoordinateTypes type,
      BinaryField field, BigInteger a, BigInteger b, BigInteger order, BigInteger s0, BigInteger s1)
      throws InvalidCurveException {
    // Checked before any curve object is built, so null arguments fail with a NullPointerException
    // rather than failing somewhere inside the curve constructors.
    if (field == null || a == null || b == null)
      throw new NullPointerException();
    // Only b enters the singularity test. For this curve form the discriminant depends on b alone,
    // so a zero b is rejected here before any curve object is built.
    if (AbstractBinaryCurve.toFieldElement(field, b).isZero())
      throw new InvalidCurveException("The curve is singular!");

    // A null type is accepted and means Lopez-Dahab coordinates, so every overload that passes
    // null still yields a curve.
    if (type == null) {
      type = defaultType;
    }

    AbstractBinaryCurve result;
    // The add-on path is taken only when an order is known. Curves built without an order always
    // use the plain implementations below.
    if (ECCelerate.isAddonAvailable() && order != null
        && AbstractBinaryCurve.isKoblitzCurve(field, a, b)) {
      // The add-on factory is not handed b, so it must rebuild the curve from the field and a
      // (plus s0 and s1) alone.
      result = AddonBinaryCurveFactory.createBinaryCurve(type, field, a, order, s0, s1, null, null);
    } else {
      switch (type) {
        case AFFINE:
          result = new AffineBinaryCurve(field, a, b, order, null);
          break;
        case PROJECTIVE:
          result = new ProjectiveBinaryCurve(field, a, b, order, null);
          break;
        case JACOBIAN:
          result = new BinaryJacobianCurve(field, a, b, order, null);
          break;
        case LOPEZ_DAHAB:
          // For a equal to one the specialised curve class is used, which takes only b. Any other
          // a, including zero, uses the general Lopez-Dahab curve.
          result = a.equals(Constants.BIG_1) ? 
            new LopezDahabOneCurve(field, b, order, null) : new LopezDahabCurve(field, a, b, order, null);
          break;
        default:
          // For a type not covered above, this method returns null instead of throwing, so callers
          // must be ready for a null curve.
          result = null;
          break;
      }
    }
    return result;
  }

  /**
   * Convenience method to create a curve over a binary field with the given
   * parameters <code>a</code> and <code>b</code> and order in
   * coordinate representation using the default coordinate representation ({@link #defaultType}).
   *
   * @param field The underlying binary field.
   * @param a Parameter of <code>a</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + <b>a</b>x&sup2; + b</code>.
   * @param b Parameter of <code>b</code> of the curve equation: <code>y&sup2; + <b>x&middot;y</b> = x&sup3; + a x&sup2; + <b>b</b></code>.
   * @param order The order of the curve.
   * @return The newly constructed curve.
   * @throws InvalidCurveException
   *           If the parameters do not describe a valid elliptic curve.
   * @throws NullPointerException
   *           If one of the given <code>field</code>, <code>a</code>, or <code>b</code> is <code>null</code>.
   */
  public static EllipticCurve getCurve(BinaryField field,
      BigInteger a, BigInteger b, BigInteger order) throws InvalidCurveException {
    // Unlike the three-argument overload, this passes the default type explicitly. Both end up
    // with Lopez-Dahab coordinates, because a null type is mapped to the default anyway.
    return getCurve(defaultType, field, a, b, order);
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private BinaryWeierstrassCurveFactory() {
    // Empty constructor.
  }
}
