package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * Elliptic Curve Arithmetic.
 */
interface PointArithmetic {

	/**
	 * Perform a simultaneous multiplication of {@code k * P + l * Q}.
	 * 
	 * @param k  scalar
	 * @param P  first ECPoint
	 * @param l  second scalar
	 * @param Q  second ECPoint
	 * @return the resulting ECPoint which is {@code k * P + l * Q}
	 */
	ECPoint multiplySimultaneously(ECPoint P, BigInteger k, ECPoint Q, BigInteger l);

	/**
	 * Perform {@code k * P + l * Q}, where P is the point given to {@link #precompute(ECPoint)} and Q
	 * the one given to {@link #setPrecomputedPoint(ECPoint)}.
	 */
	ECPoint multiplySimultaneously(BigInteger k, BigInteger l);

	/**
	 * Simultaneous multiplication involving the precomputed point.
	 * 
	 * @param k  scalar
	 * @param P  the ECPoint to multiply
	 * @param l  scalar
	 * @return the resulting {@code ECPoint}
	 */
	ECPoint multiplySimultaneouslyWithPrecomputedPoint(BigInteger k, ECPoint P, BigInteger l);

	/**
	 * @param scalars  are the scalars used to compute the linear combination
	 * @param points  are the ECPoints used to compute the linear combination
	 * @return result  a new calculated ECPoint
	 */
	ECPoint multiplyMultiple(BigInteger[] scalars, ECPoint[] points);

	/**
	 * Creates an {@code ECPoint} on this curve for a given affine point.
	 * 
	 * @param x  the affine x coordinate
	 * @param y  the affine y coordinate
	 * @return the ECPoint
	 */
	ECPoint createPoint(BigInteger x, BigInteger y);

	/**
	 * Sets a precomputed ECPoint.
	 * 
	 * @param P  the ECPoint to be set
	 */
	public void setPrecomputedPoint(ECPoint P);

	/**
	 * Precompute an elliptic curve point.
	 * 
	 * @param P  the ECPoint to be precomputed
	 */
	public void precompute(ECPoint P);

}
