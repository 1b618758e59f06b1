package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Class holding parameters for sect193r2 curve.
 */
final class Sect193r2Params {

    /**
     * Supported names for this curve.
     */
    static private String[] names = new String[] { "sect193r2" };

    /**
     * Create a new immutable instance of Curve Descriptor for sect193r2.
     *
     * @return a new descriptor
     */
    static CurveDescriptor create() {
        // define seed
        String seed = null;

        // @formatter:off
        return new CurveDescriptor(
                Sect193r2Params.names,
                "1.3.132.0.25",
                193,
                "02000000000000000000000000000000000000000000008001",
                "0163F35A5137C2CE3EA6ED8667190B0BC43ECD69977702709B",
                "00C9BB9E8927D4D64C377E2AB2856A5B16E3EFB7F61D4316AE",
                "00D9B67D192E0367C803F39E1A7E82CA14A651350AAE617E8F",
                "01CE94335607C304AC29E7DEFBD9CA01F596F927224CDECF6C",
                "010000000000000000000000015AAB561B005413CCD4EE99D5",
                2, seed,
                CurveTypes.WEIERSTRASS,
                FieldTypes.BINARY_FIELD,
                false, // ! prime order curve
                null,
                null,
                null, null);
        // @formatter:on
    }

}
