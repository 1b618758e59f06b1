/*
 * Holds the fixed c2tnb239v2 values and turns them into a CurveDescriptor on request. The only
 * entry point is createParameters, and each call builds a new descriptor from the local hex
 * strings and the static fields.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of the X9.62 curve <code>c2tnb239v2</code> (1.2.840.10045.3.0.12), a curve over F(2^239).
 */
final class C2tnb239v2Params {

  /**
   * Both aliases go into every descriptor by reference, so all descriptors share this one array.
   */
  private static String[] names = new String[] { "c2tnb239v2", "X9.62 c2tnb239v2" };

  /**
   * seed, altSeed and auxData stay null, so the descriptor gets none of them.
   */
  private static String seed = null;

  private static String altSeed = null;

  private static String auxData = null;

  static CurveDescriptor createParameters() {
    String p = "800000000000000000000000000000000000000000000000001000000001";
    String a = "4230017757A767FAE42398569B746325D45313AF0766266479B75654E65F";
    String b = "5037EA654196CFF0CD82B2C14A2FCF2E3FF8775285B545722F03EACDB74B";
    String x = "28F9D04E900069C8DC47A08534FE76D2B900B7D7EF31F5709F200C4CA205";
    String y = "5667334C45AFF3B5A03BAD9DD75E2C71A99362567D5453F7FA6E227EC833";
    String n = "1555555555555555555555555555553C6F2885259C31E3FCDF154624522D";
    int h = 6;

    // The arguments are positional: the aliases, the OID, the bit length 239, then p, a, b, x, y,
    // n, h and the seed, followed by the curve and field type flags.
    return new CurveDescriptor(names, "1.2.840.10045.3.0.12", 239, p, a, b, x, y, n, h, seed,
        CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false, altSeed, auxData, null, null);
  }

}
