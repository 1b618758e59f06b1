package iaik.security.ec.math.field;

/**
 * A strategy for computing the square root of a PrimeFieldElement.
 */
interface SquareRootStrategy {

	/**
	 * Compute the square root.
	 * @param a the value from which to take the root.
	 * @return the square root. 
	 */
	PrimeFieldElement apply(PrimeFieldElement a);
}
