/*
 * Hands out the SEC 2 secp160r2 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp160r2 (SEC 2).
 */
final class Secp160r2Params {

  private static final String[] names = { "secp160r2" };

  static CurveDescriptor createParameters() {
    // The first hex string is the same as in secp160k1, while the next ones differ, and a 40-digit
    // hex string follows the integer 1 where secp160k1 passes null.
    return new CurveDescriptor(names, "1.3.132.0.30", 160,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC70",
        "B4E134D3FB59EB8BAB57274904664D5AF50388BA",
        "52DCB034293A117E1F4FF11B30F7199D3144CE6D",
        "FEAFFEF2E331F296E071FA0DF9982CFEA7D43F2E",
        "100000000000000000000351EE786A818F3A1A16B",
        1, "B99B99B099B323E02709A4D696E6768756151751", CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
