/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect409r1 on each create()
 * call, from fixed hexadecimal constants, its OID and three aliases.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect409r1Params {

    /**
     * Every descriptor from create() receives this same array object.
     */
    static private String[] names = new String[] { "sect409r1", "B-409",
            "NIST B-409" };

    /**
     * Strings are zero-padded to 104 hex digits, i.e. 52 bytes for 409 bits; the descriptor gets a
     * null seed and null for the four trailing arguments, and the integer after the last hex
     * string is 2 here versus 4 in sect409k1.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect409r1Params.names,
                "1.3.132.0.37",
                409,
                "02000000000000000000000000000000000000000000000000000000000000000000000000000000008000000000000000000001",
                "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001",
                "0021A5C2C8EE9FEB5C4B9A753B7B476B7FD6422EF1F3DD674761FA99D6AC27C8A9A197B272822F6CD57A55AA4F50AE317B13545F",
                "015D4860D088DDB3496B0C6064756260441CDE4AF1771D4DB01FFE5B34E59703DC255A868A1180515603AEAB60794E54BB7996A7",
                "0061B1CFAB6BE5F32BBFA78324ED106A7636B9C5A7BD198D0158AA4F5488D08F38514F1FDF4B4F40D2181B3681C364BA0273C706",
                "010000000000000000000000000000000000000000000000000001E2AAD6A612F33307BE5FA47C3C9E052F838164CD37D9A21173",
                2, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false,
                null,
                null,
                null, null
        );
        // @formatter:on
    }

}
