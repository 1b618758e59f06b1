package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * This class implements the ASN.1 type OtherRecipientInfo of the Cryptographic Message Syntax (CMS)
 * (see RFC 3852).
 * <p>
 * <code>
 * OtherRecipientInfo ::= SEQUENCE {
 * 	rinfo_type OBJECT IDENTIFIER,
 * 	rinfo_value ANY DEFINED BY rinfo_type }
 * </code>
 * <p>
 * Objects of this class wraps an OtherRecipientInfoValue which performs specific functions depending
 * on the value of rinfo_type, this way allowing to handle an arbitrary OtherRecipientInfo. Registered
 * OtherRecipientInfoValue implementations will be instantiated to handle different OtherRecipientInfos
 * depending on the value of rinfo_type. In this method new OtherRecipientInfo formats can be introduced,
 * just by implementing the OtherRecipientInfoValue abstract class and register the new implementation.
 *
 * @see iaik.cms.OtherRecipientInfoValue
 */
public class OtherRecipientInfo extends RecipientInfo {

	/**
	 * This member variable is used to store the implementing classes that are registered for the different
	 * types of recipient information.
	 */
	private static HashMap implementations = new HashMap(5);

	/* ########################################################################
	 * The attribute registration functions
	 * ######################################################################## */

	/**
	 * This function can be used to instantiate a generic OtherRecipientInfoValue implementation.
	 * The class registered for the given type must extend the OtherRecipientInfoValue class specified by
	 * this API. A new instance of the registered class is returned.
	 *
	 * @param	type	type of recipient information of which to create a new OtherRecipientInfoValue object.
	 *
	 * @return a new OtherRecipientInfoValue object for the given type.
	 *
	 * @exception	InstantiationException	if there is no implementor for the given type or if another error
	 * occurs while generating the OtherRecipientInfoValue object.
	 *
	 * @see iaik.cms.OtherRecipientInfoValue
	 */
	public static synchronized OtherRecipientInfoValue create(ObjectID type) throws InstantiationException {
	
		// The method is synchronized together with register, so create and register on this
		// registry never run at the same time.
		Class implementation = (Class) implementations.get(type);
	
		if (implementation != null) {
			try {
				// newInstance needs a public no-argument constructor on the registered class; an
				// InstantiationException from it leads decode to the unknown-value fallback.
				return (OtherRecipientInfoValue) implementation.newInstance();
			} catch(IllegalAccessException e) {
				throw new InstantiationException("Error when trying to create a " + implementation + "instance for "
					+ type + ": " + e.getMessage());
			}
		} else throw new InstantiationException("No known implementation for " + type.getName());
	
	}

	/**
	 * This function is used to register specific implementations of {@link OtherRecipientInfoValue} for
	 * the given type. If the given type already has an implementor, it will be replaced
	 * with the new one.
	 * The last registered implementation for a given type will be used when deciding which internal
	 * implementation of the OtherRecipientInfoValue abstract class should be instantiated.
	 *
	 * @param	type	the type that is implemented.
	 * @param	implementation	the implementing class. Must extend the OtherRecipientInfoValue class
	 * 			specified by this API.
	 *
	 * @exception IllegalArgumentException	if parameter <code>implementation</code> does not extend the
	 * OtherRecipientInfoValue abstract class
	 *
	 * @see iaik.cms.OtherRecipientInfoValue
	 */
	public static synchronized void register(ObjectID type,
			Class implementation) throws IllegalArgumentException {

		// the OtherRecipientInfoValue class is looked up lazily on first use
		if (!(valueClass == null ? (valueClass = classOf("iaik.cms.OtherRecipientInfoValue"))
				: valueClass).isAssignableFrom(implementation)) {
				// This check runs before the map is changed, so a rejected class leaves any
				// existing registration in place.
				throw new IllegalArgumentException(
					"Only classes extended from OtherRecipientInfoValue can be registered!");
		}

		// A later registration for the same type replaces the earlier one, and the last one
		// registered wins.
		implementations.put(type, implementation);
	
	}

	/* ########################################################################
	 * Member Variables
	 * ######################################################################## */

	/**
	 * The type of the recipient information.
	 */
	ObjectID typeID;

	/**
	 * The recipient information value.
	 */
	OtherRecipientInfoValue value;

	/**
	 * The {@link iaik.cms.OtherRecipientInfoValue} class.
	 */
	static Class valueClass;

	/* ########################################################################
	 * Constructors
	 * ######################################################################## */

	/**
	 * Constructs an OtherRecipientInfo object from the specified OtherRecipientInfoValue.
	 *
	 * @param value the OtherRecipientInfoValue.
	 */
	public OtherRecipientInfo(OtherRecipientInfoValue value) {

		// Goes through the empty constructor first, which sets version_ to -1.
		this();

		if (value == null) {
			// The null check must come before value.getType(); otherwise the failure would be an
			// unexplained NullPointerException.
			throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
		}
		this.value = value;
		// The type is taken from the value, so the outer type and the type of the wrapped value
		// always agree.
		this.typeID = value.getType();
		if (typeID == null) {
			throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
		}
		// The algorithm and provider are copied from the value at construction only; a later
		// change to the value is not seen here.
		this.keyEncryptionAlgorithm_ = this.value.getKeyEncryptionAlgorithm();
		this.securityProvider_ = this.value.getSecurityProvider();

	}

	/**
	 * Constructs an OtherRecipientInfo object from its ASN.1 structure.
	 * Here we instantiate a specific implementation of the abstract class OtherRecipientInfoValue
	 * depending on the value of the type ID.
	 *
	 * @param asn the ASN1Object containing the data.
	 *
	 * @exception CodingException if data contains invalid encoding.
	 */
	public OtherRecipientInfo(ASN1Object asn) throws CodingException {

		// version_ is set to -1 before decoding; decode itself does not change it.
		this();
		decode(asn);

	}

	/**
	 * Constructs an empty OtherRecipientInfo object.
	 */
	public OtherRecipientInfo() {

		// -1 is used in place of a real CMS version for this kind of RecipientInfo.
		this.version_ = -1;

	}

	/* ########################################################################
	 * Class public methods
	 * ######################################################################## */

	/**
	 * Encrypts the given symmetric key using the internal implementation of the OtherRecipientInfoValue
	 * abstract class.
	 *
	 * @param key the content encryption key.
	 *
	 * @exception CMSException if the creation of the encrypted key fails.
	 */
	public void encryptKey(SecretKey key) throws CMSException {
		// Every operation delegates to the wrapped value, so an object built empty and never
		// decoded throws NullPointerException here.
		value.encryptKey(key);
	}

	/**
	 * Decrypts the encrypted key with the given key encryption key. Returns the encrypted key as a
	 * 'content encryption key'. The given key encryption key must match the corresponding
	 * key in the implementation of OtherRecipientInfoValue abstract class (e.g. the public key of the
	 * included recipient certificate).
	 *
	 * @param key the key encryption key.
	 * @param recipientKeyID	the key identifier of the recipient.
	 * @param encAlgName the name of the algorithm
	 *                 for which the key is to be created.
	 *
	 * @return the decrypted key as a SecretKey.
	 *
	 * @exception CMSException if the decryption of the encrypted key fails.
	 * @exception InvalidKeyException if the given key encryption key is invalid.
	 */
	public SecretKey decryptKey(Key key, KeyIdentifier recipientKeyID, String encAlgName) throws CMSException,
			InvalidKeyException {

		return value.decryptKey(key, recipientKeyID, encAlgName);

	}

	/**
	 * Depending on the implementation of OtherRecipientInfoValue this method returns the encrypted symmetric
	 * key in encoded form.
	 *
	 * @param	recipientKeyIdentifier	the identifier of the recipient the key is to be encrypted for.
	 *
	 * @return The encrypted key as byte array.
	 *
	 * @exception CMSException	if the encrypted key cannot be determined.
	 */
	public byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException {
		return value.getEncryptedKey(recipientKeyIdentifier);
	}

	/**
	 * Returns a list of recipient identifiers this object contains.
	 *
	 * @return The list of recipient identifiers.
	 */
	public KeyIdentifier[] getRecipientIdentifiers() {
		return value.getRecipientIdentifiers();
	}

	/**
	 * Checks whether this object contains recipient information for the given recipient key identifier.
	 *
	 * @param recipientKeyIdentifier the identifier of the recipient.
	 *
	 * @return <code>true</code> if this object contains recipient information for the given recipient,
	 *         <code>false</code> otherwise.
	 */
	public boolean isRecipientInfoFor(KeyIdentifier recipientKeyIdentifier) {
		return value.isRecipientInfoFor(recipientKeyIdentifier);
	}

	/**
	 * Checks whether this object contains recipient information for the given recipient certificate.
	 *
	 * @param recipientCert the X509Certificate of the recipient.
	 *
	 * @return the CertificateIdentifier if this object contains recipient information for the given
	 *         recipient, <code>null</code> otherwise.
	 */
	public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
		return value.isRecipientInfoFor(recipientCert);
	}

	/**
	 * Set the security provider to be used.
	 *
	 * @param securityProvider the security provider; it is also set for the wrapped value.
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
	
		this.securityProvider_ = securityProvider;
		// The provider is set both here and on the value, because crypto calls go to the value
		// while this field is what RecipientInfo holds; the value must not be null.
		this.value.setSecurityProvider(securityProvider);
	
	}

	/* ########################################################################
	 * Abstract methods of ASN1Type
	 * ######################################################################## */

	/**
	 * Returns the ASN.1 encoded OtherRecipientInfo. It will have the following structure.
	 * <code>
	 * OtherRecipientInfo ::= SEQUENCE {
	 * 	rinfo_type OBJECT IDENTIFIER,
	 * 	rinfo_value ANY DEFINED BY rinfo_type }
	 * </code>
	 *
	 * @return encoded format retrieved from the internal OtherRecipientInfoValue implementation.
	 *
	 * @exception CodingException if encoding fails.
	 */
	public ASN1Object toASN1Object() throws CodingException {
	
		SEQUENCE retval = new SEQUENCE();
	
		retval.addComponent(typeID);
		// The value writes its own encoding, and that encoding becomes the ANY DEFINED BY field.
		retval.addComponent(value.toASN1Object());
	
		return retval;
	
	}

	/**
	 * Parses the OtherRecipientInfo from its ASN.1 encoding. It will have the following structure.
	 *
	 * <code>
	 * OtherRecipientInfo ::= SEQUENCE {
	 * 	rinfo_type OBJECT IDENTIFIER,
	 * 	rinfo_value ANY DEFINED BY rinfo_type }
	 * </code>
	 *
	 * @param input ASN.1 encoding of the OtherRecipientInfo.
	 *
	 * @exception CodingException if the parsing is not successful.
	 */
	public void decode(ASN1Object input) throws CodingException {
	
		// Shape checks run before any field is set, so bad input leaves the earlier state
		// unchanged.
		if (!input.isA(ASN.SEQUENCE)) {
			throw new CodingException("Cannot parse OtherRecipientInfo. Invalid ASN.1 type ("
				+ input.getAsnType() + "). Expected SEQUENCE!");
		}
		// Exactly two components are required, because rinfo_value is not OPTIONAL here, unlike
		// keyAttr in OtherKeyAttribute.
		if (input.countComponents() != 2) {
			throw new CodingException("Cannot parse OtherRecipientInfo. Invalid number of components ("
				+ input.countComponents() + "). Expected 2!");
		}
	
		// A first component that is not an OBJECT IDENTIFIER throws ClassCastException, not a
		// CodingException.
		this.typeID = (ObjectID) input.getComponentAt(0);
		if (typeID == null) {
			throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
		}
		try {
			// If decode on a registered value throws CodingException, that exception propagates;
			// only a failure to instantiate leads to the fallback.
			value = create(typeID);
			value.decode(input.getComponentAt(1));
		} catch (InstantiationException ex) {
			// An unregistered type is kept as an opaque value, so the data still encodes again the
			// same way.
			value = new UnknownOtherRecipientInfoValue(typeID);
			value.decode(input.getComponentAt(1));
		}
	}

	/* ########################################################################
	 * Standard Java 2 class implemented methods
	 * ######################################################################## */

	/*
     * Returns the String representation of this OtherRecipientInfo.
     * @return the String representation of this OtherRecipientInfo.
     */
	public String toString() {
	
		StringBuffer retval = new StringBuffer();
		// Throws NullPointerException on an object that has not been populated.
		retval.append("oriType: " + typeID.getName() + "\n");
		retval.append(value);
	
		return retval.toString();
	
	}
	
	
	/**
	 * Turns a missing class into an Error so the lazy lookup in register needs no checked
	 * exception.
	 */
	static Class classOf(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
