/*
 * Hands out the SEC 2 secp256k1 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp256k1 (SEC 2).
 */
final class Secp256k1Params {

  private static final String[] names = { "secp256k1" };

  static CurveDescriptor createParameters() {
    // As in the other k curves, two values are single digits, here 0 and 7, and null follows the
    // integer 1; the size 256 matches the 64-digit hex strings.
    return new CurveDescriptor(names, "1.3.132.0.10", 256,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F",
        "0",
        "7",
        "79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
        "483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
