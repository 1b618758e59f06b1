/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect239k1, known here by
 * that single name, from fixed hexadecimal constants and its OID.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect239k1Params {

    /**
     * Single alias; the same array object goes into every descriptor create() builds.
     */
    static private String[] names = new String[] { "sect239k1" };

    /**
     * 239 bits need ceil(239/8) = 30 bytes, so each curve string is 60 hex digits; unlike the
     * other k1 classes, the two slots after the boolean are null here.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect239k1Params.names,
                "1.3.132.0.3",
                239,
                "800000000000000000004000000000000000000000000000000000000001",
                "000000000000000000000000000000000000000000000000000000000000",
                "000000000000000000000000000000000000000000000000000000000001",
                "29A0B6A887A983E9730988A68727A8B2D126C44CC2CC7B2A6555193035DC",
                "76310804F12E549BDB011C103089E73510ACB275FC312A5DC6B76553F0CA",
                "2000000000000000000000000000005A79FEC67CB6E91F1C1DA800E478A5",
                4, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false, // ! prime order curve
                null,
                null,
                null, null
            );
        // @formatter:on
    }

}
