package iaik.security.ec.math.field;

/**
 * Marks the fixed-width integers of the prime field arithmetic.
 */
interface BigNumber {
}
