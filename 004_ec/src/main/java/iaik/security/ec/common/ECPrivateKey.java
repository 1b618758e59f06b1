package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * An Elliptic Curve private key object.
 * 
 * @see iaik.security.ec.common.AbstractECPrivateKey
 */
public final class ECPrivateKey extends AbstractECPrivateKey {
    /** The version number written to and expected in the encoded key. */
    public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);

    /** This is the algorithm identifier for EC keys. */
    public static final ObjectID OID = new ObjectID("1.2.840.10045.2.1");
    
    private static final long serialVersionUID = 6405894129659293264L;
    
    
    /* ****************************************************************
     * Constructors.
     * ****************************************************************/
    
    /**
     * Parse the private key from ASN 1 format.
     * 
     * @param privateKey
     *            the ASN1 encoded private key
     * @throws InvalidKeyException
     *             upon parsing error
     */
    public ECPrivateKey(byte[] privateKey) throws InvalidKeyException {
        super(privateKey);
    }
    
    
    /**
     * Create an instance of ECPrivateKey from the given ECPrivateKeySpec.
     * 
     * @param keySpec
     *            The ECPrivateKeySpec
     * @throws InvalidCurveParameterSpecException
     */
    public ECPrivateKey(java.security.spec.ECPrivateKeySpec keySpec) 
    throws InvalidCurveParameterSpecException {
        this(ECParameterSpec.getParameterSpec(keySpec.getParams()), 
                keySpec.getS());
    }
    
    
    /**
     * Create an instance of ECPrivateKey from the given ECKey.
     * 
     * @param key
     *            the ECPrivateKey
     * @throws InvalidCurveParameterSpecException 
     */
    public ECPrivateKey(java.security.interfaces.ECPrivateKey key) 
    throws InvalidCurveParameterSpecException {
        this(ECParameterSpec.getParameterSpec(key.getParams()), key.getS());
    }
    
    
    /**
     * Create an instance of ECPrivateKey from the given ECPrivateKeySpec.
     * 
     * @param keySpec
     *            The ECPrivateKeySpec
     */
    public ECPrivateKey(ECPrivateKeySpec keySpec) {
        this(keySpec.getParams(), keySpec.getS());
    }
    
    
    /**
     * Create an instance of ECPrivateKey.
     * 
     * @param params
     *            the elliptic curve parameters.
     * @param s
     *            the secret value.
     */
    public ECPrivateKey(ECParameterSpec params, BigInteger s) {
        this(params, s, null);
    }
    
    
    /**
     * Create an instance of ECPrivateKey.
     * 
     * @param params
     *            the elliptic curve parameters.
     * @param s
     *            the secret value.
     * @param w
     *            the public value (can be null!).
     */
    public ECPrivateKey(ECParameterSpec params, BigInteger s, ECPoint w) {
        super(params, s, w);
    }
    
    
    /**
     * Private Constructor. Just for internal use.
     */
    private ECPrivateKey() {}
    
    
    /* ****************************************************************
     * Public methods.
     * ****************************************************************/
    
    /**
     * Parse the given encoded EC private key.
     * 
     * @throws InvalidKeyException 
     *             upon parse errors or if some EC private key specific
     *             assumptions did not hold (e.g. if wrong or missing parameters
     *             specified).
     */
    public static ECPrivateKey parse(byte[] encoded) 
    throws InvalidKeyException {
        // Uses the no-argument constructor so decode() fills params, secret and point from the
        // encoding; the encoding is then rebuilt so the stored form matches the decoded fields.
        ECPrivateKey key = new ECPrivateKey();
        key.decode(encoded);
        // Must run after decode(), because it reads params_, s_ and w_ and sets
        // private_key_algorithm from params_.
        key.createEncodedPrivateKey();
        
        return key;
    }
    
    
    /* ****************************************************************
     * Inherited methods of class/implemented methods of interface Key.
     * ****************************************************************/
    
    @Override
    public final String getAlgorithm() {
        return "EC";
    }
    
    
    /* ****************************************************************
     * Inherited methods of class/implemented methods of interface Key.
     * ****************************************************************/
    
    @Override
    public final int getKeyLength() {
        // Key length is the bit length of the curve order n, not of the field; for a 256-bit order
        // this returns 256.
        return super.params_.getOrder().bitLength();
    }
    
    
    @Override
    public final ECPublicKey getPublicKey() {
        // No public key can be given when the private key was built or decoded without the public
        // point.
        if (super.w_ != null)
            return new ECPublicKey(super.params_, super.w_);
        
        // Callers must handle null here; the public point is not derived from the secret.
        return null;
    }
    
    
    /* ****************************************************************
     * Inherited methods of class Object.
     * ****************************************************************/
    
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("EC private key"
                + (super.params_ != null ? 
                        (" (" + super.params_.getOrder().bitLength() + 
                                " bits): ") : ": "));
        // The private value is not included in the output.
        sb.append("<hidden>");
        sb.append("\n Domain Parameters: ");
        ASN1Object domPars;
        
        // A named-curve OID in the algorithm parameters is shown by name; explicit parameters fall
        // back to the parameter spec's own text.
        if ((domPars = private_key_algorithm.getParameter()) != null && 
                domPars.isA(ASN.ObjectID)) {
            ObjectID oid = (ObjectID) domPars;
            String oidString = oid.getID();
            String curveName = ObjectID.getRegisteredName(oidString);
            sb.append("Named Curve: ");
            
            if (curveName != null)
                sb.append(curveName + " (" + oidString + ")");
            else
                sb.append(oidString);
        } else if (super.params_ != null) {
            sb.append(super.params_.toString());
        }
        
        if (super.w_ != null) {
            sb.append("\nPublic Key:\n");
            sb.append(Util.toString(super.w_));
        }
        sb.append('\n');
        
        return sb.toString();
    }
    
    
    /**
     * Create the encoded private key in PKCS#8 private key info representation.
     */
    @Override
    protected final void createEncodedPrivateKey() {
        try {
            SEQUENCE privateKey = new SEQUENCE();
            privateKey.addComponent(EC_PRIVATE_KEY_VERSION);
            privateKey.addComponent(new OCTET_STRING(
                    Util.intToOctetString(super.s_, -1)));
            
            // The [0] tag carries the domain parameters inside the private key sequence as well as
            // in the algorithm ID.
            if (super.params_ != null) {
                privateKey.addComponent(new CON_SPEC(0, 
                        super.params_.toASN1Object()));
            }
            
            // The public point is encoded by the curve, and only its value bytes go into the [1]
            // bit string.
            if (super.w_ != null) {
                BIT_STRING b = new BIT_STRING(
                        (byte[]) super.params_.getCurve().
                        toASN1Object(super.w_).getValue());
                privateKey.addComponent(new CON_SPEC(1, b));
            }
            super.encodedPrivateKey_ = new ASN1(privateKey);
            // Assumes params_ is non-null; a null value ends here in an InternalErrorException.
            private_key_algorithm = new AlgorithmID(
                    OID, super.params_.toASN1Object());
        } catch (Exception cce) {
            // Encoding failures are not expected for a constructed key, so they surface as an
            // unchecked internal error.
            throw new InternalErrorException(cce);
        }
        
        // Builds the PKCS#8 wrapper from encodedPrivateKey_ and private_key_algorithm, so both
        // must be set first.
        createPrivateKeyInfo();
    }
    
    
    /**
     * Decode the DER encoded private key.
     * 
     * @param encoded 
     *            the DER encoded private key.
     * @throws InvalidKeyException 
     *             upon parsing errors or if some EC private key specific
     *             constraints are violated.
     */
    protected final void decode(byte[] encoded) throws InvalidKeyException {
        try {
            // Any parsing failure of the outer structure is reported as InvalidKeyException.
            super.encodedPrivateKey_ = new ASN1(encoded);
        } catch (Exception ex) {
            throw new InvalidKeyException(ex.toString());
        }
        
        try {
            ASN1Object domainParameters;
            ECParameterSpec ecParameters = null;
            
            // Domain parameters given by the private key algorithm take
            // precedence over those inside the private key sequence.
            if (private_key_algorithm != null && 
                    (domainParameters = private_key_algorithm.getParameter()) != null) {
                ecParameters = 
                    ECPrivateKey.parseParameterSpec(domainParameters);
            }
            
            SEQUENCE key = (SEQUENCE) super.encodedPrivateKey_.toASN1Object();
            INTEGER version = (INTEGER) key.getComponentAt(0);
            
            // Only version 1 is accepted; any other value rejects the key.
            if (!((BigInteger) version.getValue()).equals(
                    EC_PRIVATE_KEY_VERSION.getValue())) {
                throw new InvalidKeyException("Wrong private key version "
                        + "number!");
            }
            
            OCTET_STRING d = (OCTET_STRING) key.getComponentAt(1);
            
            // Optional tagged components: [0] the domain parameters (only
            // used if not already given) and [1] a bit string containing
            // the public point.
            int numberOfComponents = key.countComponents();
            BIT_STRING w = null;
            
            if (numberOfComponents > 2) {
                // At most the two optional tagged components may follow the version and secret, so
                // more than 4 is rejected.
                if (numberOfComponents > 4)
                    throw new InvalidKeyException("Wrong number (" + 
                            numberOfComponents + ") of private key " 
                            + "components!");
                
                // the optional components follow the version and the secret.
                int index = 2;
                
                CON_SPEC optionalComponent;
                int id;
                
                do {
                    optionalComponent = 
                        (CON_SPEC) key.getComponentAt(index);
                    id = optionalComponent.getAsnType().getTag();
                    
                    switch (id) {
                        case 0:
                            // A [0] component is skipped when the algorithm ID already gave
                            // parameters.
                            if (ecParameters == null) {
                                ASN1Object params =
                                    (ASN1Object) optionalComponent.getValue();
                                ecParameters = 
                                    ECPrivateKey.parseParameterSpec(params);
                            }
                            break;
                            
                        case 1:
                            w = (BIT_STRING) optionalComponent.getValue();
                            break;
                            
                        default:
                            // Any tag other than 0 or 1 rejects the whole key.
                            throw new InvalidKeyException("Invalid " 
                                    + "component (with tag " + id 
                                    + ") in ASN.1 key!");
                    }
                } while (++index < numberOfComponents);
            }
            
            // Parameters must come from either the algorithm ID or the [0] component.
            if (ecParameters == null)
                throw new InvalidKeyException("No parameters specified!");
            
            ECPoint point = null;
            
            // The public value is optional.
            if (w != null)
                point = ecParameters.getCurve().decodePoint(
                        (byte[]) w.getValue());
            
            // Signum 1 reads the octets as unsigned, so a leading high bit never yields a negative
            // secret.
            BigInteger secret = new BigInteger(1, (byte[]) d.getValue());
            
            // The secret must be below the order n; zero is not rejected here.
            if (secret.compareTo(ecParameters.getOrder()) >= 0)
                throw new InvalidKeyException("The given private key is not" +
                		" a value modulo the curve order!");
            
            // Fields are assigned only after every check passes, so a failed decode leaves them
            // unchanged.
            super.w_ = point;
            super.params_ = ecParameters;
            super.s_ = secret;
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Throwable t) {
            // ClassCastException, index errors and similar from malformed input all become
            // InvalidKeyException.
            throw new InvalidKeyException("Invalid EC key!", t);
        }
    }
    
    
    /**
     * Helper method to create a ECParameterSpec instance from the given
     * plain ASN1 (sequence respectively object id).
     * 
     * @param params
     *            the given ASN1Object encoding the EC parameters.
     * @return the created ECParameterSpec instance.
     * @throws InvalidKeyException
     *             upon parsing errors
     */
    private static final ECParameterSpec parseParameterSpec(ASN1Object params)
    throws InvalidKeyException {
        ECParameterSpec ecParameters;
            
        // An OID names a standardized curve; anything else is parsed as explicit parameters.
        if (params.isA(ASN.ObjectID)) {
            ObjectID oid = (ObjectID) params;
            
            if ((ecParameters = ECStandardizedParameterFactory.getParametersByOID(
                    (String) oid.getValue())) == null)
                throw new InvalidKeyException("Unknown parameter oid " + oid);
        } else
            ecParameters = ECParameterSpec.decode(params);
        
        return ecParameters;
    }
}
