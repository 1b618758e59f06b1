/*
 * Supplies the sect163r1 curve parameters as a CurveDescriptor for a Weierstrass curve over a
 * binary field, built from constant hex strings in one constructor call.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect163r1Domain {

    private static String[] curveNames = new String[] {"sect163r1"};
    private static  String seed = null;
    /**
     * Both extra values stay null, so no additional hex strings follow the false flag, unlike in
     * sect163k1.
     */
    private static String extraOne = null;
    private static String extraTwo = null;

    static CurveDescriptor createSect163r1() {
        return new CurveDescriptor(curveNames, "1.3.132.0.2", 163,
                "0800000000000000000000000000000000000000C9",
                "07B6882CAAEFA84F9554FF8428BD88E246D2782AE2",
                "0713612DCDDCB40AAB946BDA29CA91F73AF958AFD9",
                "0369979697AB43897789566789567F787A7876A654",
                "00435EDB42EFAFB2989D51FEFCE3C80988F41FF883",
                "03FFFFFFFFFFFFFFFFFFFF48AAB689C29CA710279B", 2,
                seed, CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
                extraOne, extraTwo, null, null);
    }
}
