/*
 * Describes brainpoolP224r1 as hex-string domain parameters for a 224-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP224r1 (RFC 5639).
 */
final class BrainpoolP224r1Params {

  /**
   * Each returned descriptor stores this array without copying, so all of them share it.
   */
  private static final String[] names = { "brainpoolP224r1" };

  static CurveDescriptor createParameters() {
    // The hex strings follow the constructor order: modulus, A, B, generator x and y, then the
    // order; false keeps it out of the 224-bit default cache.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.5", 224,
        "D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF",
        "68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43",
        "2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B",
        "D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D",
        "58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD",
        "D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
