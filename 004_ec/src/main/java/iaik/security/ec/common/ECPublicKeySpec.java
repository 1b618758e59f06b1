package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.security.spec.ECPoint;

/**
 * This class specifies an Elliptic Curve public key with its associated
 * parameters. Mainly ensures that params is a ECParameterSpec instance.
 */
public final class ECPublicKeySpec extends
        java.security.spec.ECPublicKeySpec {

    /**
     * Create a new ECPublicKeySpec instance.
     * 
     * @param w
     *            The public key to be specified.
     * @param params
     *            The associated parameters.
     */
    public ECPublicKeySpec(ECPoint w, ECParameterSpec params) {
        // Accepts only ECParameterSpec so getParams() can downcast.
        super(w, params);
    }
    
    
    /**
     * Create a new ECPublicKeySpec instance from the given 
     * ECPublicKeySpec.
     * 
     * @param keySpec
     *            The ECPublicKeySpec
     * @throws InvalidCurveParameterSpecException 
     */
    public ECPublicKeySpec(java.security.spec.ECPublicKeySpec keySpec) 
    throws InvalidCurveParameterSpecException {
        // Converts JDK parameters so the downcast in getParams() holds.
        super(keySpec.getW(), 
                ECParameterSpec.getParameterSpec(keySpec.getParams()));
    }
    
    
    @Override
    public final ECParameterSpec getParams() {
        // Safe because both constructors pass an ECParameterSpec.
        return (ECParameterSpec) super.getParams();
    }
}
