package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Class holding parameters for the Curve25519 curve.
 */
final class Curve25519Params {

    /**
     * No object identifier is assigned, so this curve is found by name only.
     */
    static private String oid = null;
    
    /**
     * Supported names for this curve.
     */
    static private String[] names = new String[] { "Curve25519" };
    
    /**
     * Create a new immutable instance of Curve Descriptor for Curve25519.
     * 
     * @return a new descriptor
     */
    static CurveDescriptor create() {

        // @formatter:off        
        return new CurveDescriptor(
            Curve25519Params.names,
            Curve25519Params.oid, 
            256, 
            "7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFED",
            "76d06",
            "1",
            "9",
            "20ae19a1b8a086b4e01edd2c7748d14c923d4d7e6d7c61b229e9c5a27eced3d9",
            "1000000000000000000000000000000014DEF9DEA2F79CD65812631A5CF5D3ED",
            8, null,
            CurveTypes.MONTGOMERY,
            FieldTypes.PRIME_FIELD,
            false, null, null,
            null, null);
        // @formatter:on        
    }
    
}
