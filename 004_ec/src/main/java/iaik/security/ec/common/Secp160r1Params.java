/*
 * Hands out the SEC 2 secp160r1 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp160r1 (SEC 2).
 */
final class Secp160r1Params {

  /**
   * All three names refer to this one curve, whose OID sits under the SEC arc 1.3.132.0.
   */
  private static final String[] names = { "secp160r1", "P-160", "NIST P-160" };

  static CurveDescriptor createParameters() {
    // Unlike secp160k1, this curve passes a 40-digit hex string after the integer 1 where that
    // class passes null.
    return new CurveDescriptor(names, "1.3.132.0.8", 160,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFF",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFC",
        "1C97BEFC54BD7A8B65ACF89F81D4D4ADC565FA45",
        "4A96B5688EF573284664698968C38BB913CBFC82",
        "23A628553168947D59DCC912042351377AC5FB32",
        "100000000000000000001F4C8F927AED3CA752257",
        1, "1053CDE42C14D696E67687561517533BF3F83345", CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
