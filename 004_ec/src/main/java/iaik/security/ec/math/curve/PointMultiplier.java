package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * PointMultiplier Interface.
 */
interface PointMultiplier {

	/**
	 * Multiply a ECPoint point with a scalar {@code k} and return the product.
	 * 
	 * @param pointP An ECPoint on a curve.
	 * @param k The scalar not necessarily reduced modulo curve order.
	 * @return The result {@code k * P}.
	 */
	ECPoint multiply(ECPoint pointP, BigInteger k);
}
