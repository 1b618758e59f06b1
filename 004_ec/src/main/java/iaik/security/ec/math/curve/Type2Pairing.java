/*
 * Serves a Type 2 pairing by checking its inputs and handing the work to a Type 3 pairing built
 * from the same curves. Points of the second group live on a composite curve that pairs group1
 * with group2. pair extracts the second component of each such point before delegating, and
 * applyIsomorphism returns the first component.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;

/**
 * Pairing of Type 2, delegating the computation to a Type 3 pairing.
 * 
 *
 */
final class Type2Pairing extends Pairing {

  private final Type3Pairing delegate;
  
  Type2Pairing(AbstractCurve group1, AbstractCurve group2, CurveParameters params, PrimeCurveCoordinateTypes coordinateType) {
    // group2 is wrapped together with group1 into a composite curve.
    super(PairingTypes.TYPE_2, group1, CompositeCurve.of(group1, group2), params.getSexticField(),
        Type3Pairing.ateLoopCount(params.seed));
    // The delegate receives the plain group2 curve, not the composite one, so it is only ever
    // given second components.
    this.delegate = new Type3Pairing(group1, group2, params, coordinateType);
  }


  @Override
  public final ExtensionFieldElement pair(ECPoint p, ECPoint q) {
    // Check the points being used.
    if (p == null || q == null) {
      throw new NullPointerException("At least one of p, q is null!");
    }

    // q is checked against the composite group2 before p is checked against group1, so a bad q is
    // reported first when both are wrong.
    if (!group2.isOnCurve(q.coordinate)) {
      throw new IllegalArgumentException("q not contained in second group.");
    }

    if (!group1.isOnCurve(p.coordinate)) {
      throw new IllegalArgumentException("p not contained in first group.");
    }
    return this.delegate.pair(p, CompositeCurve.getSecondComponent(q));
  }
  
  @Override
  public final ExtensionFieldElement[] pair(ECPoint p, ECPoint[] qs) {
    // Check the points being used.
    if (p == null || qs == null) {
      throw new NullPointerException("At least one of p, qs is null!");
    }

    if (!group1.isOnCurve(p.coordinate)) {
      throw new IllegalArgumentException("p not contained in first group.");
    }

    // Check all points in qs.
    for (ECPoint q : qs) {
      if (q == null) {
        throw new NullPointerException("At least one element of qs is null!");
      }
      
      if (!group2.isOnCurve(q.coordinate)) {
        throw new IllegalArgumentException("At least one point of qs not contained in second group.");
      }
    }
    // Points are unwrapped only after every element has passed the checks, so one bad element
    // stops the call before any delegation.
    ECPoint[] qCurvePoints = new ECPoint[qs.length];
    for (int i = qs.length - 1; i >= 0; --i) {
      qCurvePoints[i] = CompositeCurve.getSecondComponent(qs[i]);
    }
    return this.delegate.pair(p, qCurvePoints);
  }


  @Override
  public final ECPoint applyIsomorphism(ECPoint p) {
    if (p == null) {
      throw new NullPointerException("p is null!");
    }
    // Only points whose curve equals the composite group2 are accepted.
    if (!p.getCurve().equals(this.group2)) {
      throw new IllegalArgumentException("p is not a point on curve 2!");
    }

    return CompositeCurve.getFirstComponent(p);
  }

}
