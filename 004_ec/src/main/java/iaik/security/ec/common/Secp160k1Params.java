/*
 * Hands out the SEC 2 secp160k1 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp160k1 (SEC 2).
 */
final class Secp160k1Params {

  private static final String[] names = { "secp160k1" };

  static CurveDescriptor createParameters() {
    // Two of the six values are the single digits 0 and 7 rather than padded strings, and null
    // stands where secp160r1 and secp160r2 pass a 40-digit hex string.
    return new CurveDescriptor(names, "1.3.132.0.9", 160,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73",
        "0",
        "7",
        "3B4C382CE37AA192A4019E763036F4F5DD4D7EBB",
        "938CF935318FDCED6BC28286531733C3F03C4FEE",
        "100000000000000000001B8FA16DFAB9ACA16B6B3",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
