package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * Scalar representation as a sequence of Non-Adjacent Form digits in the set {0, 1, -1}
 *
 */
final class NafEncoding {
	
	private final BigInteger scalar;
	/**
	 * For example, k = 7 gives 3k = 21 (binary 10101).
	 */
	private final BigInteger tripledScalar;
	
  NafEncoding(final BigInteger k) {
  	this.scalar = k;
  	this.tripledScalar = k.multiply(Constants.BIG_3);
  }
  
  /**
   * 3k has at most two bits more than k, so this index bounds every nonzero digit.
   */
  final int highestBitIndex() {
  	return tripledScalar.bitLength() - 1;
  }
  
  // the i-th NAF digit is the i-th bit of 3k minus the i-th bit of k
  final int nafDigit(int i) {
  	// With k = 7 the digits are +1 at index 4 and -1 at index 1, giving 16 - 2 = 14 = 2k.
  	return (tripledScalar.testBit(i) ? 1 : 0) - (scalar.testBit(i) ? 1 : 0);
  }

}
