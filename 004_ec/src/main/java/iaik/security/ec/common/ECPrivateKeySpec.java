package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.math.BigInteger;

/**
 * The KeySpec class for Elliptic Curve private keys.
 * Mainly ensures that params is a ECParameterSpec instance.
 */
public final class ECPrivateKeySpec extends
        java.security.spec.ECPrivateKeySpec {

    /**
     * Create an instance of ECPrivateKeySpec.
     * 
     * @param s
     *            The secret value.
     * @param params
     *            the Elliptic Curve domain parameters specification.
     * @see ECParameterSpec
     */
    public ECPrivateKeySpec(BigInteger s, ECParameterSpec params) {
        // Accepts only ECParameterSpec, so getParams() can cast the result safely.
        super(s, params);
    }
    
    
    /**
     * Create an instance of ECPrivateKeySpec from the given
     * ECPrivateKeySpec instance.
     * 
     * @param keySpec
     *            the keySpec instance to convert.
     * @throws InvalidCurveParameterSpecException 
     */
    public ECPrivateKeySpec(java.security.spec.ECPrivateKeySpec keySpec) 
    throws InvalidCurveParameterSpecException {
        // Converts the JDK parameters into an ECParameterSpec, so the downcast in getParams()
        // holds.
        super(keySpec.getS(), 
                ECParameterSpec.getParameterSpec(keySpec.getParams()));
    }
    
    
    @Override
    public final ECParameterSpec getParams() {
        // Safe because every constructor passes an ECParameterSpec.
        return (ECParameterSpec) super.getParams();
    }
}
