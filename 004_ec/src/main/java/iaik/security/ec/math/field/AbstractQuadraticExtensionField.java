/*
 * Provides the arithmetic of GF(p)[x]/(x^2 - nonResidue) that does not involve the non-residue.
 * This covers coefficient-wise add, subtract, negate and halving, conjugation, the constants one
 * and zero, and division as multiplication by an inverse. In-place methods mutate the first and
 * second coefficients of their first argument and return it. OutOfPlace methods wrap fresh
 * out-of-place coefficient results in a new QuadraticExtensionFieldElement. Out-of-place
 * multiplication by a prime-field element and by the adjoint root is left to subclasses.
 */
package iaik.security.ec.math.field;

/**
 * The parts of a quadratic extension {@code GF(p)[x]/(x^2 - nonResidue)} that do not depend on the
 * non-residue: addition, conjugation and the constants.
 */
abstract class AbstractQuadraticExtensionField extends ExtensionFieldBase {

  /**
   * The degree over the base field is 2, and the quotient makes x^2 equal to nonResidue. For
   * example, (a0 + a1 x)^2 has a1^2 * nonResidue in its constant term.
   */
  AbstractQuadraticExtensionField(final AbstractPrimeField baseField, final PrimeFieldElement nonResidue) {
    super(baseField, 2, nonResidue);
  }

  abstract QuadraticExtensionFieldElement multiplyOutOfPlace(ExtensionFieldElement a, PrimeFieldElement b);

  abstract QuadraticExtensionFieldElement multiplyByAdjointRootOutOfPlace(ExtensionFieldElement a);

  /**
   * Wraps the given objects as the constant (first) and x (second) coefficients.
   */
  private QuadraticExtensionFieldElement newElement(final PrimeCharacteristicFieldElement first,
      final PrimeCharacteristicFieldElement second) {
    return new QuadraticExtensionFieldElement(this, first, second);
  }

  /**
   * -(a0 + a1 x) = -a0 - a1 x, so each coefficient is negated on its own.
   */
  @Override
  public QuadraticExtensionFieldElement negate(final GenericFieldElement a) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    e.first.negate();
    e.second.negate();
    return e;
  }

  @Override
  public QuadraticExtensionFieldElement negateOutOfPlace(final GenericFieldElement a) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    return newElement(e.first.negateOutOfPlace(), e.second.negateOutOfPlace());
  }

  /**
   * Adds coefficient-wise into a; b is only read.
   */
  @Override
  public QuadraticExtensionFieldElement add(final GenericFieldElement a, final GenericFieldElement b) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    final QuadraticExtensionFieldElement f = (QuadraticExtensionFieldElement) b;
    e.first.add(f.first);
    e.second.add(f.second);
    return e;
  }

  @Override
  public QuadraticExtensionFieldElement addOutOfPlace(final PrimeCharacteristicFieldElement a,
      final PrimeCharacteristicFieldElement b) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    final QuadraticExtensionFieldElement f = (QuadraticExtensionFieldElement) b;
    return newElement(e.first.addOutOfPlace(f.first), e.second.addOutOfPlace(f.second));
  }

  @Override
  public QuadraticExtensionFieldElement subtract(final GenericFieldElement a, final GenericFieldElement b) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    final QuadraticExtensionFieldElement f = (QuadraticExtensionFieldElement) b;
    e.first.subtract(f.first);
    e.second.subtract(f.second);
    return e;
  }

  @Override
  public QuadraticExtensionFieldElement subtractOutOfPlace(final GenericFieldElement a, final GenericFieldElement b) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    final QuadraticExtensionFieldElement f = (QuadraticExtensionFieldElement) b;
    return newElement(e.first.subtractOutOfPlace(f.first), e.second.subtractOutOfPlace(f.second));
  }

  /**
   * b is cloned because invert works in place, so b keeps its value; the product then overwrites a
   * with a * b^-1.
   */
  @Override
  public QuadraticExtensionFieldElement divide(final GenericFieldElement a, final GenericFieldElement b) {
    return (QuadraticExtensionFieldElement) multiply(a, invert(b.clone()));
  }

  /**
   * Halving each coefficient halves the element, because 2 lies in the base field.
   */
  @Override
  public QuadraticExtensionFieldElement divideBy2(final PrimeCharacteristicFieldElement a) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    e.first.divideBy2();
    e.second.divideBy2();
    return e;
  }

  /** (a0 + a1 x) becomes (a0 - a1 x), in place. */
  @Override
  public QuadraticExtensionFieldElement conjugate(final ExtensionFieldElement a) {
    final QuadraticExtensionFieldElement e = (QuadraticExtensionFieldElement) a;
    e.second.negate();
    return e;
  }

  /** The i-th power of the Frobenius map: a conjugation for odd i. */
  @Override
  public QuadraticExtensionFieldElement conjugate(final ExtensionFieldElement a, final int i) {
    return (i & 1) != 0 ? conjugate(a) : (QuadraticExtensionFieldElement) a;
  }

  /**
   * Builds a new element 1 + 0x on each call.
   */
  @Override
  public QuadraticExtensionFieldElement getOne() {
    return newElement(baseField.getOne(), baseField.getZero());
  }

  @Override
  public QuadraticExtensionFieldElement getZero() {
    return newElement(baseField.getZero(), baseField.getZero());
  }

  @Override
  public String toString() {
    return baseField + "[x]/(x^2 - " + nonResidue + ")";
  }
}
