/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect233r1 on each create()
 * call, from fixed hexadecimal constants, its OID and its aliases.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect233r1Params {

    /**
     * Shared by every descriptor create() returns, since the same array object is passed each
     * time.
     */
    static private String[] names = new String[] { "sect233r1", "B-233",
            "NIST B-233" };

    /**
     * Strings are padded with leading zeros to 60 hex digits (30 bytes for 233 bits); the first
     * one equals that of sect233k1, and the last four arguments are all null.
     */
    static CurveDescriptor create() {
        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect233r1Params.names,
                "1.3.132.0.27",
                233,
                "020000000000000000000000000000000000000004000000000000000001",
                "000000000000000000000000000000000000000000000000000000000001",
                "0066647EDE6C332C7F8C0923BB58213B333B20E9CE4281FE115F7D8F90AD",
                "00FAC9DFCBAC8313BB2139F1BB755FEF65BC391F8B36F8F8EB7371FD558B",
                "01006A08A41903350678E58528BEBF8A0BEFF867A7CA36716F7E01F81052",
                "01000000000000000000000000000013E974E72F8A6922031D2603CFE0D7",
                2, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false,
                null, null, null, null
        );
        // @formatter:on
    }

}
