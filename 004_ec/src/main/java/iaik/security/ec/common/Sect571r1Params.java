/*
 * Builds a new CurveDescriptor for the binary-field Weierstrass curve sect571r1, also listed as
 * B-571 and NIST B-571, on each create() call, from fixed hexadecimal constants and its OID. The
 * class keeps only the alias array as state, and create() takes no input, so repeated calls yield
 * descriptors built from identical arguments.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class Sect571r1Params {

    /**
     * Supported names for this curve.
     */
    static private String[] names = new String[] { "sect571r1", "B-571",
            "NIST B-571" };

    /**
     * 571 bits need ceil(571/8) = 72 bytes, so every curve string is 144 hex digits wide; the seed
     * local is null and the last four arguments are null as well.
     */
    static CurveDescriptor create() {

        // define seed to use
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect571r1Params.names,
                "1.3.132.0.39",
                571,
                "080000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000425",
                "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001",
                "02F40E7E2221F295DE297117B7F3D62F5C6A97FFCB8CEFF1CD6BA8CE4A9A18AD84FFABBD8EFA59332BE7AD6756A66E294AFD185A78FF12AA520E4DE739BACA0C7FFEFF7F2955727A",
                "0303001D34B856296C16C0D40D3CD7750A93D1D2955FA80AA5F40FC8DB7B2ABDBDE53950F4C0D293CDD711A35B67FB1499AE60038614F1394ABFA3B4C850D927E1E7769C8EEC2D19",
                "037BF27342DA639B6DCCFFFEB73D69D78C6C27A6009CBBCA1980F8533921E8A684423E43BAB08A576291AF8F461BB2A8B3531D2F0485C19B16E2F1516E23DD3C1A4827AF1B8AC15B",
                "03FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE661CE18FF55987308059B186823851EC7DD9CA1161DE93D5174D66E8382E9BB2FE84E47",
                2, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false, 
                // ! non-prime order curve
                null,
                null,
                null, null);
        // @formatter:on    
    }
}
