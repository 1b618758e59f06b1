/*
 * Describes brainpoolP256r1 as hex-string domain parameters for a 256-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP256r1 (RFC 5639).
 */
final class BrainpoolP256r1Params {

  /**
   * Each returned descriptor stores this array without copying, so all of them share it.
   */
  private static final String[] names = { "brainpoolP256r1" };

  static CurveDescriptor createParameters() {
    // The hex strings follow the constructor order: modulus, A, B, generator x and y, then the
    // order; false keeps it out of the 256-bit default cache, and the trailing nulls leave the
    // auxiliary values unset.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.7", 256,
        "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
        "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
        "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
        "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
        "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
        "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
