/*
 * Holds the state shared by extension fields built over a subfield with a fixed non-residue. The
 * constructor derives the base prime field, the nesting depth and the cardinality once from the
 * subfield, and the getters return these cached values. The degree over the base field is found by
 * recursing through getSubField. Inverting arrays of elements and general exponentiation are
 * handed to helper classes, while repeated squaring calls square on the element itself.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;

abstract class ExtensionFieldBase implements ExtensionField {

  final PrimeCharacteristicField subField;

  final PrimeCharacteristicFieldElement nonResidue;

  final AbstractPrimeField baseField;

  final int degree;

  private final int depth;

  private final BigInteger cardinality;

  ExtensionFieldBase(PrimeCharacteristicField subfield, int degree, PrimeCharacteristicFieldElement nonResidue) {
    this.baseField = (AbstractPrimeField) subfield.getBaseField();
    this.subField = subfield;
    this.nonResidue = nonResidue;
    // A subfield that is itself an extension of depth d gives depth d + 1, and a plain prime
    // subfield gives depth 1.
    this.depth = subfield instanceof ExtensionField ? ((ExtensionField) subfield).getDepth() + 1 : 1;
    this.degree = degree;
    // Cardinality is |subfield|^degree: for example, a degree-2 extension of a field with q
    // elements has q^2 elements.
    this.cardinality = subfield.getCardinality().pow(degree);
  }

  public GenericFieldElement getNonResidue() {
    return nonResidue.clone();
  }

  @Override
  public GenericFieldElement[] invertElements(final GenericFieldElement[] inputs) {
    return CubicResidueHelper.batchInvert(inputs);
  }

  @Override
  public ExtensionFieldElement exponentiate(GenericFieldElement base, BigInteger power) {
    return (ExtensionFieldElement) DefaultExponentiator.INSTANCE.power(base, power);
  }

  @Override
  public ExtensionFieldElement exponentiate(GenericFieldElement base, int power) {
    return (ExtensionFieldElement) DefaultExponentiator.INSTANCE.power(base, power);
  }

  @Override
  public ExtensionFieldElement exponentiateByPowerOf2(GenericFieldElement base, int power) {
    // Works in place: the input is cast, squared power times and returned, which relies on square
    // changing its argument because its return value is dropped. For example, power 3 yields
    // base^8, and power 0 or less returns base unchanged.
    final ExtensionFieldElement result = (ExtensionFieldElement) base;

    for (int i = 0; i < power; ++i)
      square(result);
    return result;
  }

  @Override
  public BigInteger getCardinality() {
    return cardinality;
  }

  @Override
  public FieldTypes getFieldType() {
    return FieldTypes.EXTENSION_FIELD;
  }

  @Override
  public int getFieldSize() {
    return subField.getFieldSize() * degree;
  }

  @Override
  public int getDepth() {
    return depth;
  }

  @Override
  public int getDegree() {
    return degree;
  }

  @Override
  public int getDegreeOverBaseField() {
    final ExtensionField sub = getSubField();
    // The recursion stops at a prime subfield, where getSubField returns null. For example, degree
    // 3 over a degree-2 extension of a prime field gives 3 * 2 = 6.
    return sub == null ? getDegree() : getDegree() * sub.getDegreeOverBaseField();
  }

  @Override
  public AbstractPrimeField getBaseField() {
    return (AbstractPrimeField) subField.getBaseField();
  }

  @Override
  public ExtensionField getSubField() {
    return subField instanceof ExtensionField ? (ExtensionField) subField : null;
  }

  @Override
  public int hashCode() {
    // Degree is left out of the hash, which stays consistent with equals because equal objects
    // also share degree.
    return Arrays.hashCode(new Object[] {subField, nonResidue});
  }

  @Override
  public boolean equals(Object other) {
    if (other == this)
      return true;

    // Only degree, subfield and non-residue are compared, so instances of different
    // ExtensionFieldBase subclasses can be equal.
    if (!(other instanceof ExtensionFieldBase))
      return false;
    final ExtensionFieldBase that = (ExtensionFieldBase) other;

    return this.degree == that.degree
        && this.subField.equals(that.subField)
        && this.nonResidue.equals(that.nonResidue);
  }

}
