package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;

/**
 * Elliptic curve point multiplier that works on precomputed data, optionally
 * storing the precomputation of a base point for reuse.
 * 
 */
abstract class PrecomputedMultiplier implements PointMultiplier {
	
  /**
   * Stays null until precompute is called, and then always belongs to the most recent distinct
   * base point.
   */
  private PrecomputationData precomputation;

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointMultiplier#multiply(iaik.security
	 * .ec.math.curve.ECPoint,
	 * java.math.BigInteger)
	 */
  @Override
  public ECPoint multiply(final ECPoint P, final BigInteger k) {
    // The precomputation is recomputed for every call and is not stored.
    return multiplyWith(computePrecomputation(P), k);
  }
	
	public abstract ECPoint multiplyWith(PrecomputationData P, BigInteger k);

	/**
	 * This requires an earlier call to precompute.
	 */
	public final ECPoint multiplyStored(final BigInteger k) {
    return multiplyWith(precomputation, k);
  }
  
  PrecomputationData getPrecomputation() {
    return precomputation;
  }

  final void precompute(final ECPoint basePoint) {
  	
    final PrecomputationData precomp = this.precomputation;
    // Recomputation is skipped only when the base point equals the one already stored.
    if (precomp == null || !basePoint.equals(precomp.getOriginalValue())) {
      this.precomputation = computePrecomputation(basePoint);
    }
   
  }
  
  abstract PrecomputationData computePrecomputation(final ECPoint P);
}
