/*
 * Provides prime-field arithmetic for an arbitrary modulus. Elements are stored in an internal
 * form: montgomeryToMont converts values in, and montgomeryInvReduce converts a duplicate back out
 * whenever bits, strings, bytes or a BigInteger are read. Products and squares go through
 * montgomeryMultiply or montgomeryReduce. Multiplying by 2^power shifts the stored value by up to
 * 4 bits per round and subtracts multiples of p from a 16-entry table. Exponentiation is
 * left-to-right square-and-multiply starting from the cached internal one, inversion uses
 * binaryInverse, and the two special-form reduction hooks throw.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;

import java.math.BigInteger;

/**
 * Generic prime field implementation that multiplies by powers of 2 using
 * precomputed multiples of the modulus.
 */
class WindowedPrimeField extends AbstractPrimeField {

  // multiples of the modulus: powers[i] = (i + 1) * modulus
  private final WordInteger[] powers;

  private final WordInteger one;

  /**
   * Create a new windowed prime field of characteristic modulus P.
   *
   * @param P The modulus of this finite field.
   */
  WindowedPrimeField(BigInteger P) {
    super(P, false);
    // Sixteen multiples, p through 16p. A top word k up to 16 is removed with one subtraction of k
    // * p.
    powers = new WordInteger[16];

    // one in the internal representation
    this.one = montgomeryToMont(elementFactory.one());
    // elementFactory and modulus are set by the super constructor, so this table can only be filled after
    // it.
    powers[0] = modulus;
    for (int i = 1; i < powers.length; i++)
      powers[i] = powers[i - 1].add(modulus);
  }

  /**
   * Squares x in place and then reduces it. Callers store the returned value.
   */
  private final WordInteger squareValue(WordInteger x) {
    x.squareAssign();
    return montgomeryReduce(x);
  }

  @Override
  final PrimeFieldElement wrapElement(WordInteger value) {
    // Null input and input that fails isReduced are rejected before conversion into the internal
    // form.
    if (value == null)
      throw new NullPointerException("value must not be null!");
    else if (!isReduced(value))
      throw new IllegalArgumentException("Not a valid field element!");
    return new PrimeFieldElement(this, montgomeryToMont(value));
  }

  @Override
  final BigInteger toBigInteger(WordInteger value) {
    // The duplicate is converted out of the internal form, so the stored value is not changed by
    // the conversion.
    return montgomeryInvReduce(value.duplicate()).toBigInteger();
  }

  @Override
  public final PrimeFieldElement multiply(GenericFieldElement dest, GenericFieldElement src) {
    PrimeFieldElement result = (PrimeFieldElement) dest;
    PrimeFieldElement other = (PrimeFieldElement) src;

    final WordInteger x = result.value;
    final WordInteger y = other.value;
    // Both operands are already in internal form, and the result replaces dest's value.
    result.value = montgomeryMultiply(x, y);
    return result;
  }

  @Override
  public final PrimeFieldElement multiply(GenericFieldElement dest, BigInteger factor) {
    final PrimeFieldElement result = (PrimeFieldElement) dest;
    final WordInteger x = result.value;
    // Factor is reduced mod p first, so negative or oversized factors are accepted; for example,
    // -1 becomes p - 1. It is then brought into internal form to match x before multiplying.
    final WordInteger y = elementFactory.fromBigInteger(factor.mod(getP()));
    result.value = montgomeryMultiply(x, montgomeryToMont(y));
    return result;
  }

  @Override
  public final PrimeFieldElement multiplyOutOfPlace(GenericFieldElement multiplier, GenericFieldElement multiplicand) {
    final PrimeFieldElement a = (PrimeFieldElement) multiplier;
    final PrimeFieldElement b = (PrimeFieldElement) multiplicand;

    // Forms the full product with multiply and reduces it into a new element, instead of replacing
    // a.value.
    return new PrimeFieldElement(this, montgomeryReduce(a.value.multiply(b.value)));
  }

  @Override
  public final PrimeFieldElement multiplyOutOfPlace(GenericFieldElement multiplier, BigInteger factor) {
    final PrimeFieldElement dest = (PrimeFieldElement) multiplier;
    final WordInteger x = dest.value;
    final WordInteger y = elementFactory.fromBigInteger(factor.mod(getP()));
    return new PrimeFieldElement(this, montgomeryMultiply(montgomeryToMont(y), x));
  }

  /**
   * The stored internal value is shifted directly, with no conversion in or out.
   */
  @Override
  public final PrimeFieldElement multiplyByPowerOf2(PrimeCharacteristicFieldElement dest, int power) {
    final PrimeFieldElement result = (PrimeFieldElement) dest;
    WordInteger temp = result.value;

    do {
      // shift by at most 4 bits at a time
      temp.shiftLeftAssign(Math.min(power, 4));
      // When power is not a multiple of 4, the last round shifts by the remainder. For example,
      // power 6 shifts by 4 and then by 2.
      power -= 4;

      // subtract the multiple of the modulus given by the bits above bitLength
      int k;
      // k is the word read at bitLength, and it selects k * p to subtract. For example, k = 5
      // subtracts powers[4] = 5p. The loop repeats until that word is zero, and k above 16 is
      // capped at 16p per pass.
      while ((k = temp.getWord(bitLength)) > 0)
        temp.subtractAssign(powers[Math.min(k, 16) - 1]);
    } while (power > 0);

    // A last conditional subtraction brings a value that is still at least p below p.
    if (temp.compareMagnitude(modulus) >= 0)
      temp.subtractAssign(modulus);

    return result;
  }

  @Override
  public final PrimeFieldElement multiplyByPowerOf2OutOfPlace(PrimeCharacteristicFieldElement multiplier, int power) {
    final PrimeFieldElement in = (PrimeFieldElement) multiplier;
    // Same rounds as multiplyByPowerOf2, but applied to a duplicate and returned in a new element,
    // so the multiplier keeps its value.
    WordInteger temp = in.value.duplicate();

    do {
      // shift by at most 4 bits at a time
      temp.shiftLeftAssign(Math.min(power, 4));
      power -= 4;

      // subtract the multiple of the modulus given by the bits above bitLength
      int k;
      while ((k = temp.getWord(bitLength)) > 0)
        temp.subtractAssign(powers[Math.min(k, 16) - 1]);
    } while (power > 0);

    if (temp.compareMagnitude(modulus) >= 0)
      temp.subtractAssign(modulus);

    return new PrimeFieldElement(this, temp);
  }

  @Override
  public final PrimeFieldElement square(GenericFieldElement dest) {
    final PrimeFieldElement result = (PrimeFieldElement) dest;
    // squareValue squares the stored value in place before reducing.
    result.value = squareValue(result.value);
    return result;
  }

  @Override
  public PrimeFieldElement squareOutOfPlace(GenericFieldElement src) {
    final PrimeFieldElement in = (PrimeFieldElement) src;
    final WordInteger x = in.value;
    return new PrimeFieldElement(this, montgomeryReduce(x.square()));
  }

  @Override
  final boolean isOneRaw(WordInteger value) {
    // Compares with the cached internal one, so testing for 1 needs no conversion back.
    return value.equals(one);
  }

  @Override
  public final PrimeFieldElement getOne() {
    // A duplicate is returned because methods such as square change an element's value in place,
    // which would otherwise alter the cached one.
    return new PrimeFieldElement(this, one.duplicate());
  }

  @Override
  final boolean testBit(WordInteger value, int bitNumber) {
    // Bits are read from the converted-back integer, not from the stored internal form.
    return montgomeryInvReduce(value.duplicate()).testBit(bitNumber);
  }

  @Override
  final int getBit(WordInteger value, int bitNumber) {
    return montgomeryInvReduce(value.duplicate()).getBit(bitNumber);
  }

  @Override
  final String toStringRaw(WordInteger value) {
    return montgomeryInvReduce(value.duplicate()).toString();
  }

  @Override
  public final PrimeFieldElement exponentiate(GenericFieldElement base, BigInteger power) {
    // Scans from the most significant bit. For power 5 (binary 101), temp becomes b, b^2, b^4 and
    // then b^5. Power 0 leaves the internal one. The result overwrites base's value.
    final PrimeFieldElement b = (PrimeFieldElement) base;
    WordInteger b2 = b.value;
    WordInteger temp = one.duplicate();
    for (int k = power.bitLength() - 1; k >= 0; k--) {
      temp = squareValue(temp);
      if (power.testBit(k))
        temp = montgomeryMultiply(temp, b2);
    }
    b.value = temp;
    return b;
  }

  @Override
  public final PrimeFieldElement exponentiate(GenericFieldElement base, int power) {
    PrimeFieldElement b = (PrimeFieldElement) base;
    WordInteger b2 = b.value;
    WordInteger temp = one.duplicate();
    // find highest bit set
    int k = 31 - Integer.numberOfLeadingZeros(power);

    // k is the highest set bit: power 6 gives k = 2, and power 0 gives k = -1, so the loop is
    // skipped and one is returned. A negative power gives k = 31, and with >>> its 32-bit pattern
    // is read as unsigned.
    for (; k >= 0; k--) {
      temp = squareValue(temp);
      if ((power >>> k & 1) != 0)
        temp = montgomeryMultiply(temp, b2);
    }
    b.value = temp;
    return b;
  }

  @Override
  public final PrimeFieldElement invert(GenericFieldElement dest) {
    // Zero is rejected before binaryInverse is called.
    if (dest.isZero())
      throw new IllegalArithmeticalOperationException("Division by zero!");

    PrimeFieldElement result = (PrimeFieldElement) dest;
    result.value = binaryInverse(result.value);
    return result;
  }

  @Override
  public final byte[] toByteArray(FieldElement element) {
    WordInteger temp = ((PrimeFieldElement) element).value.duplicate();
    temp = montgomeryInvReduce(temp);
    // Bytes represent the ordinary integer, converted out of internal form on a duplicate and
    // written with byteLength bytes, big-endian.
    return temp.toBigEndianBytes(byteLength);
  }

  @Override
  public byte[] toLEByteArray(FieldElement element) {
    WordInteger temp = ((PrimeFieldElement) element).value.duplicate();
    temp = montgomeryInvReduce(temp);
    // Same as toByteArray, but little-endian.
    return temp.toLittleEndianBytes(byteLength);
  }

  @Override
  final WordInteger reduceShifted(WordInteger value) {
    // not used in this field implementation
    throw new UnsupportedOperationException("This should never occur!");
  }

  @Override
  final WordInteger reduceProduct(WordInteger value) {
    // not used in this field implementation
    throw new UnsupportedOperationException("This should never occur!");
  }

}
