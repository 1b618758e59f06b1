package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.provider.ECCelerate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;

/**
 * Elliptic Curve public keys.
 * 
 * @see iaik.security.ec.common.AbstractECPublicKey
 */
public final class ECPublicKey extends AbstractECPublicKey {
    
    /** The Java serial version UID. */
    private static final long serialVersionUID = 1871345490671946253L;
    
    
    /* ****************************************************************
     * Constructors.
     * ****************************************************************/
    
    /**
     * Parse the ECPublic key.
     * 
     * @param key
     *             the ASN1 parsed encoded public key.
     * @throws InvalidKeyException 
     *             if the given input actually is not a EC public key.
     */
    public ECPublicKey(ASN1Object key) throws InvalidKeyException {
        super(key);
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given byte array.
     * 
     * @param encoded
     *            a DER encoded EC public key in X.509 SubjectPublicKeyInfo
     *            format.
     * @throws InvalidKeyException
     */
    public ECPublicKey(byte[] encoded) throws InvalidKeyException {
        super(encoded);
    }
    
    
    /**
     * Create an instance of ECPublicKey.
     * 
     * @param params
     *            the EC domain parameters.
     * @param w
     *            the public value.
     * @param check
     *            if true then we check that the given point w lays on the  
     *            curve specified by the parameters.
     */
    ECPublicKey(ECParameterSpec params, ECPoint w, boolean check) {
        // Both params and w are required; a private key can lack w, a public key cannot.
        if (params == null || w == null) {
            throw new NullPointerException("At least one of params, w is null!");
        } else if (check && !params.getCurve().containsPoint(w)) {
            throw new IllegalArgumentException("w is not a point on the curve " +
                    "specified by params!");
        }
        
        super.params_ = params;
        super.w_ = w;
        // Must follow the field assignments, since encoding reads params_ and w_.
        createEncodedPublicKey();
    }
    
    
    /**
     * Create an instance of ECPublicKey.
     * 
     * @param params
     *            the EC domain parameters.
     * @param w
     *            the public value.
     */
    public ECPublicKey(ECParameterSpec params, ECPoint w) {
        // Public callers always get the on-curve check.
        this(params, w, true);
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given ECPublicKeySpec.
     * 
     * @param keySpec
     *            the ECPublicKeySpec object.
     */
    public ECPublicKey(ECPublicKeySpec keySpec) {
        this(keySpec.getParams(), keySpec.getW());
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given
     * java.security.interface.ECPublicKey instance.
     * 
     * @param key
     *            the ECPublicKey object.
     * @throws InvalidCurveParameterSpecException 
     */
    public ECPublicKey(java.security.interfaces.ECPublicKey key) 
    throws InvalidCurveParameterSpecException {
        this(ECParameterSpec.getParameterSpec(key.getParams()), key.getW());
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given
     * java.security.spec.ECPublicKeySpec instance.
     * 
     * @param key
     *            the ECPublicKeySpec object.
     * @throws InvalidCurveParameterSpecException 
     */
    public ECPublicKey(java.security.spec.ECPublicKeySpec key) 
    throws InvalidCurveParameterSpecException {
        this(ECParameterSpec.getParameterSpec(key.getParams()), key.getW());
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given input stream.
     * 
     * @param in
     *            the input stream providing the X.509 encoded EC public key.
     * @throws IOException
     *             upon read errors.
     * @throws InvalidKeyException
     *             upon parsing errors.
     */
    public ECPublicKey(InputStream in) throws IOException, InvalidKeyException {
        super(in);
    }
    
    
    /**
     * Private Constructor. Just for internal use.
     */
    private ECPublicKey() {}
    
    
    /* ****************************************************************
     * Public methods.
     * ****************************************************************/
    
    /**
     * Test whether this {@link ECPublicKey} is a valid EC public key.
     * This includes that the public point is not the point at infinity, both
     * x and y values (respectively affine coordinates in case of prime EC
     * curves) are in [0, p[ (where p is the order of the underlying field) and
     * finally that the point lies on the curve.
     * If additionally full check is enabled by the 
     * {@link ECCelerate#setNISTSP56AFullCheckEnabled(boolean)} method 
     * then we also check that the point multiplied by the curves order is the
     * point at infinity. I.e. that the public point is an element of the
     * curve subgroup of order n.
     * 
     * @return whether the public key is valid or not.
     */
    @Override
    public final boolean isValid() {
        // Weierstrass equation does not hold with the infinity point 
        // representation in JDK.
        if (ECPoint.POINT_INFINITY == super.w_) 
            return false;
        
        EllipticCurve curve;
        Field field; 
        FieldTypes type = (field = (curve = super.params_.getCurve()).getField()).
                getFieldType();
        BigInteger x = super.w_.getAffineX();
        BigInteger y = super.w_.getAffineY();
            
        // Prime-field coordinates must lie in [0, p).
        if (type == FieldTypes.PRIME_FIELD) {
            BigInteger p = ((ECFieldFp) field).getP();
            if (x.signum() < 0 || x.compareTo(p) >= 0 ||
                    y.signum() < 0 || y.compareTo(p) >= 0) {
                return false;
            }
        } else if (type == FieldTypes.BINARY_FIELD) {
            int m = ((ECFieldF2m) field).getM();
            // Binary-field elements are polynomials of degree below m, so at most m bits each.
            if (x.bitLength() > m || y.bitLength() > m) {
                return false;
            }
        } else {
            throw new UnsupportedOperationException("Not yet supported for " +
                    "field types different from binary and prime fields!");
        }
        
        if (!curve.containsPoint(super.w_)) {
            return false;
        }
        
        // The n·W check costs a full scalar multiplication, so it only runs when the global
        // full-check switch is on.
        if (ECCelerate.isNISTSP56AFullCheckEnabled()) {
            BigInteger n = super.params_.getOrder();
            ECPoint p = curve.multiplyPoint(super.w_, n);
            // With cofactor 1 this always holds for an on-curve point; it matters for curves with
            // a cofactor above 1.
            return (ECPoint.POINT_INFINITY == p); 
        }
        
        return true;
    }
    
    
    /* ****************************************************************
     * Inherited methods of class/implemented methods of interface Key.
     * ****************************************************************/
    
    @Override
    public final int getKeyLength() {
        return super.params_.getOrder().bitLength();
    }
    
    
    @Override
    public final String getAlgorithm() {
        return "EC";
    }
    
    
    /* ****************************************************************
     * Inherited methods of class Object.
     * ****************************************************************/
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        
        if (super.params_ != null)
            sb.append("EC public key (" + super.params_.getOrder().bitLength() +
                    " bits):\n");
        else
            sb.append("EC public key:\n");
        
        sb.append("Point: ");
        sb.append(Util.toString(super.w_));
        sb.append("\nParameter: ");
        ASN1Object domPars;
        
        if ((domPars = public_key_algorithm.getParameter()) != null && 
                domPars.isA(ASN.ObjectID)) {
            ObjectID oid = (ObjectID) domPars;
            String oidString = oid.getID();
            String curveName = ObjectID.getRegisteredName(oidString);
            if (curveName != null) {
                sb.append("Named Curve: ");
                sb.append(curveName);
                sb.append(" (" + oidString + ")");
            } else {
                sb.append("Named Curve: ");
                sb.append(oidString);
            }
        } else if (super.params_ != null) {
            sb.append(super.params_);
        }
        sb.append('\n');
        
        return sb.toString();
    }
    
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof ECPublicKey))
            return false; 
        // Point and parameter comparison is left to the superclass.
        return super.equals((ECPublicKey) obj);
    }
    
    
    /* ****************************************************************
     * Inherited methods of class AbstractECPublicKey.
     * ****************************************************************/
    
    @Override
    protected final void createEncodedPublicKey() {
        try {
            // Cloned so that setting parameters does not change the shared ecPublicKey constant.
            public_key_algorithm = 
                (AlgorithmID) AlgorithmID.ecPublicKey.clone();
            // Parameters are always written as the spec's ASN.1 form, either OID or explicit.
            public_key_algorithm.setParameter(super.params_.toASN1Object());
            super.encodedPublicKey_ = super.params_.getCurve().toASN1Object(
                    super.w_);
        } catch (Exception exc) {
            throw new RuntimeException("Unable to encode key!", exc);
        }
        
        createPublicKeyInfo();
    }
    
    
    /**
     * This method decodes the public point from the given encoded public key,
     * using the parameters of the public key algorithm.
     * 
     * @param encoded 
     *            the encoded public point.
     * @throws InvalidKeyException 
     *             upon parsing errors or if some EC specific constraints 
     *             are violated.
     * */
    protected final void decode(byte[] encoded) throws InvalidKeyException {
        try {
            // public_key_algorithm must already be set, since its parameters select the curve to
            // decode the point.
            super.encodedPublicKey_ = new OCTET_STRING(encoded);
            ASN1Object subjectParams = public_key_algorithm.getParameter();
            
            // EC public keys without domain parameters cannot be decoded.
            if (subjectParams == null)
                throw new InvalidKeyException("No EC public key: No parameters specified!");
            
            ECParameterSpec ecParameterSpec;
             
            if (subjectParams.isA(ASN.ObjectID)) {
                ObjectID oid = (ObjectID) subjectParams;
                
                ecParameterSpec = ECStandardizedParameterFactory.
                    getParametersByOID((String) oid.getValue());

                if (ecParameterSpec == null) {
                    throw new InvalidKeyException("Unknown parameter oid " 
                            + oid);
                }
            } else {
                ecParameterSpec = ECParameterSpec.decode(subjectParams);
            }

            ECPoint w = ecParameterSpec.getCurve().decodePoint(
                    (byte[]) super.encodedPublicKey_.getValue());
            
            // Decoded points are always checked to lie on the curve, unlike isValid this omits the
            // range and order checks.
            if (!ecParameterSpec.getCurve().containsPoint(w)) {
                throw new IllegalArgumentException("w is not a point on the " +
                        "curve specified by params!");
            }
            
            super.params_ = ecParameterSpec;
            super.w_ = w;
        } catch (Exception e) {
            throw new InvalidKeyException("Not a valid EC public key: "
                    + e);
        }
    }
    
    
    /**
     * Create an instance of ECPublicKey from the given encoded public key.
     * Note that the according AlgorithmID structure has to supply parameter
     * information.
     * 
     * @param encoded
     *            the encoded public key
     * @return the decoded public key.
     * @throws InvalidKeyException upon parsing errors.
     */
    public static ECPublicKey parse(byte[] encoded) 
    throws InvalidKeyException {
        ECPublicKey key = new ECPublicKey();
        // Runs decode on a fresh key, then re-encodes so stored encoding matches the decoded
        // fields.
        key.decode(encoded);
        key.createEncodedPublicKey();
        
        return key;
    }
    
    
    /**
     * Set whether full check should be applied on performing 
     * ECPublicKey.isValid(). This sets the same property as directly calling 
     * 'ECCelerate.setNISTSP56AFullCheckEnabled(enable)'.
     * Please note, that this method is deprecated.
     * 
     * @param enable
     *             whether to enable full check (true) or not.
     * @deprecated
     *             Use ECCelerate.setNISTSP56AFullCheckEnabled(enable)'instead.
     */
    @Deprecated
    public static void setFullCheckEnabled(boolean enable) {
        ECCelerate.setNISTSP56AFullCheckEnabled(enable);
    }
    
    
    /**
     * Test whether full check is enabled or not. This checks the same 
     * property which gets/sets ECPublicKey.setFullCheckEnabled(enable).  
     * Please note, that this method is deprecated.
     * 
     * @return whether full check is enabled (true) or not (false).
     * @deprecated
     *             Use the ECCelerate.isNISTSP56AFullCheckEnabled()' instead.
     * 
     */
    @Deprecated
    public static boolean isFullCheckEnabled() {
        return ECCelerate.isNISTSP56AFullCheckEnabled();
    }
}
