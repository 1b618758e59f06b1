/*
 * Supplies the c2tnb239v3 curve data as a CurveDescriptor. Each call to createParameters builds a
 * new descriptor from the hex literals in the method and from the static alias and seed fields.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of the X9.62 curve <code>c2tnb239v3</code> (1.2.840.10045.3.0.13), a curve over F(2^239).
 */
final class C2tnb239v3Params {

  /**
   * Every descriptor built here gets this same array instance, not a copy.
   */
  private static String[] names = new String[] {"c2tnb239v3", "X9.62 c2tnb239v3"};

  /**
   * All three optional strings are null, so they reach the descriptor as null.
   */
  private static String seed = null;

  private static String altSeed = null;

  private static String auxData = null;

  static CurveDescriptor createParameters() {
    String p = "800000000000000000000000000000000000000000000000001000000001";
    String a = "01238774666A67766D6676F778E676B66999176666E687666D8766C66A9F";
    String b = "6A941977BA9F6A435199ACFC51067ED587F519C5ECB541B8E44111DE1D40";
    String x = "70F6E9D04D289C4E89913CE3530BFDE903977D42B146D539BF1BDE4E9C92";
    String y = "2E5A0EAF6E5E1305B9004DCE5C0ED7FE59A35608F33837C816D80B79F461";
    String n = "0CCCCCCCCCCCCCCCCCCCCCCCCCCCCCAC4912D2D9DF903EF9888B8A0E4CFF";
    int h = 10;

    // The layout matches c2tnb239v2: the same p string and bit length 239, but a different a, b,
    // generator, n and h, and a different OID.
    return new CurveDescriptor(names, "1.2.840.10045.3.0.13", 239, p, a, b, x, y, n, h, seed,
        CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false, altSeed, auxData, null, null);
  }

}
