/*
 * Describes brainpoolP256t1 as hex-string domain parameters for a 256-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP256t1 (RFC 5639).
 */
final class BrainpoolP256t1Params {

  private static final String[] names = { "brainpoolP256t1" };

  static CurveDescriptor createParameters() {
    // The modulus and order strings equal those of brainpoolP256r1, and only A, B and the
    // generator differ; it has no seed or auxiliary values and is not cached by the 256-bit
    // length.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.8", 256,
        "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
        "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5374",
        "662C61C430D84EA4FE66A7733D0B76B7BF93EBC4AF2F49256AE58101FEE92B04",
        "A3E8EB3CC1CFE7B7732213B23A656149AFA142C47AAFBC2B79A191562E1305F4",
        "2D996C823439C56D7F7B22E14644417E69BCB6DE39D027001DABE8F35B25C9BE",
        "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
