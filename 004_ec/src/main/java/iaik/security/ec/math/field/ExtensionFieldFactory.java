package iaik.security.ec.math.field;

/**
 * Provides construction of extension fields. <br/>
 *
 */
@SuppressWarnings("javadoc")
public final class ExtensionFieldFactory {
  
  /**
   * Returns an extension field of the specified extension degree, over the specified field.<br/>
   * Supported extension degrees are 2 and 12.
   *
   * @param baseField
   *          The base field of the extension field to return.
   * @param extensionDegree
   *          The degree of the extension field over the specified base field.
   * @return The extension field of the specified degree, over the specified field.
   */
  public static ExtensionField getField(final AbstractPrimeField baseField,
                                        final int extensionDegree) {
    ExtensionField result;
    // Only degrees 2 and 12 are supported; any other degree leaves result null and ends in the
    // exception below.
    switch (extensionDegree) {
      case 2: {
        result = QuadraticExtensionFieldByPrimeFactory.getField(baseField);
        break;
      }
      case 12: {
        // Degree 12 is built as a sextic extension over the quadratic extension. The recursive
        // call either returns a quadratic field or throws, so the cast holds.
        QuadraticExtensionField quadraticExtensionField =
            (QuadraticExtensionField) getField(baseField, 2);
        result = SexticFieldCache.getOrCreate(quadraticExtensionField);
        break;
      }
      default: {
        result = null;
        break;
      }
    }
    // A null result comes either from an unsupported degree or from a factory that returned null,
    // and both cases are reported with the same exception.
    if (result == null) {
      throw new IllegalArgumentException("Unable to construct extension field of degree "
                                             + extensionDegree +
                                             " over " + baseField + ".");
    }
    return result;
  }

  /**
   * Returns an extension field of the specified extension degree, over the specified field.<br/>
   * Only degree 6 over a quadratic extension field is supported.
   *
   * @param baseField
   *          The base field of the extension field to return.
   * @param extensionDegree
   *          The degree of the extension field over the specified base field.
   * @return The extension field of the specified degree, over the specified field.
   */
  public static ExtensionField getField(final ExtensionField baseField,
                                        final int extensionDegree) {
    ExtensionField result;
    switch (extensionDegree) {
      case 6: {
        // The degree is checked before the cast, so a base field that is not quadratic gives an
        // IllegalArgumentException instead of a ClassCastException.
        if (baseField.getDegreeOverBaseField() == 2) {
          QuadraticExtensionField quadraticExtensionField = (QuadraticExtensionField) baseField;
          result = SexticFieldCache.getOrCreate(quadraticExtensionField);
        }
        else {
          result = null;
        }
        break;
      }
      default: {
        result = null;
        break;
      }
    }
    if (result == null) {
      throw new IllegalArgumentException("Unable to construct extension field of degree "
                                             + extensionDegree +
                                             " over " + baseField + ".");
    }
    return result;
  }

  /**
   * Returns an extension field of the specified extension degree, over the specified field,
   * constructed using the specified non-residue.<br/>
   * Only degree 6 over a quadratic extension field is supported.
   *
   * @param baseField
   *          The base field of the extension field to return.
   * @param nonResidue
   *          The non-residue used to construct the extension field.
   * @param extensionDegree
   *          The degree of the extension field over the specified base field.
   * @return The extension field of the specified degree, over the specified field.
   */
  public static ExtensionField getField(final ExtensionField baseField,
                                        final ExtensionFieldElement nonResidue,
                                        final int extensionDegree) {
    // The non-residue is checked against the base field before the degree, so a mismatched
    // non-residue is rejected even when the degree is also unsupported. A null non-residue throws
    // a NullPointerException here.
    if (!nonResidue.getField().equals(baseField)) {
      throw new IllegalArgumentException("Non-residue not contained in the base field.");
    }
    ExtensionField result;
    switch (extensionDegree) {
      case 6: {
        if (baseField.getDegreeOverBaseField() == 2) {
          result = SexticFieldCache.getOrCreate(
              (QuadraticExtensionField) baseField,
              (QuadraticExtensionFieldElement) nonResidue);
        }
        else {
          result = null;
        }
        break;
      }
      default: {
        result = null;
        break;
      }
    }
    if (result == null) {
      throw new IllegalArgumentException("Unable to construct extension field of degree "
                                             + extensionDegree +
                                             " over " + baseField + ".");
    }
    return result;
  }

  /**
   * Hidden constructor.
   */
  private ExtensionFieldFactory() {
    // Hidden constructor.
  }
}
