/*
 * Hands out the secp224r1 prime-field Weierstrass curve, also named NIST P-224, as a new
 * CurveDescriptor on every call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp224r1 (SEC 2, NIST P-224).
 */
final class Secp224r1Params {

  /**
   * The SEC name comes first, followed by the NIST names for the same curve.
   */
  private static final String[] names = { "secp224r1", "P-224", "NIST P-224" };

  static CurveDescriptor createParameters() {
    return new CurveDescriptor(names, "1.3.132.0.33", 224,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE",
        "B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4",
        "B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21",
        "BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D",
        1, "BD71344799D5C7FCDC45B59FA3B9AB8F6A948BC5", CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
