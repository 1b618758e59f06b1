package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element {@code a[0] + a[1] * y + ... + a[5] * y^5} of a
 * {@link SexticOverQuadraticTowerExtensionField}.
 */
public final class SexticExtensionFieldElement extends AbstractExtensionFieldElement<SexticExtensionFieldElement> {

  /**
   * a[i] is the coefficient of y^i; the tower field computes on these entries in place.
   */
  final PrimeCharacteristicFieldElement[] a;

  /**
   * All six coefficients start null and must be filled before any arithmetic or clone.
   */
  SexticExtensionFieldElement(final SexticOverQuadraticTowerExtensionField field) {
    this(field, new PrimeCharacteristicFieldElement[6]);
  }

  /**
   * Keeps the given array itself, not a copy; it should hold six entries.
   */
  SexticExtensionFieldElement(final SexticOverQuadraticTowerExtensionField field,
      final PrimeCharacteristicFieldElement[] a) {
    super(field);
    this.a = a;
  }

  @Override
  final PrimeCharacteristicFieldElement[] getValues() {
    // Returns the internal array, so writes to it change this element.
    return a;
  }

  @Override
  public SexticExtensionFieldElement clone() {
    // Copies the array and clones each coefficient, so the copy shares none of them; a null entry
    // throws NullPointerException.
    final PrimeCharacteristicFieldElement[] c = new PrimeCharacteristicFieldElement[a.length];
    for (int i = 0; i < c.length; i++) {
      c[i] = a[i].clone();
    }
    return new SexticExtensionFieldElement((SexticOverQuadraticTowerExtensionField) field, c);
  }

  /**
   * The cast always holds because both constructors take a SexticOverQuadraticTowerExtensionField.
   */
  private SexticOverQuadraticTowerExtensionField tower() {
    return (SexticOverQuadraticTowerExtensionField) field;
  }

  /** Multiplies in place by a sparse element with coefficients 0, 2 and 3 (the others zero). */
  public SexticExtensionFieldElement multiplySparse023(final ExtensionFieldElement b) {
    return tower().multiplySparse023(this, b);
  }

  /** Like {@link #multiplySparse023(ExtensionFieldElement)}, this element being dense. */
  public SexticExtensionFieldElement multiplyDenseSparse023(final ExtensionFieldElement b) {
    return tower().multiplyDenseSparse023(this, b);
  }

  /** Multiplies in place by a sparse element with coefficients 0, 3 and 4 (the others zero). */
  public SexticExtensionFieldElement multiplySparse034(final ExtensionFieldElement b) {
    return tower().multiplySparse034(this, b);
  }

  /** Like {@link #multiplySparse034(ExtensionFieldElement)}, this element being dense. */
  public SexticExtensionFieldElement multiplyDenseSparse034(final ExtensionFieldElement b) {
    return tower().multiplyDenseSparse034(this, b);
  }

  /** Squares this unitary element in place. */
  public SexticExtensionFieldElement squareUni() {
    return tower().squareUni(this);
  }

  /** Raises this unitary element to the given power. */
  public SexticExtensionFieldElement exponentiateUni(final BigInteger e) {
    return tower().exponentiateUni(this, e);
  }

  /** Applies the i-th power of the conjugation in place. */
  public SexticExtensionFieldElement conjugate(final int i) {
    return tower().conjugate(this, i);
  }
}
