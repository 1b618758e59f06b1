/*
 * Produces the prime192v2 curve data as a CurveDescriptor over a prime field. Every
 * createParameters call builds a new descriptor from the hex literals in the method and the shared
 * static alias and null seed fields.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of the X9.62 curve <code>prime192v2</code> (1.2.840.10045.3.1.2), a curve over GF(2^192-2^64-1).
 */
final class Prime192v2Params {

  /**
   * Shared by reference with every descriptor returned.
   */
  private static String[] names = new String[] { "prime192v2", "X9.62 prime192v2" };

  private static String seed = null;

  private static String altSeed = null;

  private static String auxData = null;

  static CurveDescriptor createParameters() {
    String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF";
    String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC";
    String b = "CC22D6DFB95C6B25E49C0D6364A4E5980C393AA21668D953";
    String x = "EEA2BAE7E1497842F2DE7769CFE9C989C072AD696F48034A";
    String y = "6574D11D69B6EC7A672BB82A083DF2F2B0847DE970B2DE15";
    String n = "FFFFFFFFFFFFFFFFFFFFFFFE5FB1A724DC80418648D8DD31";
    int h = 1;

    // Unlike the binary-field classes, this call passes PRIME_FIELD and puts altSeed and auxData
    // in the last two slots. Because all four trailing values are null, each of those positions
    // gets null.
    return new CurveDescriptor(names, "1.2.840.10045.3.1.2", 192, p, a, b, x, y, n, h, seed,
        CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, altSeed, auxData);
  }

}
