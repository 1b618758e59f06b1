/*
 * Builds the c2tnb359v1 domain data into a CurveDescriptor. Nothing is cached: each
 * createParameters call creates a new descriptor from the hex literals in the method. The static
 * aliases and the null seed fields are shared by all calls.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of the X9.62 curve <code>c2tnb359v1</code> (1.2.840.10045.3.0.18), a curve over F(2^359).
 */
final class C2tnb359v1Params {

  /**
   * The two aliases are passed by reference, so any change to this array would show in every
   * descriptor.
   */
  private static String[] names = new String[] { "c2tnb359v1", "X9.62 c2tnb359v1" };

  /**
   * None of the seed or auxiliary values is set; all three pass null.
   */
  private static String seed = null;

  private static String altSeed = null;

  private static String auxData = null;

  static CurveDescriptor createParameters() {
    String p = "800000000000000000000000000000000000000000000000000000000000000000000000100000000000000001";

    String a = "5667676A654B20754F356EA92017D946567C46675556F19556A04616B567D223A5E05656FB549016A96656A557";

    String b = "2472E2D0197C49363F1FE7F5B6DB075D52B6947D135D8CA445805D39BC345626089687742B6329E70680231988";

    String x = "3C258EF3047767E7EDE0F1FDAA79DAEE3841366A132E163ACED4ED2401DF9C6BDCDE98E8E707C07A2239B1B097";
    String y = "53D7E08529547048121E9C95F3791DD804963948F34FAE7BF44EA82365DC7868FE57E4AE2DE211305A407104BD";
    // The hex strings are passed exactly as written, so a leading zero digit here stays part of
    // the text handed to the descriptor.
    String n = "01AF286BCA1AF286BCA1AF286BCA1AF286BCA1AF286BC9FB8F6B85C556892C20A7EB964FE7719E74F490758D3B";

    int h = 76;

    // The bit length argument 359 must agree with the width of the field strings above.
    return new CurveDescriptor(names, "1.2.840.10045.3.0.18", 359, p, a, b, x, y, n, h, seed,
        CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false, altSeed, auxData, null, null);
  }

}
