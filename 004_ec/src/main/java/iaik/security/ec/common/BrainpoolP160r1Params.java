/*
 * Describes brainpoolP160r1 as hex-string domain parameters for a 160-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP160r1 (RFC 5639).
 */
final class BrainpoolP160r1Params {

  private static final String[] names = { "brainpoolP160r1" };

  static CurveDescriptor createParameters() {
    // The hex strings are, in order, modulus, A, B, generator x, generator y and order; false
    // keeps the curve out of the 160-bit default cache.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.1", 160,
        "E95E4A5F737059DC60DFC7AD95B3D8139515620F",
        "340E7BE2A280EB74E2BE61BADA745D97E8F7C300",
        "1E589A8595423412134FAA2DBDEC95C8D8675E58",
        "BED5AF16EA3F6A4F62938C4631EB5AF7BDBCDBC3",
        "1667CB477A1A8EC338F94741669C976316DA6321",
        "E95E4A5F737059DC60DF5991D45029409E60FC09",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
