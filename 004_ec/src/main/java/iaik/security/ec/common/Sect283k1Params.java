/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect283k1 on each create()
 * call, from fixed hexadecimal constants, its OID and three aliases.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect283k1Params {

    /**
     * The same array object is passed to every descriptor create() returns.
     */
    static private String[] names = new String[] { "sect283k1", "K-283",
            "NIST K-283" };

    /**
     * 283 bits need ceil(283/8) = 36 bytes, so each curve string is 72 hex digits; of the two
     * extra strings after the boolean, only the first has a leading minus sign, unlike sect233k1
     * and sect409k1 where both do.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect283k1Params.names, 
                "1.3.132.0.16",
                283,
                "0800000000000000000000000000000000000000000000000000000000000000000010A1",
                "000000000000000000000000000000000000000000000000000000000000000000000000",
                "000000000000000000000000000000000000000000000000000000000000000000000001",
                "0503213F78CA44883F1A3B8162F188E553CD265F23C1567A16876913B0C2AC2458492836",
                "01CCDA380F1C9E318D90F95D07E5426FE87E45C0E8184698E45962364E34116177DD2259",
                "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE9AE2ED07577265DFF7F94451E061E163C61",
                4, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD, 
                false, // ! prime order curve
                "-0000000000000000000000000000000000007A524D18280550EC59EAD05080ABA9E0B19",
                "0000000000000000000000000000000000000D44C4752086E178BD0787F8E327DE5C2F70",
                null, null
            );
        // @formatter:on
    }

}
