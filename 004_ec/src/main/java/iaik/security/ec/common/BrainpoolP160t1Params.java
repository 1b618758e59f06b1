/*
 * Describes brainpoolP160t1 as hex-string domain parameters for a 160-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP160t1 (RFC 5639).
 */
final class BrainpoolP160t1Params {

  private static final String[] names = { "brainpoolP160t1" };

  static CurveDescriptor createParameters() {
    // The modulus and order strings equal those of brainpoolP160r1, and only A, B and the
    // generator differ; no seed or auxiliary values are given.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.2", 160,
        "E95E4A5F737059DC60DFC7AD95B3D8139515620F",
        "E95E4A5F737059DC60DFC7AD95B3D8139515620C",
        "7A556B6DAE535B7B51ED2C4D7DAA7A0B5C55F380",
        "B199B13B9B34EFC1397E64BAEB05ACC265FF2378",
        "ADD6718B7C7C1961F0991B842443772152C9E0AD",
        "E95E4A5F737059DC60DF5991D45029409E60FC09",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
