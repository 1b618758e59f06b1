/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect409k1, also listed as
 * K-409, on each create() call, from fixed hexadecimal constants and its OID.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect409k1Params {

    /**
     * Aliases for lookup; create() passes this same array object every time rather than a fresh
     * one.
     */
    static private String[] names = new String[] { "sect409k1", "K-409",
            "NIST K-409" };

    /**
     * 409 bits need ceil(409/8) = 52 bytes, so the curve strings are 104 hex digits; the first one
     * equals that of sect409r1, and the two signed strings after the boolean fill slots the r1
     * class leaves null.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect409k1Params.names,
                "1.3.132.0.36",
                409,
                "02000000000000000000000000000000000000000000000000000000000000000000000000000000008000000000000000000001",
                "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",
                "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001",
                "0060F05F658F49C1AD3AB1890F7184210EFD0987E307C84C27ACCFB8F9F67CC2C460189EB5AAAA62EE222EB1B35540CFE9023746",
                "01E369050B7C4E42ACBA1DACBF04299C3460782F918EA427E6325165E9EA10E3DA5F6C42E9C55215AA9CA27A5863EC48D8E0286B",
                "007FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE5F83B2D4EA20400EC4557D5ED3E3E7CA5B4B5C83B8E01E5FCF",
                4, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false, // !prime order
                "-0000000000000000000000000000000000000000000000000000B648DFFA47271B2F3F2D6BB282C5B18823995D166A5B12FD03B",
                "-0000000000000000000000000000000000000000000000000000588BE8ED9CCC46B6AFB9207CA5DB9C8233862FADA2A8401C996",
                null, null
            );
        // @formatter:on
    }

}
