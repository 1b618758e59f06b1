package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

final class UnitCoefficientMontgomeryCurve extends MontgomeryCurve {

  /**
   * Create a Montgomery curve with the coefficient b equal to one.
   * 
   * @param primeField the underlying field
   * @param order the order
   * @param coefficientA the coefficient a
   * @param coordinate the coordinate to use
   */
  UnitCoefficientMontgomeryCurve(AbstractPrimeField primeField, BigInteger order,
      PrimeFieldElement coefficientA, Coordinate coordinate) {
    // b is fixed to one, so isOnCurve below needs no multiply by the inverse of b.
    super(primeField, coefficientA, primeField.getOne(), order, coordinate);
  }
  
  @Override
  final boolean isOnCurve(final Coordinate coord) {
    final ProjectiveCoordinate coordinate = (ProjectiveCoordinate) coord;
    final PrimeFieldElement x = (PrimeFieldElement) coordinate.numerator;
    final PrimeFieldElement z = (PrimeFieldElement) coordinate.denominator;

    if (z.isZero()) {
      return true;
    }

    PrimeFieldElement inner = x.squareOutOfPlace();
    final PrimeFieldElement value_1 = inner.multiplyOutOfPlace(x).divide(z);

    inner = inner.multiply(this.coefficientA);
    final PrimeFieldElement value_2 = x.multiplyOutOfPlace(z);

    // value is Z^2 * (x^3 + a*x^2 + x) with affine x = X/Z; since b = 1, only its square test
    // decides.
    final PrimeFieldElement value = value_1.add(inner).add(value_2);

    if (value.getQuadraticCharacter() >= 0) return true;
    return false;
  }
}
