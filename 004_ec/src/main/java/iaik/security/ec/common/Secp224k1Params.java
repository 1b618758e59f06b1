/*
 * Hands out the SEC 2 secp224k1 prime-field Weierstrass curve as a new CurveDescriptor on every
 * call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of secp224k1 (SEC 2).
 */
final class Secp224k1Params {

  private static final String[] names = { "secp224k1" };

  static CurveDescriptor createParameters() {
    // Two values are the single digits 0 and 5, and null follows the integer 1 where the r curves
    // pass a 40-digit hex string; the OID lies under the SEC arc 1.3.132.0.
    return new CurveDescriptor(names, "1.3.132.0.32", 224,
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFE56D",
        "0",
        "5",
        "A1455B334DF099DF30FC28A169A467E9E47075A90F7E650EB6B7A45C",
        "7E089FED7FBA344282CAFBD6F7E319F7C0B0BD59E2CA4BDB556D61A5",
        "10000000000000000000000000001DCE8D2EC6184CAF0A971769FB1F7",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
