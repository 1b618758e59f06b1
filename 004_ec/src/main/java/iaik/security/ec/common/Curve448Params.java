package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Class holding parameters for the Curve448 curve.
 */
final class Curve448Params {

    /**
     * No object identifier is assigned, so this curve is found by name only.
     */
    static private String oid = null;

    /**
     * Supported names for this curve.
     */
    static private String[] names = new String[] { "Curve448" };

    /**
     * Create a new immutable instance of Curve Descriptor for Curve448.
     * 
     * @return a new descriptor
     */
    static CurveDescriptor create() {

        // @formatter:off        
        return new CurveDescriptor(Curve448Params.names, Curve448Params.oid,
                448,
                "fffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
                "262a6", "1",
                "5",
                "7d235d1295f5b1f66c98ab6e58326fcecbae5d34f55545d060f75dc28df3f6edb8027e2346430d211312c4b150677af76fd7223d457b5b1a", // generator point GY
                "3fffffffffffffffffffffffffffffffffffffffffffffffffffffff7cca23e9c44edb49aed63690216cc2728dc58f552378c292ab5844f3", // order
                4, null, CurveTypes.MONTGOMERY, FieldTypes.PRIME_FIELD, false,
                null, null, null, null);
        // @formatter:on        
    }

}
