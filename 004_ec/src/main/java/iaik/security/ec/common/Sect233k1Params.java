/*
 * Builds a CurveDescriptor for the binary-field Weierstrass curve sect233k1 from fixed hexadecimal
 * strings, its OID and its aliases; every call to create() constructs a new one.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect233k1Params {

    /**
     * Lookup aliases; create() passes this same array object to every descriptor it builds.
     */
    static private String[] names = new String[] { "sect233k1", "K-233",
            "NIST K-233" };

    /**
     * All curve strings are 60 hex digits, as 233 bits need ceil(233/8) = 30 bytes; the two
     * strings after the boolean carry a leading minus sign and take slots the r1 classes leave
     * null.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(            
                Sect233k1Params.names,
                "1.3.132.0.26",
                233,
                "020000000000000000000000000000000000000004000000000000000001",
                "000000000000000000000000000000000000000000000000000000000000",
                "000000000000000000000000000000000000000000000000000000000001",
                "017232BA853A7E731AF129F22FF4149563A419C26BF50A4C9D6EEFAD6126",
                "01DB537DECE819B7F70F555A67C427A8CD9BF18AEB9B56E0C11056FAE6A3",
                "008000000000000000000000000000069D5BB915BCD46EFB1AD5F173ABDF",
                4, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false, // ! prime order curve
                "-00000000000000000000000000000055D96FFAFD49C3C77534810C103AB",
                "-000000000000000000000000000000882D72D7AE36E16AA143CCB36BEE6",
                null, null
            );
        // @formatter:on
    }
}
