/*
 * Builds the CurveDescriptor for sect163r2, also named B-163 and NIST B-163, a binary-field
 * Weierstrass curve, from fixed hex strings and its object identifier.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect163r2Domain {

    private static String[] curveNames = new String[] { "sect163r2",
            "B-163", "NIST B-163" };
    private static String seed = null;
    private static String extraOne = null;
    private static String extraTwo = null;

    static CurveDescriptor createSect163r2() {
        // Passes the same 163, 2, false and null arguments as sect163r1; only the names, the
        // object identifier and some hex strings differ.
        return new CurveDescriptor(curveNames, "1.3.132.0.15", 163,
                "0800000000000000000000000000000000000000C9",
                "000000000000000000000000000000000000000001",
                "020A601907B8C953CA1481EB10512F78744A3205FD",
                "03F0EBA16286A2D57EA0991168D4994637E8343E36",
                "00D51FBC6C71A0094FA2CDD545B11C5C0C797324F1",
                "040000000000000000000292FE77E70C12A4234C33",
                2, seed, CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
                extraOne, extraTwo, null, null);
    }
}
