/*
 * Declares a bit-level element type whose additions and multiplications take BinaryPolynomial
 * operands, with shifts, bit lookups, truncation, squaring and byte export. Most operations return
 * FieldElement2, so calls can be chained. precompute returns the PrecomputationData that the
 * multiplyPrecomputed overloads take, letting a repeated operand be prepared once.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.math.common.PrecomputationData;

interface FieldElement2 extends Cloneable {

	int bitLength();

	int highestBitBelow(int bitIndex);

	FieldElement2 flipBit(int n);

	FieldElement2 shiftLeft(int n);

	FieldElement2 shiftRight(int n);

	int lowestSetBit(int upperLimit);

	boolean isBitSet(int n);

	int getBit(int n);

	FieldElement2 truncate(int highBitBelow);

	FieldElement2 add(BinaryPolynomial rhs, boolean forceBig);

	FieldElement2 add(BinaryPolynomial rhs);

	FieldElement2 multiply(BinaryPolynomial lhs, FieldElement2 rhs);

	FieldElement2 multiplyPrecomputed(BinaryPolynomial lhs, PrecomputationData rhsData);

	FieldElement2 multiplyPrecomputed(PrecomputationData rhs);

	PrecomputationData precompute();

	FieldElement2 squareInto(BinaryPolynomial target);

	FieldElement2 square();

	FieldElement2 takeAlternateBits(boolean firstElement);

	boolean isOne();

	boolean isZero();

	byte[] toBytes(int byteLength);
}
