/*
 * Provides the c2tnb431r1 parameters as a CurveDescriptor. Each createParameters call makes a new
 * descriptor from the hex literals in the method. The alias array and the three null optional
 * fields are static and shared, and the curve and field types are fixed to Weierstrass over a
 * binary field.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of the X9.62 curve <code>c2tnb431r1</code> (1.2.840.10045.3.0.20), a curve over F(2^431).
 */
final class C2tnb431r1Params {

  /**
   * This same array instance is handed to every descriptor created below.
   */
  private static String[] names = new String[] { "c2tnb431r1", "X9.62 c2tnb431r1" };

  /**
   * seed, altSeed and auxData are all null and are forwarded that way.
   */
  private static String seed = null;

  private static String altSeed = null;

  private static String auxData = null;

  static CurveDescriptor createParameters() {
    String p = "800000000000000000000000000000000000000000000000000000000000000000000000000001000000000000000000000000000001";

    String a = "1A827EF00DD6FC0E234CAF046C6A5D8A85395B236CC4AD2CF32A0CADBDC9DDF620B0EB9906D0957F6C6FEACD615468DF104DE296CD8F";

    String b = "10D9B4A3D9047D8B154359ABFB1B7F5485B04CEB868237DDC9DEDA982A679A5A919B626D4E50A8DD731B107A9962381FB5D807BF2618";

    String x = "120FC05D3C67A99DE161D2F4092622FECA701BE4F50F4758714E8A87BBF2A658EF8C21E7C5EFE965361F6C2999C0C247B0DBD70CE6B7";

    String y = "20D0AF8903A96F8D5FA2C255745D3C451B302C9346D9B7E485E7BCE41F6B591F3E8F6ADDCBB0BC4C2F947A7DE1A89B625D6A598B3760";

    String n = "0340340340340340340340340340340340340340340340340340340323C313FAB50589703B5EC68D3587FEC60D161CC149C1AD4A91";

    // h is passed as an int, unlike the other values, which are hex strings.
    int h = 10080;

    // The bit length 431 is given separately from the p string and must describe the same field.
    return new CurveDescriptor(names, "1.2.840.10045.3.0.20", 431, p, a, b, x, y, n, h, seed,
        CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false, altSeed, auxData, null, null);
  }

}
