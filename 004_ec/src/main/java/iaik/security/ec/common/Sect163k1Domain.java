/*
 * Builds a CurveDescriptor for the binary-field Weierstrass curve named sect163k1, K-163 or NIST
 * K-163 from fixed hex strings, an object identifier and flags.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect163k1Domain {

    private static String[] curveNames = new String[] { "sect163k1",
            "K-163", "NIST K-163" };
    private static String seed = null;

    static CurveDescriptor createSect163k1() {
        // Unlike sect163r1, two extra hex strings follow the false flag, the second with a leading
        // minus sign; the last two arguments are null.
        return new CurveDescriptor(curveNames, "1.3.132.0.1", 163,
                "0800000000000000000000000000000000000000C9",
                "000000000000000000000000000000000000000001",
                "000000000000000000000000000000000000000001",
                "02FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE8",
                "0289070FB05D38FF58321F2E800536D538CCDAA3D9",
                "04000000000000000000020108A2E0CC0D99F8A5EF", 2,
                seed, CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
                "00000000000000000000022234D1AD242673BDCB51",
                "-0000000000000000000009FF426B17BFC40112ADA",
                null, null);
    }
}
