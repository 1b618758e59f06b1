package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidContentTypeException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * CounterSignature attribute. This attribute is identical to a SignerInfo
 * but represents an AttributeValue - not a SignerInfo structure. The content hash and 
 * signature value are thus not handled as in the case of a SignerInfo.<p>
 * <h3>SignerInfo:</h3>
 * <pre>
 * SignerInfo ::= SEQUENCE {
 * version CMSVersion,
 * sid SignerIdentifier,
 * digestAlgorithm DigestAlgorithmIdentifier,
 * signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 * signatureAlgorithm SignatureAlgorithmIdentifier,
 * signature SignatureValue,
 * unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL
 * }
 * 
 * SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *      
 * UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *      
 * Signature ::= OCTET STRING
 * </pre>
 * Notice:<br> 
 * <ul>
 * <li>The addition/removal of an attribute to the signed attributes will NOT change the signature value 
 * automatically. Thus, the signatureValue has to be set with {@link #setSignatureValue setSignatureValue}
 * explicitly.<br>
 * However, the <b>addition/removal</b> of an attribute to/from the <b>unsigned</b> attributes will <b>not</b>
 *  change the signature.</li>
 * 
 * <li> If signed attributes are present but contain no MessageDigest attribute, a MessageDigest attribute
 * is added automatically by the {@link #counterSign(SignerInfo)} or {@link #counterSign(CounterSignature)} method.</li>
 * 
 * </ul>
 */
public class CounterSignature extends AttributeValue { 

    /** Debug flag; only set if the CMS debug mode is enabled. */
    private static boolean debugMode = false;

    /** Cached class reference used for registering this attribute. */
    static Class classRef;
    
    static {        
        // Combined with its own initial false value, the flag never turns on here.
        debugMode = DebugCMS.getDebugMode() && debugMode;
        // Registers this class for the countersignature OID so such attribute values decode into
        // CounterSignature.
        Attribute.register(ObjectID.countersignature, classRef == null ? (classRef = loadClass("iaik.cms.attributes.CounterSignature")) : classRef);
    }
    
    /** The asn1 object id of the this attribute */
    public static final ObjectID oid = ObjectID.countersignature;

    /** The SignerInfo object representing this attribute value. */
    private SignerInfo signerInfo;
    
    /** The private key used to sign with this attribute. */
    private PrivateKey privateKey;
    
    /** Whether the signature value has been set; used when encoding the signed attributes for verification. */
    private boolean signatureSet = false;
    
    /** The security provider responsible for calculating the hash and signature. */
    private SecurityProvider securityProvider;

    /**
     * Default constructor. 
     */
    public CounterSignature() {}

    /**
     * Create a counterSignature attribute for a new countersigner identified
     * by the certificate identifier.
     * @param certId the SID of the countersigner
     * @param digestAlgorithm the digest algorithm used by the countersigner
     * @param signatureAlgorithm the signature algorithm used by the countersigner
     * @param key the private signature key of the countersigner. This must in fact be the same key 
     * used in the composition of the passed certificate identifier.
     */
    public CounterSignature(CertificateIdentifier certId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey key) {
        this();
        // The SignerInfo is built with no private key; the key is kept in this object and used by
        // counterSign.
        signerInfo = new SignerInfo(certId, digestAlgorithm, signatureAlgorithm, null);
        privateKey = key;
    }
    
    /**
     * Create a new countersignature attribute for a new countersigner identified
     * by the certificate identifier.
     * @param certId the SID of the countersigner
     * @param digestAlgorithm the digest algorithm used by the countersigner
     * @param key the private signature key of the countersigner. This must in fact be the same key 
     * used in the composition of the passed certificate identifier.
     */
    public CounterSignature(CertificateIdentifier certId, AlgorithmID digestAlgorithm, PrivateKey key) {
        this();
        signerInfo = new SignerInfo(certId, digestAlgorithm, null);
        privateKey = key;
    }
    
    /**
     * Create a counterSignature attribute from the given ASN.1 object.
     * @param asn1 an ASN.1 object representing the Countersignature
     */
    public CounterSignature(ASN1Object asn1) throws CodingException {
        this();
        decode(asn1);
    }
    
    /**
     * Set the security provider used for signing/verifying. If no provider is set, 
     * the default will be used, i.e. {@link SecurityProvider#getSecurityProvider()}.
     * @param provider the security provider to be used.
     */    
    public void setSecurityProvider(SecurityProvider provider) {
        securityProvider = provider;
        // A provider already set on the SignerInfo is left as it is.
        if ((signerInfo != null) && (signerInfo.getSecurityProvider() == null)) {           
            signerInfo.setSecurityProvider(securityProvider);          
        }
    }
    
    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }
            
    /**
     * Decode this attribute from the given ASN1 object.
     * @param asn1 the ASN1 object used to decode from.
     */
    public void decode(ASN1Object asn1) throws CodingException {
        // Decoding replaces the whole SignerInfo, so any private key or flags set earlier no
        // longer match it.
        signerInfo = new SignerInfo(asn1);
    }

    /**
     * Create ASN.1 object representing this counterSignature attribute.
     * @return the ASN.1 object.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // simply return signer info
        return signerInfo.toASN1Object();        
    }

    /**
     * Get the ID of the attribute.
     * @return the object identifier of this attribute.
     */
    public ObjectID getAttributeType() {
        return oid;
    }
    
    /**
     * Set the signed attributes for this countersignature attribute.
     *
     * @param signedAttributes the signed attributes.
     * @exception IllegalArgumentException if the signed attributes contains a contentType! 
     * ContentType attributes are not allowed for counterSignatures!
     */
    public void setSignedAttributes(Attribute[] signedAttributes) {
        try {
            // Checked before delegating so a rejected array never reaches the SignerInfo.
            checkNoContentType(signedAttributes);
        }
        catch (InvalidContentTypeException ex) {
            // The checked exception is rethrown unchecked so these setters keep a plain signature.
            throw new IllegalArgumentException(ex.getMessage());
        }
        signerInfo.setSignedAttributes(signedAttributes);
    }

    /**
     * Add the given signed attributes.
     *
     * @param signedAttributes the array of signed attributes to set.
     * @exception IllegalArgumentException if the signed attribute contains a contentType! 
     * ContentType attributes are not allowed for counterSignatures!
     */
    public void addSignedAttributes(Attribute[] signedAttributes) {
        try {
            checkNoContentType(signedAttributes);
        }
        catch (InvalidContentTypeException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        
        signerInfo.addSignedAttributes(signedAttributes);        
    }

    /**
     * Add the given signed attribute.
     *
     * @param signedAttribute a signed attribute to add.
     * @exception IllegalArgumentException if the signed attribute is a ContentType attribute! 
     * ContentType attributes are not allowed for counterSignatures!
     */
    public void addSignedAttribute(Attribute signedAttribute) {
        // A single attribute is checked inline with the same rule as checkNoContentType.
        if (CMSContentType.oid.equals(signedAttribute.getType())) {
            throw new IllegalArgumentException("ContentType attribute not allowed for CounterSignature!");
        }
        signerInfo.addSignedAttribute(signedAttribute);        
    }
    
    /**
     * A null array is accepted and treated as having no contentType.
     */
    private void checkNoContentType(Attribute[] attributes) throws InvalidContentTypeException {
        if (attributes != null) {
            for (int i=0; i<attributes.length; i++) {
                if (CMSContentType.oid.equals(attributes[i].getType())) {
                    // Thrown on the first contentType found; later entries are not inspected.
                    throw new InvalidContentTypeException("ContentType attribute not allowed for CounterSignature!", signerInfo.getSignerIdentifier());
                }
            }
        }
    }

    /**
     * Remove signed attributes of the given type.
     *
     * @param attributeType the type of signed attributes to remove.
     */
    public void removeSignedAttribute(ObjectID attributeType) {
        signerInfo.removeSignedAttribute(attributeType);        
    }

    /**
     * Get the signing certificate attribute value if present.
     * @return the signing certificate attribute value.
     * @exception CMSException if the signed attributes don't contain a
     * signing certificate or the signing certificate could not be decoded.
     */
    public SigningCertificate getSigningCertificateAttribute() throws CMSException {
        return signerInfo.getSigningCertificateAttribute();
    }

    /**
     * Get the signing certificate attribute value if present.
     * @return the signing certificate attribute value.
     * @exception CMSException if the signed attributes don't contain a
     * signing certificate or the signing certificate could not be decoded.
     */
    public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
        return signerInfo.getSigningCertificateV2Attribute();
    }

    /**
     * Get the digest value of the messageDigest attribute, if present (value may be null).
     * @return the digest value or null if not present.
     * @exception CMSException if the signed attributes contain more than
     * one message digest attribute, the message digest cannot be decoded, or no message digest attribute is present in the countersignature attribute.
     */
    public byte[] getSignedDigest() throws CMSException {
       return signerInfo.getSignedDigest();
    }
    
    /**
     * Set the unsigned attributes.
     *
     * @param unsignedAttributes the unsigned attributes.
     */
    public void setUnsignedAttributes(Attribute[] unsignedAttributes) {
        signerInfo.setUnsignedAttributes(unsignedAttributes);
    }

    /**
     * Add the given unsigned attributes.
     *
     * @param unsignedAttributes the array of unsigned attributes to set.
     */
    public void addUnsignedAttributes(Attribute[] unsignedAttributes) {
        signerInfo.addUnsignedAttributes(unsignedAttributes);
    }

    /**
     * Add the given unsigned attributes.
     *
     * @param unsignedAttribute an unsigned attribute to add.
     */
    public void addUnsignedAttribute(Attribute unsignedAttribute) {
        signerInfo.addUnSignedAttribute(unsignedAttribute);
    }

    /**
     * Remove all unsigned attributes of the given type.
     *
     * @param attributeType the type of unsigned attributes to remove.
     */
    public void removeUnsignedAttribute(ObjectID attributeType) {
        signerInfo.removeUnSignedAttribute(attributeType);
    }

    /**
     * Get the version for this countersignature.
     * @return the version for this countersignature.
     */    
    public int getVersion() {
        return signerInfo.getVersion();
    }
    
    /**
     * Get the id of the signer.
     * @return the id of the signer.
     */  
    public CertificateIdentifier getSignerIdentifier() {
        return signerInfo.getSignerIdentifier();
    }
    
    /**
     * Checks if the passed certificate matches the signerIdentifier of this
     * signature.
     * 
     * @return true if the certificate is the signer of this signature,
     * else false
     * @see SignerInfo#isSignerCertificate(X509Certificate)
     * @exception CMSException if this certificate does not provide a matching public key or hash algorithm.
     */
    public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
        return signerInfo.isSignerCertificate(cert);
    }
    
    /**
     * Get the digest algorithmId for this signature.
     * @return the digest algorithmId for this signature.
     */ 
    public AlgorithmID getDigestAlgorithm() {
        return signerInfo.getDigestAlgorithm();
    }
        
    /**
     * Get signed attributes.
     * @return the signed attributes as an array. Null if this countersignature does not contain signed attributes.
     */  
    public Attribute[] getSignedAttributes() {
        return signerInfo.getSignedAttributes();
    }

    /**
     * Get signed attribute of the given type. If there is more than one attribute
     * of the given type present, the first is returned. To get all attributes of
     * the given type use {@link #getSignedAttributes(ObjectID) getSignedAttributes(attributeType)} instead.
     *
     * @param attributeType the object identifier of the requested attribute type.
     * @return the first occurrence of signed attribute of the given type in the SignerInfo.
     */
    public Attribute getSignedAttribute(ObjectID attributeType) {
        return signerInfo.getSignedAttribute(attributeType);
    }

    /**
     * Get all signed attributes of the given type.
     *
     * @param attributeType the object identifier of the requested attribute type.
     * @return an array containing all signed attributes of the given type in the SignerInfo.
     */
    public Attribute[] getSignedAttributes(ObjectID attributeType) {
        return signerInfo.getSignedAttributes(attributeType);
    }

    /**
     * Get the first signed AttributeValue of the given type.
     *
     * @param attributeType the object identifier specifying the type of the attribute value.
     * @return the first AttributeValue of the given type, or null if the SignerInfo structure 
     * does not contain any AttributeValue of the requested type.
     * @exception iaik.cms.CMSException if multiple attribute values of this kind
     * are not allowed and more than one attribute value of the requested type is present in 
     * the SignerInfo structure.
     */
    public AttributeValue getSignedAttributeValue(ObjectID attributeType) throws CMSException {
        return signerInfo.getSignedAttributeValue(attributeType);
    }
    
    /**
     * Get the signature algorithm ID for this signature.
     * @return the signature algorithm ID for this signature.
     */
    public AlgorithmID getSignatureAlgorithm() {
        return signerInfo.getSignatureAlgorithm();
    }

    /**
     * Get the signature value for this signature.
     * @return the signature value for this signature.
     */
    public byte[] getSignatureValue() {
        return signerInfo.getSignatureValue();
    } 

    /**
     * Set the signature value for this signature.
     * @param value the signature value for this signature.
     */
    public void setSignatureValue(byte[] value) {
        signerInfo.setSignatureValue(value);
        signatureSet = true;
    }

    /** 
     * Get unsigned attributes.
     * @return the unsigned attributes array. May be null, if this signature doesn't have unsigned
     * attributes
     */
    public Attribute[] getUnsignedAttributes() {
        return signerInfo.getUnsignedAttributes();
    }

    /**
     * Get unsigned attribute of the given type. If there is more than one attribute
     * of the given type present, the first is returned. To get all attributes of
     * the given type use {@link #getUnsignedAttributes(ObjectID) getUnsignedAttributes(attributeType)} instead.
     *
     * @param attributeType the object identifier of the requested attribute type.
     * @return the first occurrence of unsigned attribute of the given type in the SignerInfo.
     */
    public Attribute getUnsignedAttribute(ObjectID attributeType) {
        return signerInfo.getUnsignedAttribute(attributeType);
    }

    /**
     * Get all unsigned attributes of the given type.
     *
     * @param attributeType the object identifier of the requested attribute type.
     * @return an array containing all unsigned attributes of the given type in the SignerInfo.
     */
    public Attribute[] getUnsignedAttributes(ObjectID attributeType) {
        return signerInfo.getUnsignedAttributes(attributeType);
    }

    /**
     * Get the first unsigned AttributeValue of the given type.
     *
     * @param attributeType the object identifier specifying the type of the attribute value.
     * @return the first AttributeValue of the given type, or null if the SignerInfo structure 
     * does not contain any AttributeValue of the requested type.
     * @exception iaik.cms.CMSException if multiple attribute values of this kind
     * are not allowed and more than one attribute value of the requested type is present in 
     * the SignerInfo structure.
     */
    public AttributeValue getUnsignedAttributeValue(ObjectID attributeType) throws CMSException {
        return signerInfo.getUnsignedAttributeValue(attributeType);
    }
    
    /**
     * The string representation of the countersignature. This is the short format.
     *
     * @return the string representation of the countersignature.
     */
    public String toString() {
        return signerInfo.toString(false);
    }

    /**
     * The string representation of the countersignature.
     *
     * @param longForm if true a long detailed representation of the countersignature is build,
     * otherwise a short form is used.
     * @return the string representation of the countersignature.
     */
    public String toString(boolean longForm) {
        return signerInfo.toString(longForm);
    }
    
    /**
     * Sign the passed signature of the signerInfo.
     * @param signerToCounterSign the signature of this SignerInfo will be signed by the creator of this
     * attribute.
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public void counterSign(SignerInfo signerToCounterSign) throws SignatureException {
        // The countersignature covers only the signature value of the signer, not its content.
        counterSign(signerToCounterSign.getSignatureValue());
    }
    
    /**
     * Countersign the passed countersignature.
     * @param countersignatureToCounterSign the passed countersignature. In fact, this will be a 
     * single counterSignature, because a countersignature may not contain other countersignatures!
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public void counterSign(CounterSignature countersignatureToCounterSign) throws SignatureException {
        counterSign(countersignatureToCounterSign.getSignatureValue());
    }
    
    /**
     * Countersign the passed signature value.
     * @param signatureValueToCounterSign the to be counter signed signature
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public void counterSign(byte[] signatureValueToCounterSign) throws SignatureException {
        // Falls back to the global provider when none was set on this attribute.
        SecurityProvider provider = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
        
        try {        
            // only sign if no signature value is present yet
            if (signerInfo.getSignatureValue() == null) {   
                AlgorithmID digestAlgId = signerInfo.getDigestAlgorithm();                
                AlgorithmID signatureAlgId = signerInfo.getSignatureAlgorithm();
                // The digest is taken over the raw signature bytes passed in, e.g. the signer's
                // SignatureValue octets.
                byte[] countersignatureDigest = computeDigest(signatureValueToCounterSign);

                // Must run before the signed attributes are read below, so an added MessageDigest
                // attribute is part of what gets signed.
                addMessageDigest(countersignatureDigest);

                Attribute[] signedAttributes = signerInfo.getSignedAttributes();
                if (signedAttributes != null && signedAttributes.length != 0) {
                    // signed attributes are present; so, first encode them according to the
                     // DER to compute the signature
                    byte[] signedAttrBytes = DerCoder.encode( iaik.asn1.ASN.createSetOf(signedAttributes, true) );
                    
                    byte[] signatureValue = provider.calculateSignatureFromSignedAttributes(
                            signatureAlgId, digestAlgId, privateKey, signedAttrBytes);
                     // store the signature value                                                                              
                    setSignatureValue(signatureValue);                         
                } // if (signedAttributes
                else {
                    // no signed attributes are present; so, sign the content digest
                    byte[] signatureValue = provider.calculateSignatureFromHash(
                            signatureAlgId, digestAlgId, privateKey, countersignatureDigest);
                     // store the signature value                               
                    signerInfo.setSignatureValue(signatureValue);
                }
            } // if (signerInfoSignature == null)        
        }
        catch (Exception ex) {
            // Every failure, including missing key or algorithm, is reported as a
            // SignatureException carrying only the cause's text.
            throw new SignatureException("Unable to calculate signature: " + ex.toString());
        }                
    }

    
    //------------------------------------------------------
    // verification
    //------------------------------------------------------
    
    /**
     * Verifies the signature of the given SignerInfo.
     * @param verificationKey the key used for verifying.
     * @param signerInfoToVerify the signerInfo to be verified.
     * @return true if the signature has been verified, false if not.
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public boolean verify(PublicKey verificationKey, SignerInfo signerInfoToVerify) throws SignatureException {
        return verify(verificationKey, signerInfoToVerify.getSignatureValue());
    }
    
    /**
     * Verifies the signature of the given CounterSignature attribute.
     * @param verificationKey the key used for verifying.
     * @param countersignatureToVerify the countersignature to be verified.
     * @return true if the signature has been verified, false if not.
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public boolean verify(PublicKey verificationKey, CounterSignature countersignatureToVerify) throws SignatureException {
        return verify(verificationKey, countersignatureToVerify.getSignatureValue());
    }
    
    /**
     * Verifies the passed signature.
     * @param verificationKey the key used for verifying.
     * @param signatureToVerify the signature to be verified.
     * @return true if the signature has been verified, false if not.
     * @exception SignatureException if an invalid content hash or signature was detected or an exception occurred.
     */
    public boolean verify(PublicKey verificationKey, byte[] signatureToVerify) throws SignatureException {
        // Uses the same provider choice as signing so hashing matches.
        SecurityProvider provider = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
        
        try {
            // get the digest algorithm
            AlgorithmID digestAlgId = signerInfo.getDigestAlgorithm();
            AlgorithmID signatureAlgId = signerInfo.getSignatureAlgorithm();

            // compute the digest
            byte[] digest = computeDigest(signatureToVerify);

            Attribute[] signedAttributes = signerInfo.getSignedAttributes();
            boolean verifies = false;
            if (signedAttributes != null && signedAttributes.length > 0) {
                // signed attributes are present; so, first compare the digest
                // with the MessageDigest attribute value
                if (!CryptoUtils.equalsBlock(digest, signerInfo.getSignedDigest())) {
                    throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");
                }

                // verify the signature over the DER encoded signed attributes
                byte[] signedAttrBytes = DerCoder.encode( iaik.asn1.ASN.createSetOf(signedAttributes, signatureSet) );
                verifies = provider.verifySignatureFromSignedAttributes(
                        signatureAlgId, digestAlgId, verificationKey, signedAttrBytes, signerInfo.getSignatureValue());
                // check for present content type attribute
                checkNoContentType(signedAttributes);  
            } // if (signedAttributes...
            else {
                // no signed attributes are present. So check, whether the 
                // signature has been made over the content digest
                verifies = provider.verifySignatureFromHash(
                        signatureAlgId, digestAlgId, verificationKey, digest, signerInfo.getSignatureValue());
            } 
            return verifies;
        } catch (CMSSignatureException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure is wrapped together with the signer identifier.
            throw new CMSSignatureException(ex.toString(), signerInfo.getSignerIdentifier());
        }       
    }
    
    private void addMessageDigest(byte[] digest) throws CMSException {
        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        // When no signed attributes exist nothing is added; the signature is then made over the
        // digest alone.
        if (signedAttributes != null && signedAttributes.length > 0) {
            int n = signedAttributes.length;
            boolean messageDigestFound = false;
            for (int i = 0; i < n; i++) {
                // Only presence is checked; an existing MessageDigest attribute is kept even if
                // its value differs from the new digest.
                if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {                                        
                    messageDigestFound = true;
                    break;
                }                
            }
            if (!messageDigestFound) {
                // add the message digest attribute
                Attribute[] newSignedAttributes;
                try {
                    // Grows the array by one, e.g. 3 attributes become 4 with the new digest in
                    // slot 3.
                    newSignedAttributes = (Attribute[])Util.resizeArray(signedAttributes, n + 1);
                    newSignedAttributes[n] = new Attribute(new CMSMessageDigest(digest));
                }
                catch (Exception ex) {
                    throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
                }                
                // Replaces the signed attributes wholesale with the extended array.
                signerInfo.setSignedAttributes(newSignedAttributes); 
            }
        }        
    }
    
    private byte[] computeDigest(byte[] signatureValue) throws NoSuchAlgorithmException {
        SecurityProvider provider = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
        // get the digest algorithm
        AlgorithmID digestAlgId = signerInfo.getDigestAlgorithm();
        return provider.getHash(digestAlgId, signatureValue);
    }
    
    
    // HELPER METHOD

    static Class loadClass(String s) {
        try { return Class.forName(s); } 
        catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}        
    }
}
