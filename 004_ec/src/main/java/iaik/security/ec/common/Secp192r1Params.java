/*
 * Hands out the secp192r1 prime-field Weierstrass curve as a new CurveDescriptor on every call; it
 * is the same curve as NIST P-192 and X9.62 prime192v1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp192r1 (SEC 2, NIST P-192, X9.62 prime192v1).
 */
final class Secp192r1Params {

  /**
   * Five names for the one curve: the SEC, NIST and X9.62 names, each with and without its prefix.
   */
  private static final String[] names = { "secp192r1", "P-192", "prime192v1", "NIST P-192", "X9.62 prime192v1" };

  static CurveDescriptor createParameters() {
    return new CurveDescriptor(names, "1.2.840.10045.3.1.1", 192,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF",
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC",
        "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1",
        "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012",
        "7192B95FFC8DA78631011ED6B24CDD573F977A11E794811",
        "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831",
        1, "3045AE6FC8422F64ED579528D38120EAE12196D5", CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
