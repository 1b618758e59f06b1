/*
 * Holds an element of a degree-two extension as two base-field coordinates, package-private so
 * code in this package can read and replace them; adjoint-root multiplication is forwarded to the
 * field, and clone copies both coordinates.
 */
package iaik.security.ec.math.field;

/**
 * An element {@code first + second * x} of a {@link QuadraticExtensionField}.
 */
public final class QuadraticExtensionFieldElement extends AbstractExtensionFieldElement<QuadraticExtensionFieldElement> {

  PrimeCharacteristicFieldElement first;

  PrimeCharacteristicFieldElement second;

  /**
   * Leaves first and second null; set both before using getValues or clone, which dereferences
   * them.
   */
  QuadraticExtensionFieldElement(final AbstractQuadraticExtensionField field) {
    super(field);
  }

  QuadraticExtensionFieldElement(final AbstractQuadraticExtensionField field, final PrimeCharacteristicFieldElement first,
      final PrimeCharacteristicFieldElement second) {
    super(field);
    this.first = first;
    this.second = second;
  }

  @Override
  final PrimeCharacteristicFieldElement[] getValues() {
    // A new array, but it holds this element's own coordinate objects, so changing them changes
    // this element.
    return new PrimeCharacteristicFieldElement[] { first, second };
  }

  /** Multiplies by the adjoint root x into a new element. */
  public QuadraticExtensionFieldElement multiplyByAdjointRootOutOfPlace() {
    return ((AbstractQuadraticExtensionField) field).multiplyByAdjointRootOutOfPlace(this);
  }

  @Override
  public QuadraticExtensionFieldElement clone() {
    return new QuadraticExtensionFieldElement((AbstractQuadraticExtensionField) field, first.clone(), second.clone());
  }
}
