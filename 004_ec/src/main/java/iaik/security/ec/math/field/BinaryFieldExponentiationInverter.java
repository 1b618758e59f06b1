/*
 * The exponent |F| - 2 is computed once per field in the constructor. invert exponentiates a clone
 * and moves the resulting polynomial into a, so a is overwritten and returned. divide inverts b in
 * place, which changes b as well, and then multiplies the result into a.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Inverts in a binary field GF(2^m) by exponentiation: a^-1 = a^(2^m - 2).
 */
final class BinaryFieldExponentiationInverter implements Inverter<BinaryFieldElement> {

  private final BinaryField field;

  private final BigInteger exponent;

  BinaryFieldExponentiationInverter(final BinaryField field) {
    this.field = field;
    this.exponent = field.getCardinality().subtract(BigInteger.valueOf(2));
  }

  @Override
  public BinaryFieldElement invert(final BinaryFieldElement a) {
    a.polynomial = field.exponentiate(a.clone(), exponent).polynomial;
    return a;
  }

  @Override
  public BinaryFieldElement divide(final BinaryFieldElement a, final BinaryFieldElement b) {
    return field.multiply(a, invert(b));
  }
}
