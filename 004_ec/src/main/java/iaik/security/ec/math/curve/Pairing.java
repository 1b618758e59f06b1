package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;

import java.math.BigInteger;

/**
 * Base class for the e: G1 x G2 -> GT pairing maps.
 */
public abstract class Pairing {

  /** The type of the pairing */
  private PairingTypes pairingType;

  /** The first group on which this pairing instance operates */
  final EllipticCurve group1;

  /** The second group on which this pairing instance operates */
  final EllipticCurve group2;

  /** The target group of the pairing */
  final ExtensionField targetGroup;

  /** The order of the groups */
  final BigInteger order;

  /** The bit length of the order */
  private int orderBitLength;


  /**
   * Create a new instance for given ECs, the target group and the group order.
   *
   * @param type the relevant type of the pairing
   * @param e1 the first EC group
   * @param e2 the second EC group
   * @param targetGroup the target group of the pairing
   * @param order the order of the groups
   */
  Pairing(PairingTypes type, EllipticCurve e1, EllipticCurve e2, ExtensionField targetGroup, BigInteger order) {
    this.pairingType = type;
    this.group1 = e1;
    this.group2 = e2;
    this.targetGroup = targetGroup;
    this.order = order;
    // Computed once here. A null order throws NullPointerException at this point.
    this.orderBitLength = this.order.bitLength();
  }


  /**
   * Evaluate the pairing on one EC point of G1 and one EC point of G2.
   *
   * @param sigma_1_p the EC point in G1
   * @param tau_2_q the EC point in G2
   *
   * @return the evaluation of e(sigma, tau) in GT
   */
  public abstract ExtensionFieldElement pair(ECPoint sigma_1_p, ECPoint tau_2_q);


  /**
   * Apply the pairing function on the same element of G2, pairing it with all the elements in <var>sigmaArray</var>.
   *
   * @param sigmaArray the list of ECPoints in G1
   * @param tau_2 the ECPoint in G2
   *
   * @return the array of pairing evaluations
   */
  public ExtensionFieldElement[] pair(ECPoint[] sigmaArray, ECPoint tau_2) {
    // Every input is checked before any pairing is evaluated, so one bad element fails the whole
    // call without partial results.
    if (sigmaArray == null || tau_2 == null) {
      throw new NullPointerException("One of p and q is null!");
    } else if (!this.group2.isOnCurve(tau_2.getCoordinate())) {
      throw new IllegalArgumentException("q not contained in second group.");
    }

    for (ECPoint point : sigmaArray) {
      if (point == null) {
        throw new NullPointerException("At least one element of p is null!");
      } else if (!this.group1.isOnCurve(point.getCoordinate())) {
        throw new IllegalArgumentException("At least one point of p not contained in first group.");
      }
    }

    // An empty sigmaArray yields an empty result.
    ExtensionFieldElement[] multiEvaluation = new ExtensionFieldElement[sigmaArray.length];

    for (int i = 0; i < multiEvaluation.length; i++) {
      // Each entry is a separate full pairing; nothing is shared between entries here.
      multiEvaluation[i] = this.pair(sigmaArray[i], tau_2);
    }

    return multiEvaluation;
  }


  /**
   * Apply the pairing function on the same element of G1, pairing it with all the points in <var>tauArray_2</var>.
   *
   * @param sigma_1 the ECPoint in G1
   * @param tauArray_2 the list of ECPoints in G2
   *
   * @return the array of pairing evaluations
   */
  public ExtensionFieldElement[] pair(ECPoint sigma_1, ECPoint[] tauArray_2) {
    // Mirrors the other array variant with the roles of G1 and G2 swapped. All points are checked
    // before the first pairing.
    if (sigma_1 == null || tauArray_2 == null) {
      throw new NullPointerException("One of p and q is null!");
    } else if (!this.group1.isOnCurve(sigma_1.getCoordinate())) {
      throw new IllegalArgumentException("p not contained in first group.");
    }

    for (ECPoint point : tauArray_2) {
      if (point == null) {
        throw new NullPointerException("At least one element of q is null!");
      } else if (!this.group2.isOnCurve(point.getCoordinate())) {
        throw new IllegalArgumentException("At least one point of q not contained in second group.");
      }
    }

    ExtensionFieldElement[] multiEvaluation = new ExtensionFieldElement[tauArray_2.length];

    for (int i = 0; i < multiEvaluation.length; i++) {
      multiEvaluation[i] = this.pair(sigma_1, tauArray_2[i]);
    }

    return multiEvaluation;
  }


  /**
   * Compute the product of the pairings <code>PROD( e(p[i], q[i]) )</code> over all indices of <var>p</var> and <var>q</var>.
   *
   * @param p the points on the first elliptic curve group
   * @param q the points on the second curve group for pairing
   *
   * @return the product of the values <code>e(p[i], q[i])</code>
   */
  public ExtensionFieldElement pairProduct(ECPoint[] p, ECPoint[] q) {
    // Unlike the array variants, the points themselves are not null- or curve-checked here.
    if (p == null || q == null) {
      throw new NullPointerException("One of p and q is null!");
    } else if (p.length != q.length) {
      throw new IllegalArgumentException("p and q need to be of equal length.");
    }

    // Equal to p.length by the check above.
    int length = q.length;

    // Starts from the target group's one, so empty arrays give one.
    ExtensionFieldElement product = this.targetGroup.getOne();

    for (int i = 0; i < length; i++) {
      // The return value of multiply is ignored, so product is built up in place.
      product.multiply(this.pair(p[i], q[i]));
    }

    return product;
  }


  /**
   * Apply the isomorphism of this pairing to an ECPoint.
   *
   * @param point the point to be mapped
   *
   * @return the mapped point
   *
   * @throws UnsupportedOperationException if this pairing has no such isomorphism
   */
  public abstract ECPoint applyIsomorphism(ECPoint point)
      throws UnsupportedOperationException;


  /**
   * Answer the EC group G1.
   *
   * @return the first group of the pairing
   */
  public EllipticCurve getGroup1() {
    return this.group1;
  }


  /**
   * Answer the EC group G2.
   *
   * @return the second group of the pairing
   */
  public EllipticCurve getGroup2() {
    return this.group2;
  }


  /**
   * Answer the target group GT.
   *
   * @return the target group of the pairing
   */
  public ExtensionField getTargetGroup() {
    return this.targetGroup;
  }

  /**
   * Get the type of the pairing operation.
   *
   * @return the type of this pairing operation
   */
  public final PairingTypes getType() {
    return this.pairingType;
  }
}
