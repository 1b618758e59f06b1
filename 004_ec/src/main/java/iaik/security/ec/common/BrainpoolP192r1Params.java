/*
 * Describes brainpoolP192r1 as hex-string domain parameters for a 192-bit prime-field Weierstrass
 * curve with cofactor 1.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of brainpoolP192r1 (RFC 5639).
 */
final class BrainpoolP192r1Params {

  /**
   * The array is stored in each descriptor without copying, so every call shares it.
   */
  private static final String[] names = { "brainpoolP192r1" };

  static CurveDescriptor createParameters() {
    // false means this curve is not cached as the default 192-bit parameters.
    return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.3", 192,
        "C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297",
        "6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF",
        "469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9",
        "C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6",
        "14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F",
        "C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
