package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class implements the ASN.1 type PasswordRecipientInfo of the Cryptographic Message Syntax (CMS)
 * (see ASN.1 Type 'PasswordRecipientInfo' of RFC 3852).
 *
 * Supported encryption/key-agreement algorithms are those specified by the corresponding JCE/JCA providers.
 */
public class PasswordRecipientInfo extends RecipientInfo {

	/**
	 * Debug flag.
	 */
	private static boolean debug;

	/* ########################################################################
	 * Member Variables.
	 * ######################################################################## */

	/**
	 * The key derivation algorithm.
	 */
	AlgorithmID keyDerivationAlgorithm;

	/**
	 * The key encryption key.
	 */
	Key keyEncryptionKey;

	/**
	 * The encrypted key.
	 */
	byte[] encryptedKey;

	/**
	 * The algorithm parameters.
	 */
	AlgorithmParameters algorithmParameters;

	/* ########################################################################
	 * Constructors
	 * ######################################################################## */

	static {
		debug = false;
		// The local flag is false, so debug stays false whatever DebugCMS returns; set it to true
		// to see output.
		debug = DebugCMS.getDebugMode() && debug;
	}

	/**
	 * Constructs an empty PasswordRecipientInfo.
	 *
	 * @see iaik.cms.RecipientInfo
	 */
	public PasswordRecipientInfo() {
		// CMS requires version 0 for PasswordRecipientInfo, and decode later overwrites this with
		// the value read from the input.
		version_ = 0;
	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. The symmetric key should
	 * have been encrypted with the corresponding key encryption key and must algorithm parameter must
	 * have been retrieved via {@link SecurityProvider#wrapKey(Key, AlgorithmID, Key, AlgorithmParameters)}.
	 *
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param encryptedKey		the encrypted key.
	 */
	public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
		this();
		// Cloning keeps later changes to the caller's AlgorithmID out of this object; a null
		// algorithm throws NullPointerException here.
		keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
		// The array is stored without a copy, so later changes by the caller show through.
		this.encryptedKey = encryptedKey;
	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. The symmetric key should
	 * have been encrypted with the corresponding key encryption key and must algorithm parameter must
	 * have been retrieved via {@link SecurityProvider#wrapKey(Key, AlgorithmID, Key, AlgorithmParameters)}.
	 *
	 * @param keyDerivationAlgorithm	the algorithm used to derive the key encryption key.
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param encryptedKey		the encrypted key.
	 */
	public PasswordRecipientInfo(AlgorithmID keyDerivationAlgorithm, AlgorithmID keyEncryptionAlgorithm,
			byte[] encryptedKey) {

		this();

		// The derivation algorithm is optional, and when it is null the [0] field is left out when
		// encoding.
		if (keyDerivationAlgorithm != null) {
			this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
		}
		this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
		this.encryptedKey = encryptedKey;

	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. Here a key encryption key
	 * (and its algorithm parameters) is used for encrypting the symmetric key.
	 *
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param keyEncryptionKey	the key encryption key.
	 * @param algorithmParameters	the algorithm parameters.
	 */
	public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey,
			AlgorithmParameters algorithmParameters) {

		this();

		keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();

		// No encrypted key exists yet; encryptKey must run before toASN1Object, which rejects a
		// null encryptedKey.
		this.keyEncryptionKey = keyEncryptionKey;
		this.algorithmParameters = algorithmParameters;

	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. Here a key encryption key
	 * is used for encrypting the symmetric key.
	 *
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param keyEncryptionKey	the key encryption key.
	 */
	public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey) {
		this(keyEncryptionAlgorithm, keyEncryptionKey, null);
	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. In this constructor the
	 * key encryption key is derived from a password.
	 * 
	 * @param password	the password phrase used for deriving the key encryption key.
	 * @param keyDerivationAlgorithm	the algorithm used to derive the key encryption key.
	 * @param algorithmParameterSpec	algorithm parameter spec for the key derivation.
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param algorithmParameters		the algorithm parameter.
	 *
	 * @exception NoSuchAlgorithmException	if the algorithm is not supported.
	 * @exception InvalidAlgorithmParameterException	if the algorithm parameter spec is not
	 * supported for the specified key derivation algorithm.
	 */
	public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm,
			AlgorithmParameterSpec algorithmParameterSpec, AlgorithmID keyEncryptionAlgorithm,
			AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		this(password, keyDerivationAlgorithm, algorithmParameterSpec, keyEncryptionAlgorithm,
				algorithmParameters, null);
	}

	/**
	 * Constructs an PasswordRecipientInfo object with the specified arguments. In this constructor the
	 * key encryption key is derived from a password. 
	 * 
	 * @param password	the password phrase used for deriving the key encryption key.
	 * @param keyDerivationAlgorithm	the algorithm used to derive the key encryption key.
	 * @param algorithmParameterSpec	algorithm parameter spec for the key derivation.
	 * @param keyEncryptionAlgorithm	the algorithm used to encrypt the symmetric key.
	 * @param algorithmParameters		the algorithm parameter.
	 * @param securityProvider	the security provider to be used.
	 *
	 * @exception NoSuchAlgorithmException	if the algorithm is not supported.
	 * @exception InvalidAlgorithmParameterException	if the algorithm parameter spec is not
	 * supported for the specified key derivation algorithm.
	 */
	public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm,
			AlgorithmParameterSpec algorithmParameterSpec, AlgorithmID keyEncryptionAlgorithm,
			AlgorithmParameters algorithmParameters, SecurityProvider securityProvider)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		this();
	
		this.securityProvider_ = securityProvider;
		// The provider field may stay null; only this local falls back to the default provider, so
		// later calls look the default up again.
		SecurityProvider tmpSecurityProvider = securityProvider_;
		if (tmpSecurityProvider == null) {
			tmpSecurityProvider = SecurityProvider.getSecurityProvider();
		}

		// The derivation algorithm is required here, unlike the other constructors, and a null
		// value throws NullPointerException.
		this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
		this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
		this.algorithmParameters = algorithmParameters;

		// The key is derived once, at construction, so encryptKey can wrap the key straight away.
		keyEncryptionKey = tmpSecurityProvider.deriveKey(password, this.keyDerivationAlgorithm,
				algorithmParameterSpec, kekLength(tmpSecurityProvider));
	}

	/**
	 * Constructs an PasswordRecipientInfo object from its ASN.1 structure.
	 *
	 * @param asn	the ASN1Object containing the data.
	 *
	 * @exception CodingException	if data contains invalid encoding.
	 */
	public PasswordRecipientInfo(ASN1Object asn) throws CodingException {
		this();
		decode(asn);
	}

	/**
	 * Constructs an PasswordRecipientInfo object from its ASN.1 structure
	 * and the specified security provider.
	 *
	 * @param asn	the ASN1Object containing the data.
	 * @param securityProvider	the security provider to be used.
	 *
	 * @exception CodingException	if data contains invalid encoding.
	 */
	public PasswordRecipientInfo(ASN1Object asn, SecurityProvider securityProvider) throws CodingException {
		this();
		// The provider must be set before decode, because decode uses it to build the algorithm
		// parameters.
		this.securityProvider_ = securityProvider;
		decode(asn);
	}

	/* ########################################################################
	 * Public methods
	 * ######################################################################## */

	/**
	 * Return the algorithm identifier of the key derivation algorithm. May return <code>null</code> if the
	 * key encryption key is not derived from a password. 
	 *
	 * @return The algorithm used to derive the key encryption key.
	 */
	public AlgorithmID getKeyDerivationAlgorithm() {
		return keyDerivationAlgorithm;
	}

	/**
	 * Return the encrypted key.
	 *
	 * @return The encrypted key.
	 */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * Return the encrypted key. The recipient identifier is ignored.
	 *
	 * @param recipientKeyIdentifier	the identifier of the recipient (not used).
	 *
	 * @return The encrypted key.
	 *
	 * @exception CMSException	never thrown here.
	 */
	public byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException {
		// Password recipients carry no identifier, so the same key is returned for any argument.
		return encryptedKey;
	}

	/**
	 * Decrypt the encrypted key with a key decryption key.
	 *
	 * @param keyDecryptionKey	the key decryption key.
	 * @param recipientKeyID	the key identifier of the recipient.
	 * @param encAlgName	the name of the algorithm for which the key is to be created.
	 *
	 * @return The decoded and decrypted 'content encryption key'.
	 *
	 * @exception CMSException	if the encrypted key cannot be decrypted.
	 * @exception InvalidKeyException	if the key encryption key is invalid.
	 */
	public SecretKey decryptKey(Key keyDecryptionKey, KeyIdentifier recipientKeyID, String encAlgName)
			throws CMSException, InvalidKeyException {

		SecurityProvider securityProvider = securityProvider_;
		if (securityProvider == null) {
			securityProvider = SecurityProvider.getSecurityProvider();
		}

		try {
			String encAlg = encAlgName;
			// With no usable target name, the name is taken from the raw key-wrap name: for
			// "AESWrapAES", indexOf gives 3, plus 4 is 7, so "AES" is used.
			if (encAlg == null || encAlg.equalsIgnoreCase("RAW")) {
				String rawEncAlg = keyEncryptionAlgorithm_.getRawImplementationName();
				// use the string after the "Wrap" as encAlg
				int wrapIndex = rawEncAlg.indexOf("Wrap") + 4;
				// A result of 3 means "Wrap" was not found (-1 + 4). When "Wrap" ends the name
				// there is nothing after it, so encAlg keeps its original value, which may be
				// null.
				if (wrapIndex != 3 && wrapIndex < rawEncAlg.length()) {
					encAlg = rawEncAlg.substring(wrapIndex);
				}
			}

			return securityProvider.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, keyDecryptionKey,
					algorithmParameters, encAlg);
		} catch (Exception e) {
			// Every failure, including runtime errors, becomes a CMSException, so the declared
			// InvalidKeyException is never thrown from here.
			throw new CMSException("Unable to decrypt encrypted content-encryption key: " + e.getMessage());
		}

	}

	/**
	 * Decrypt the encrypted key with key derivation algorithm and a password.
	 *
	 * @param password	the password phrase used for deriving the key decryption key.
	 * @param keyDerivationAlgorithm	the algorithm used to derive the key decryption key.
	 * @param algorithmParameterSpec	algorithm parameter spec for the key derivation.
	 * @param keyEncryptionAlgorithm	the name of the algorithm for which the key is to be created.
	 * @return The decoded and decrypted 'content encryption key'.
	 * 
	 * @throws CMSException	if the encrypted key cannot be decrypted.
	 * @throws InvalidKeyException	if the key encryption key is invalid.
	 * @throws NoSuchAlgorithmException	if the algorithm is not supported.
	 * @throws InvalidAlgorithmParameterException	if the algorithm parameter spec is not
	 * supported for the specified key derivation algorithm.
	 */
	public SecretKey decryptKey(char[] password, AlgorithmID keyDerivationAlgorithm,
			AlgorithmParameterSpec algorithmParameterSpec, String keyEncryptionAlgorithm)
			throws CMSException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		SecurityProvider securityProvider = securityProvider_;
		if (securityProvider == null) {
			securityProvider = SecurityProvider.getSecurityProvider();
		}

		// The derived key replaces the stored key encryption key, so a later encryptKey uses the
		// password-derived key.
		keyEncryptionKey = securityProvider.deriveKey(password, keyDerivationAlgorithm,
				algorithmParameterSpec, kekLength(securityProvider));
		return decryptKey(keyEncryptionKey, null, keyEncryptionAlgorithm);

	}

	/**
	 * Decrypt the encrypted key with key derivation algorithm retrieved from {@link #getKeyDerivationAlgorithm()}
	 * and a password.
	 *
	 * @param password	the password phrase used for deriving the key decryption key.
	 * @return The decoded and decrypted 'content encryption key'.
	 *
	 * @throws CMSException	if the encrypted key cannot be decrypted.
	 * @throws InvalidKeyException	if the key encryption key is invalid.
	 * @throws NoSuchAlgorithmException	if the algorithm is not supported.
	 * @throws InvalidAlgorithmParameterException	if the algorithm parameter spec is not
	 * supported for the specified key derivation algorithm.
	 */
	public SecretKey decryptKey(char[] password)
			throws CMSException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		// A null spec leaves the derivation parameters to the provider. If no derivation algorithm
		// was decoded, null is passed to deriveKey.
		return decryptKey(password, keyDerivationAlgorithm, null, null);

	}

	/**
	 * Decrypt the encrypted key with key derivation algorithm retrieved from {@link #getKeyDerivationAlgorithm()}
	 * and a password.
	 *
	 * @param password	the password phrase used for deriving the key decryption key.
	 * @param encAlg algorithm name the key should be used for later on.
	 *
	 * @return The decoded and decrypted 'content encryption key'.
	 *
	 * @throws CMSException	if the encrypted key cannot be decrypted.
	 * @throws InvalidKeyException	if the key encryption key is invalid.
	 * @throws NoSuchAlgorithmException	if the algorithm is not supported.
	 * @throws InvalidAlgorithmParameterException	if the algorithm parameter spec is not
	 * supported for the specified key derivation algorithm.
	 */
	public SecretKey decryptKey(char[] password, String encAlg)
			throws CMSException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		return decryptKey(password, keyDerivationAlgorithm, null, encAlg);

	}

	/**
	 * Encrypts the given symmetric key with the key encryption key.
	 *
	 * @param key	the content encryption key.
	 *
	 * @exception CMSException	if the key cannot be encrypted.
	 */
	public void encryptKey(SecretKey key) throws CMSException {

		SecurityProvider securityProvider = securityProvider_;
		if (securityProvider == null) {
			securityProvider = SecurityProvider.getSecurityProvider();
		}
		// These checks run before wrapping, so a failed call leaves encryptedKey unchanged.
		if (keyEncryptionAlgorithm_ == null) {
			throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
		}
		if (keyEncryptionKey == null) {
			throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
		}
		if (key == null) {
			throw new NullPointerException("Cannot encrypt a null key!");
		}
		try {
			encryptedKey = securityProvider.wrapKey(key, keyEncryptionAlgorithm_, keyEncryptionKey,
					algorithmParameters);
		} catch (Exception e) {
			throw new CMSException("Unable to encrypt the symmetric key: " + e.getMessage());
		}

	}

	/**
	 * The length in bytes of the key encryption key: for PWRI-KEK (RFC 3211) that of a key generated
	 * for the cipher in its parameters, else 32.
	 */
	private int kekLength(SecurityProvider securityProvider) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		if (!keyEncryptionAlgorithm_.equals(CMSAlgorithmID.pwri_kek)) {
			return 32;
		}
		try {
			AlgorithmID cipher = new AlgorithmID(keyEncryptionAlgorithm_.getParameter());
			return securityProvider.generateKey(cipher, -1).getEncoded().length;
		} catch (CodingException ex) {
			throw new InvalidAlgorithmParameterException("Invalid PWRI-KEK parameters: " + ex.getMessage());
		}
	}

	/* ########################################################################
	 * Protected or default methods
	 * ######################################################################## */

	/**
	 * Returns Always an empty array of KeyIdentifiers. Password recipient information does not
	 * comprise any recipient identifier.
	 *
	 * @return An empty array of KeyIdentifiers.
	 */
	public KeyIdentifier[] getRecipientIdentifiers() {
		// A new empty array each time, never null, so callers can loop over it without a check.
		return new KeyIdentifier[0];
	}

	/**
	 * The RecipientInfo given by such an object does not contain any recipient-specific information
	 * (such as a KeyIdentifier). Returns thus always <code>false</code>.
	 *
	 * @param recipientKeyIdentifier the identifier of the recipient.
	 *
	 * @return always <code>false</code>.
	 */
	public boolean isRecipientInfoFor(KeyIdentifier recipientKeyIdentifier) {
		return false;
	}

	/**
	 * The RecipientInfo given by such an object does not contain any recipient-specific information
	 * (such as a KeyIdentifier). Returns thus always <code>null</code>.
	 *
	 * @param recipientCert the X509Certificate of the recipient.
	 *
	 * @return always <code>null</code>.
	 */
	public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
		return null;
	}

	/* ########################################################################
	 * Abstract methods of ASN1Type
	 * ######################################################################## */

	/**
	 * Parses the PasswordRecipientInfo from the given ASN1Object. The given ASN1Object must have the
	 * following structure.
	 * <code>
	 * PasswordRecipientInfo ::= SEQUENCE {
	 *    version CMSVersion,   -- always set to 0
	 *    keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
	 *                                 OPTIONAL,
	 *    keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
	 *    encryptedKey EncryptedKey }
	 * </code>
	 *
	 * @param asn	the ASN1Object containing the data.
	 *
	 * @exception CodingException	if data contains invalid encoding.
	 */
	public void decode(ASN1Object asn) throws CodingException {

		SecurityProvider tmpSecurityProvider = securityProvider_;
		if (tmpSecurityProvider == null) {
			tmpSecurityProvider = SecurityProvider.getSecurityProvider();
		}

		// Expects an INTEGER first; the value is not checked against 0.
		version_ = ((BigInteger) asn.getComponentAt(0).getValue()).intValue();

		int index = 1;
		// Four components means the optional [0] derivation algorithm is present; any other count
		// is read as the three-field form.
		if (asn.countComponents() == 4) {
			CON_SPEC cs = (CON_SPEC) asn.getComponentAt(index++);
			// The [0] tag replaces the SEQUENCE tag of the AlgorithmIdentifier (implicit tagging),
			// so the content must be read again as a SEQUENCE.
			cs.forceImplicitlyTagged(ASN.SEQUENCE);
			keyDerivationAlgorithm = new AlgorithmID((ASN1Object) cs.getValue());
		}

		keyEncryptionAlgorithm_ = new AlgorithmID((ASN1Object) asn.getComponentAt(index++));
		// Assumes the last field is an OCTET STRING whose value is a byte array; anything else
		// throws ClassCastException.
		encryptedKey = (byte[]) asn.getComponentAt(index).getValue();

		try {
			// A failure is ignored and the parameters stay as they were, which is null after
			// construction; unwrapping then goes ahead with no parameters.
			algorithmParameters = tmpSecurityProvider.getAlgorithmParameters(keyEncryptionAlgorithm_);
		} catch (Exception ex) {
			if (debug) System.out.println("Cannot create AlgorithmParameters for "
				+ keyEncryptionAlgorithm_.getAlgorithm().getName());
		}

	}

	/**
	 * Returns the ASN.1 encoded PasswordRecipientInfo. It will have the following structure.
	 * <code>
	 * PasswordRecipientInfo ::= SEQUENCE {
	 *    version CMSVersion,   -- always set to 0
	 *    keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
	 *                                 OPTIONAL,
	 *    keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
	 *    encryptedKey EncryptedKey }
	 * </code>
	 *
	 * @return	the ASN.1 encoded PasswordRecipientInfo.
	 */
	public ASN1Object toASN1Object() {

		if (keyEncryptionAlgorithm_ == null) {
			throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
		}
		if (encryptedKey == null) {
			throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
		}

		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(version_));

		if (keyDerivationAlgorithm != null) {
			// The true flag encodes the [0] tag implicitly, matching forceImplicitlyTagged in
			// decode.
			seq.addComponent(new CON_SPEC(0, keyDerivationAlgorithm.toASN1Object(), true));
		}
		seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
		seq.addComponent(new OCTET_STRING(encryptedKey));

		return seq;

	}

	/* ########################################################################
	 * Standard Java 2 class implemented methods
	 * ######################################################################## */

	/**
	 * Returns a String representation of this PasswordRecipientInfo.
	 *
	 * @return a String representation of this object.
	 */
	public String toString() {

		StringBuffer ret = new StringBuffer();

		ret.append("version: " + version_ + "\n");
		if (keyDerivationAlgorithm != null) {
			ret.append("keyDerivationAlgorithm: " + keyDerivationAlgorithm + "\n");
		}
		ret.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
		// Only the first 5 bytes are shown.
		ret.append("encryptedKey: " + (encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");

		return ret.toString();

	}

}
