/*
 * Describes brainpoolP224t1 as hex-string domain parameters for a 224-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP224t1 (RFC 5639).
 */
final class BrainpoolP224t1Params {

  private static final String[] names = { "brainpoolP224t1" };

  static CurveDescriptor createParameters() {
    // The modulus and order strings equal those of brainpoolP224r1, and only A, B and the
    // generator differ; it has no seed or auxiliary values and is not cached by bit length.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.6", 224,
        "D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF",
        "D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FC",
        "4B337D934104CD7BEF271BF60CED1ED20DA14C08B3BB64F18A60888D",
        "6AB1E344CE25FF3896424E7FFE14762ECB49F8928AC0C76029B4D580",
        "374E9F5143E568CD23F3F4D7C0D4B1E41C8CC0D1C6ABD5F1A46DB4C",
        "D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
