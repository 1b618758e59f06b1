package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of edwards25519 (RFC 8032): -x^2 + y^2 = 1 + d x^2 y^2 over GF(2^255 - 19); a
 * is given as p - 1 and d in place of b.
 */
final class Edwards25519Params {

  private static final String[] names = { "Edwards25519" };

  static CurveDescriptor create() {
    // a is p - 1, i.e. -1 mod p, giving the -x^2 term. The order n has its top bit at 2^252, and 8
    // is the cofactor.
    return new CurveDescriptor(names, null, 256,
        "7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFED",
        "7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEC",
        "52036CEE2B6FFE738CC740797779E89800700A4D4141D8AB75EB4DCA135978A3",
        "216936D3CD6E53FEC0A4E231FDD6DC5C692CC7609525A7B2C9562D608F25D51A",
        "6666666666666666666666666666666666666666666666666666666666666658",
        "1000000000000000000000000000000014DEF9DEA2F79CD65812631A5CF5D3ED",
        8, null, CurveTypes.TWISTED_EDWARDS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
