/*
 * Describes brainpoolP192t1 as hex-string domain parameters for a 192-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP192t1 (RFC 5639).
 */
final class BrainpoolP192t1Params {

  private static final String[] names = { "brainpoolP192t1" };

  static CurveDescriptor createParameters() {
    // This call shares the modulus and order strings of brainpoolP192r1, while A, B and the
    // generator differ; it has no seed and is not cached by bit length.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.4", 192,
        "C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297",
        "C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86294",
        "13D56FFAEC78681E68F9DEB43B35BEC2FB68542E27897B79",
        "3AE9E58C82F63C30282E1FE7BBF43FA72C446AF6F4618129",
        "97E2C5667C2223A902AB5CA449D0084B7E5B3DE7CCC01C9",
        "C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
