package iaik.cms;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class implements the value of an OtherRecipientInfo of the Cryptographic Message Syntax (CMS)
 * (see RFC 3852).
 * <p>
 * OtherRecipientInfoValue is an abstract class. Implementations of this class will be instantiated and
 * registered (see {@link OtherRecipientInfo#register(ObjectID, Class)}). Thereafter when calling
 * {@link OtherRecipientInfo#OtherRecipientInfo(iaik.asn1.ASN1Object)} function, registered OtherRecipientInfoValue
 * implementations will be instantiated to handle different OtherRecipientInfos depending on the value
 * of rinfo_type attribute of the OtherRecipientInfo sequence. Depending on the implementation, the
 * decryption of the encrypted symmetric key is performed either by the corresponding recipient private
 * key or by a password.
 * Use function {@link OtherRecipientInfoValue#getName()} to get the name of the internal implementation.
 *
 * @see iaik.cms.OtherRecipientInfo
 * @see iaik.cms.RecipientInfo
 */
public abstract class OtherRecipientInfoValue implements ASN1Type {

	/**
	 * The key encryption or key management algorithm.
	 */
	protected AlgorithmID keyEncryptionAlgorithm_;

	/**
	 * The security provider to be used.
	 */
	protected SecurityProvider securityProvider_;

	/**
	 * Returns the type identifier of this OtherRecipientInfoValue.
	 *
	 * @return the type of this OtherRecipientInfoValue.
	 */
	abstract public ObjectID getType();

	/**
	 * Just a wrapper for the {@link ObjectID#getName()} function of the type.
	 *
	 * @return a mnemonic name for this OtherRecipientInfoValue.
	 */
	public String getName() {
		// Throws NullPointerException if a subclass returns null from getType; the
		// OtherRecipientInfo constructor rejects such a value.
		return getType().getName();
	}

	/**
	 * Encrypts the given symmetric key using the internal implementation.
	 *
	 * @param key the content encryption key.
	 *
	 * @exception CMSException if the creation of the encrypted key fails.
	 */
	abstract public void encryptKey(SecretKey key) throws CMSException;

	/**
	 * Decrypts the encrypted content encryption key with the given key decryption key.
	 * The contents of the key decryption key depend on the specific implementation of OtherRecipientInfoValue
	 * (e.g. public/shared key, password).
	 * Returns the decrypted symmetric key as secret key. May return <code>null</code> if the key decryption key
	 * corresponds to the wrong recipient.
	 *
	 * @param key the key decryption key.
	 * @param recipientKeyID	the key identifier of the recipient.
	 * @param encAlgName the name of the algorithm for which the key is to be created.
	 *
	 * @return The decrypted key as a SecretKey.
	 *
	 * @exception CMSException	if the decryption of the encrypted key fails.
	 * @exception InvalidKeyException	if the given key encryption key is not valid for the key decryption.
	 */
	abstract public SecretKey decryptKey(Key key, KeyIdentifier recipientKeyID, String encAlgName)
			throws CMSException, InvalidKeyException;

	/**
	 * Depending on the implementation, this method returns the encrypted symmetric key in encoded form.
	 *
	 * @param	recipientKeyIdentifier	the identifier of the recipient the key is to be encrypted for.
	 *
	 * @return The encrypted key as byte array.
	 *
	 * @exception CMSException	if the encrypted key cannot be determined.
	 */
	public abstract byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException;

	/**
	 * Returns a list of recipient identifiers this object contains.
	 *
	 * @return The list of recipient identifiers.
	 */
	public abstract KeyIdentifier[] getRecipientIdentifiers();

	/**
	 * Checks whether this object contains recipient information for the given recipient key identifier.
	 *
	 * @param recipientKeyIdentifier the identifier of the recipient.
	 *
	 * @return <code>true</code> if this object contains recpient information for the given recipient.
	 *         Otherwise return <code>false</code>.
	 */
	abstract public boolean isRecipientInfoFor(KeyIdentifier recipientKeyIdentifier);

	/**
	 * Checks whether this object contains recipient information for the given recipient certificate.
	 *
	 * @param recipientCert	the X509Certificate of the recipient.
	 *
	 * @return the CertificateIdentifier if this object contains recipient information for the given
	 *         recipient, <code>null</code> otherwise.
	 */
	abstract public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert);

	/**
	 * Returns the algorithm used to encrypt the symmetric key (key encryption algorithm).
	 *
	 * @return the algorithm used to encrypt the symmetric key.
	 */
	public AlgorithmID getKeyEncryptionAlgorithm() {
		// May be null; OtherRecipientInfo copies this into its own field when it is constructed.
		return keyEncryptionAlgorithm_;
	}

	/**
	 * Sets the security provider to be used.
	 *
	 * @param securityProvider the security provider.
	 *
	 * @see iaik.cms.SecurityProvider
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		// Callers that use a null provider fall back to the default provider.
		securityProvider_ = securityProvider;
	}

	/**
	 * Gets the security provider to be used.
	 *
	 * @return securityProvider the security provider.
	 *
	 * @see iaik.cms.SecurityProvider
	 */
	public SecurityProvider getSecurityProvider() {
		// Returns null when no provider has been set.
		return securityProvider_;
	}
}
