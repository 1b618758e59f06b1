/*
 * Hands out the SEC 2 secp192k1 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp192k1 (SEC 2).
 */
final class Secp192k1Params {

  private static final String[] names = { "secp192k1" };

  static CurveDescriptor createParameters() {
    // As in the other k curves, two of the six values are single digits, here 0 and 3, and null
    // follows the integer 1 instead of a 40-digit hex string.
    return new CurveDescriptor(names, "1.3.132.0.31", 192,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFEE37",
        "0",
        "3",
        "DB4FF10EC057E9AE26B07D0280B7F4341DA5D1B1EAE06C7D",
        "9B2F2F6D9C5628A7844163D015BE86344082AA88D95E2F9D",
        "FFFFFFFFFFFFFFFFFFFFFFFE26F2FC170F69466A74DEFD8D",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
