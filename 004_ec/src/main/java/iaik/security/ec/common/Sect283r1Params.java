/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect283r1 on each create()
 * call, from fixed hexadecimal constants, its OID and aliases.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect283r1Params {

    /**
     * Aliases handed, as the same array object, to every descriptor built.
     */
    static private String[] names = new String[] { "sect283r1", "B-283",
            "NIST B-283" };

    /**
     * Shares its first string with sect283k1 but differs in the following ones; all are 72 hex
     * digits (36 bytes for 283 bits), and the last four arguments are null.
     */
    static CurveDescriptor create() {

        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect283r1Params.names,
                "1.3.132.0.17",
                283,
                "0800000000000000000000000000000000000000000000000000000000000000000010A1",
                "000000000000000000000000000000000000000000000000000000000000000000000001",
                "027B680AC8B8596DA5A4AF8A19A0303FCA97FD7645309FA2A581485AF6263E313B79A2F5",
                "05F939258DB7DD90E1934F8C70B0DFEC2EED25B8557EAC9C80E2E198F8CDBECD86B12053",
                "03676854FE24141CB98FE6D4B20D02B4516FF702350EDDB0826779C813F0DF45BE8112F4",
                "03FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEF90399660FC938A90165B042A7CEFADB307",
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
