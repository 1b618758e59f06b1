/*
 * Provides the sect193r1 domain as a CurveDescriptor for a Weierstrass curve over a binary field,
 * using 193 as the size argument and longer hex strings than the 163 curves.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect193r1Domain {

    private static String[] curveNames = new String[] { "sect193r1" };
    private static String seed = null;
    private static String extraOne = null;
    private static String extraTwo = null;

    static CurveDescriptor createSect193r1() {
        // The seed and both extra values are null, as in sect163r1 and sect163r2, so only the
        // fixed hex strings and flags set this curve apart.
        return new CurveDescriptor(curveNames, "1.3.132.0.24", 193,
                "02000000000000000000000000000000000000000000008001",
                "0017858FEB7A98975169E171F77B4087DE098AC8A911DF7B01",
                "00FDFB49BFE6C3A89FACADAA7A1E5BBC7CC1C2E5D831478814",
                "01F481BC5F0FF84A74AD6CDF6FDEF4BF6179625372D8C0C5E1",
                "0025E399F2903712CCF3EA9E3A1AD17FB0B3201B6AF7CE1B05",
                "01000000000000000000000000C7F34A778F443ACC920EBA49",
                2, seed, CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
                extraOne, extraTwo, null, null);
    }
}
