package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.FieldElement;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * This class implements a faster method for the last step of ECDSA signature
 * verification. For projective points it compares r&middot;Z (and
 * (r + i&middot;n)&middot;Z) with the X-coordinate of the point, instead of
 * calculating the affine X-coordinate of the point.
 * 
 * 
 */
public final class ECDSAMultiplySimultaneouslyAndCompareHelper {

  /**
   * Pointer to the point multiplier obtained from the elliptic curve instance passed to this instance's constructor.
   */
  private final PointArithmetic multiplier;

  /**
   * The order of the elliptic curve passed to this instance's constructor.
   */
  private final BigInteger order;

  /**
   * The cardinality of the finite field of the elliptic curve passed to this instance's constructor.
   */
  private final BigInteger cardinality;

  /**
   * The underlying field of the elliptic curve passed to this instance's constructor.
   */
  private final GenericField field;

  /**
   * If the order is less than the cardinality, this will hold the order interpreted as a single field element,
   * else <code>null</code>.
   */
  private final GenericFieldElement orderElement;

  /**
   * Construct a new instance from the given curve.
   *
   * @param curve The curve to construct this instance from.
   * @throws NullPointerException If the given curve or its order are <code>null</code>.
   * @throws IllegalArgumentException If the given curve is not a Weierstrass curve.
   */
  public ECDSAMultiplySimultaneouslyAndCompareHelper(final EllipticCurve curve) {
    if (curve == null) {
      throw new NullPointerException("curve is null!");
    }
    if (!(curve instanceof AbstractWeierstrassCurve)) {
      throw new IllegalArgumentException("Expected Weierstrass curve.");
    }
    if (curve.getOrder() == null) {
      throw new NullPointerException("Order of " + curve + " is null!");
    }
    this.multiplier = curve.getSimultaneousMultiplier();
    this.field = curve.getField();
    this.order = curve.getOrder();
    this.cardinality = this.field.getCardinality();
    // The order is kept as a field element only when it is below the field cardinality. Otherwise
    // r plus n can never be a valid x value, and the loop below is skipped.
    this.orderElement = order.compareTo(cardinality) < 0 ? field.toElement(order.toByteArray()) : null;
  }

  /**
   * Multiply the first precomputed point with k and the second precomputed point with l and add the results.
   * Checks whether the x-coordinate of the sum, reduced modulo the order, equals r.
   * 
   * @param k The integer to multiply the first point with.
   * @param l The integer to multiply the second point with.
   * @param r The r component of the signature.
   * @return True if the signature is valid.
   */
  public final boolean multiplyAndCompare(final BigInteger k, final BigInteger l, final BigInteger r) {
    ECPoint result = this.multiplier.multiplySimultaneously(k, l);
    // Checked first because the neutral point has no x coordinate to compare with r.
    if (result.isNeutralPoint()) {
      // the neutral point never yields a valid signature
      return false;
    }

    // A non-null denominator marks a projective coordinate. A null one means affine, which is
    // handled at the end of the method.
    GenericFieldElement resultZ = result.coordinate.getDenominator();
    if (resultZ != null) {
      // Projective coordinate: compare r * Z with X instead of scaling the point.

      GenericFieldElement resultX = result.coordinate.getX();
      // Checking r times Z against X avoids the field inversion that scaling the point would need.
      GenericFieldElement h = resultZ.multiplyOutOfPlace(r);
      if (h.equals(resultX)) {
        return true;
      } else if (orderElement != null) {
        // also try r + n, r + 2n, ... as long as the value is below the field cardinality
        BigInteger currentTest = r.add(order);
        // resultZ is changed in place to n times Z, so from here on h only steps up by n times Z
        // each round. For example, with r = 5 and n = 7 the loop tests 12·Z, then 19·Z, and so on
        // while the value stays below the cardinality.
        resultZ = resultZ.multiply(orderElement); // n * Z
        for (; currentTest.compareTo(cardinality) < 0; currentTest = currentTest.add(order)) {
          // Adding in place keeps h equal to currentTest times Z in step with the loop counter.
          // Over a binary field this addition is XOR rather than integer addition, so the check is
          // exact only for prime fields.
          h = h.add(resultZ);
          if (h.equals(resultX)) {
            return true;
          }
        }
      }
      return false;
    }
    // Affine coordinate: compare x mod n with r.
    ECPoint scaledResult = result.scalePoint();
    FieldElement x = (FieldElement) scaledResult.coordinate.getX();
    BigInteger validate = x.toBigInteger().mod(order);
    return validate.equals(r);
  }

  /**
   * Precompute this helper's first point multiplier in order to ensure faster computation when the multiplyAndCompare
   * method is called later on.
   *
   * @param q The point to precompute the multiplier for.
   */
  public final void precomputeFirstPoint(final ECPoint q) {
    this.multiplier.precompute(q);
  }

  /**
   * Precompute this helper's second point multiplier in order to ensure faster computation when the multiplyAndCompare
   * method is called later on.
   *
   * @param q The point to precompute the multiplier for.
   */
  public final void precomputeSecondPoint(final ECPoint q) {
    this.multiplier.setPrecomputedPoint(q);
  }
}
