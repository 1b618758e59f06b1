/*
 * Hands out the ANSI X9.62 prime239v3 curve, a Weierstrass curve over a prime field, as a new
 * CurveDescriptor on every call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of prime239v3 (ANSI X9.62).
 */
final class Prime239v3Params {

  /**
   * The bare name and the one with the X9.62 prefix both refer to this one curve.
   */
  private static final String[] names = { "prime239v3", "X9.62 prime239v3" };

  static CurveDescriptor createParameters() {
    // The size 239 is passed on its own because it cannot be read off the 60-digit hex strings,
    // which hold up to 240 bits; a 40-digit hex string follows the integer 1.
    return new CurveDescriptor(names, "1.2.840.10045.3.1.6", 239,
        "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFF",
        "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC",
        "255705FA2A306654B1F4CB03D6A750A30C250102D4988717D9BA15AB6D3E",
        "6768AE8E18BB92CFCF005C949AA2C6D94853D0E660BBF854B1C9505FE95A",
        "1607E6898F390C06BC1D552BAD226F3B6FCFE48B6E818499AF18E3ED6CF3",
        "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF975DEB41B3A6057C3C432146526551",
        1, "7D7374168FFE3471B60A857686A19475D3BFA2FF", CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
