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
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Objects of this class are used for managing originator specific information
 * and the key for one recipient.
 * 
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

	/**
	 * Sets whether debug information will be written.
	 */
	private static boolean debugEnabled = false;

	static {
		// Debug output is on only when the global CMS debug mode and this class's own flag are
		// both true. With the flag initialised to false, output stays off until that initialiser
		// is changed.
		debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
	}

	/**
	 * Holds an IssuerAndSerialNumber, a SubjectKeyID or an OriginatorPublicKey. It is required by
	 * toASN1Object and encryptKey.
	 */
	private KeyIdentifier originator;

	/**
	 * null means no UKM is known yet. encryptKey then generates one, unless ukmAbsent is set.
	 */
	private byte[] ukm;

	/**
	 * Tells "explicitly no UKM" (setUKM(null)) apart from "not yet set". Without it, encryptKey
	 * could not suppress random UKM generation.
	 */
	private boolean ukmAbsent = false;

	/**
	 * Every entry shares the originator, UKM and algorithms of this structure. The entries differ
	 * only in recipient identifier and wrapped key.
	 */
	private Vector recipientEncryptedKeys; // of RecipientEncryptedKey

	// used for encrypting
	private PrivateKey originatorPrivateKey;

	/**
	 * When non-null, this key is preferred over the key inside an OriginatorPublicKey originator
	 * during decryption.
	 */
	private PublicKey originatorPublicKey;

	/**
	 * On decoding, this is taken from the parameters of the key agreement AlgorithmID. It stays
	 * null if those parameters are missing or cannot be parsed.
	 */
	private AlgorithmID keyWrapAlgorithm;

	// key size in bits; needed to determine the size of the UKM
	private int keySize;

	/**
	 * Creates a new, empty KeyAgreeRecipientInfo. The version_ of the CMSVersion
	 * for KeyAgreeRecipientInfo structures is 3.
	 */
	public KeyAgreeRecipientInfo() {
		// The CMS version for this RecipientInfo choice is fixed at 3. decode overwrites it with
		// whatever the encoding carries.
		version_ = 3;
		recipientEncryptedKeys = new Vector();
		// -1 is never above 512, so encryptKey falls back to the default 64-byte UKM unless a key
		// size is given.
		keySize = -1; // initialize as 'notset'
	}

	/**
	 * Creates a new KeyAgreeRecipientInfo with the specified key-agreement
	 * algorithm and the specified key wrap algorithm for ephemeral static
	 * algorithms.
	 * 
	 * @param keyEncryptionAlgorithm_
	 *          the AlgorithmID used for key agreement
	 * @param keyWrapAlgorithm
	 *          the AlgorithmID used for key wrapping for ephemeral static
	 *          algorithms.
	 * @param keySize
	 *          the key size in bits; needed to determine the size of the UKM.
	 */
	public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm_,
			AlgorithmID keyWrapAlgorithm, int keySize) {
		// No originator is set here. The first addRecipient call then generates an ephemeral key
		// pair and makes its public key the originator.
		this();
		this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
		this.keyWrapAlgorithm = keyWrapAlgorithm;
		this.keySize = keySize;
	}

	/**
	 * Creates a new KeyAgreeRecipientInfo with the specified originator information
	 * and the key agreement algorithm.
	 * 
	 * @param originator
	 *          the X.509 certificate of the originator of this
	 *          KeyAgreeRecipientInfo.
	 * @param originatorPrivateKey
	 *          the originator's private key.
	 * @param originatorIdentifierType
	 *          the type of the originator identifier to identify the originator's
	 *          certificate. This may be 0 for an
	 *          IssuerAndSerialNumber or 1 for a SubjectKeyIdentifier.
	 * @param keyEncryptionAlgorithm_
	 *          the AlgorithmID used for key agreement.
	 * @param keyWrapAlgorithm
	 *          the AlgorithmID used for key wrapping for ephemeral static
	 *          algorithms.
	 * @param keySize
	 *          the key size in bits; needed to determine the size of the UKM.
	 * @param ukm
	 *          the User Keying Material (UKM).
	 * @throws iaik.x509.X509ExtensionException
	 *           if the public key must be encoded into an
	 *           IssuerAndSerialNumber/SubjectKeyIdentifier and an error occurs
	 *           during the encoding of the public key.
	 */
	public KeyAgreeRecipientInfo(X509Certificate originator,
			PrivateKey originatorPrivateKey, int originatorIdentifierType,
			AlgorithmID keyEncryptionAlgorithm_, AlgorithmID keyWrapAlgorithm,
			int keySize, byte[] ukm) throws X509ExtensionException {
		// The static originator private key is stored here. addRecipient will therefore check
		// domain parameters rather than generate an ephemeral pair.
		this();
		initOriginator(originator, originatorPrivateKey, originatorIdentifierType,
				keyEncryptionAlgorithm_, keyWrapAlgorithm, keySize, ukm);
	}

	/**
	 * Creates a new KeyAgreeRecipientInfo with the specified originator information
	 * and the key agreement algorithm.
	 * 
	 * @param originator
	 *          the originator identifier or OriginatorPublicKey of the originator
	 *          of this KeyAgreeRecipientInfo.
	 * @param keyEncryptionAlgorithm_
	 *          the AlgorithmID used for key agreement.
	 * @param ukm
	 *          the User Keying Material (UKM).
	 */
	public KeyAgreeRecipientInfo(KeyIdentifier originator,
			AlgorithmID keyEncryptionAlgorithm_, byte[] ukm) {
		this();

		// Only these three identifier types can name an originator. RecipientKeyIdentifier and
		// KEKIdentifier are rejected here.
		if (originator.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER
				&& originator.getKeyIdType() != KeyIdentifier.SUBJECT_KEY_IDENTIFIER
				&& originator.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY)
			throw new IllegalArgumentException(
					"Invalid originator identifier. Expected IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey!");

		// No originator private key is set, so this instance suits decoding, or adding
		// already-wrapped keys with addRecipient(CertificateIdentifier, byte[]).
		this.originator = originator;
		this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
		this.ukm = ukm;
	}

	/**
	 * contruct one KeyAgreeRecipientInfo object from the data contained in the
	 * given ASN1Object. The ASN1Object has to be compatible to the Type "DER
	 * encoding of KeyAgreeRecipientInfo"
	 * 
	 * @param derInfo
	 *          KeyAgreeRecipientInfo as ASN1Object compatible to the structure
	 *          "DER encoding of a KeyAgreeRecipientInfo"
	 * @exception CodingException
	 *              the data could not be successfully decoded.
	 */
	public KeyAgreeRecipientInfo(ASN1Object derInfo) throws CodingException {
		// The recipient list is created empty by this(). decode appends to it, so it must run
		// after this().
		this();
		decode(derInfo);
	}

	/**
	 * contruct one KeyAgreeRecipientInfo object from the data contained in the
	 * given ASN1Object. The ASN1Object has to be compatible to the Type "DER
	 * encoding of KeyAgreeRecipientInfo"
	 * 
	 * @param derInfo
	 *          KeyAgreeRecipientInfo as ASN1Object compatible to the structure
	 *          "DER encoding of a KeyAgreeRecipientInfo"
	 * @param securityProvider_
	 *          the SecurityProvider used for e.g. encrypting or digesting this
	 *          RecipientInfo.
	 * @exception CodingException
	 *              the data could not be successfully decoded.
	 */
	public KeyAgreeRecipientInfo(ASN1Object derInfo,
			SecurityProvider securityProvider_) throws CodingException {
		this();
		// The provider must be set before decode, because the originator is parsed with it.
		this.securityProvider_ = securityProvider_;
		decode(derInfo);
	}

	/**
	 * Set the User Keying Material (UKM). Setting <tt>null</tt> marks the UKM as
	 * absent, so that no UKM is generated when encrypting the key.
	 * 
	 * @param ukm
	 *          the ukm to use.
	 */
	public void setUKM(byte[] ukm) {
		this.ukm = ukm;
		// Only a null argument marks the UKM absent. An empty array is stored as is and is left
		// out of the encoding.
		if (ukm == null)
			ukmAbsent = true;
		else
			ukmAbsent = false;
	}

	/**
	 * Get the originator identifier or OriginatorPublicKey which is used to set the originator of this KeyAgreeRecipientInfo in a CMS message.
	 * 
	 * @return the originator identifier or OriginatorPublicKey of this
	 *         KeyAgreeRecipientInfo.
	 */
	public KeyIdentifier getOriginator() {
		return originator;
	}

	/**
	 * Get the User Keying Material (UKM).
	 * 
	 * @return the User Keying Material (UKM); <tt>null</tt> if not set.
	 */
	public byte[] getUKM() {
		return ukm;
	}

	/**
	 * Sets an intended recipient of this KeyAgreeRecipientInfo. The given
	 * recipientKey field is of type PublicKey. This corresponds to a
	 * RecipientEncryptedKey structure with an identifier of type
	 * IssuerAndSerialNumber or RecipientKeyIdentifier.
	 * <p>
	 * <b>Note:</b> The originator private key of ths KeyAgreeRecipientInfo must have
	 * the same domain parameters as the given recipient key use for establishing a 
	 * common secret! 
	 * @param recipientIdentifier
	 *          the RecipientKeyIdentifier used to identify the recipientKey.
	 * @param recipientKey
	 *          the agreed upon public key of the recipient.
	 * @return a KeyPair containing the originator's static or ephemeral key-pair
	 *         used to establish the symmetric key.
	 * @throws InvalidKeyException
	 *           if the recipientKey is not suited for key agreement or if an error
	 *           occurs during ephemeral static key generation.
	 */
	public KeyPair addRecipient(CertificateIdentifier recipientIdentifier,
			PublicKey recipientKey) throws InvalidKeyException {
		KeyPair originatorKeyPair;
		
		SecurityProvider secProvider = securityProvider_;
		if (secProvider == null)
			secProvider = SecurityProvider.getSecurityProvider();
		
		// The recipient key is validated before anything else. An unsuitable key fails here,
		// before any ephemeral pair is created.
		secProvider.validateKeyAgreementKey(recipientKey);
		
		if (recipientIdentifier.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER
				&& recipientIdentifier.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER)
			throw new IllegalArgumentException(
					"Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
		
		// An ephemeral pair is generated only for the first recipient. It is stored in the fields,
		// so later recipients take the static branch and share the same originator key. Each such
		// recipient must then have matching domain parameters.
		if (originatorPrivateKey == null) {
			try {
				// The recipient key is passed so the provider can derive the ephemeral pair's
				// domain parameters from it.
				originatorKeyPair = secProvider.generateKeyAgreementKeyPair(
							keyEncryptionAlgorithm_, recipientKey);
				originatorPrivateKey = originatorKeyPair.getPrivate();
				originatorPublicKey = originatorKeyPair.getPublic();
			} catch (Exception ex) {
				// Every failure is reported as an InvalidKeyException that carries only the
				// message of the cause.
				throw new InvalidKeyException("Cannot create ephemeral originator key: "
						+ ex.getMessage());
			}

			// the ephemeral public key becomes the originator
			originator = new OriginatorPublicKey(originatorKeyPair.getPublic());

		} else { // use static originator key for key agreement
			try {
				if (originatorPrivateKey == null)
					throw new NullPointerException(
							"Cannot add recipient; originator private key not set.");

				// check for same domain parameters
				secProvider.checkDomainParameters(originatorPrivateKey, recipientKey);

				// The public key is whatever was stored alongside the private key. It comes from
				// the certificate, from setOriginatorKeys or from an earlier ephemeral generation.
				originatorKeyPair = new KeyPair(originatorPublicKey,originatorPrivateKey);

			} catch (Exception ex) {
				throw new InvalidKeyException("Cannot add recipient key: "
						+ ex.getMessage());
			}
		}

		// Only the identifier and public key are recorded here. The actual wrapping happens later
		// in encryptKey, for all recipients at once.
		recipientEncryptedKeys.addElement(new RecipientEncryptedKey(recipientIdentifier,
				recipientKey));

		return originatorKeyPair;
	} // addRecipient(CertificateIdentifier, PublicKey)

	/**
	 * Sets an intended recipient of this KeyAgreeRecipientInfo.
	 * This method uses the public key from the given certificate.
	 * This corresponds to a RecipientEncryptedKey structure with an identifier
	 * of type IssuerAndSerialNumber or RecipientKeyIdentifier.
	 * 
	 * @param recipientCertificate the X509 certificate of the recipient.
	 * @param recipientIdentifierType the type of recipient identifier into
	 *           which the given certificate identifier should be encoded. May be
	 *           0 for an IssuerAndSerialNumber or 2 for a RecipientKeyIdentifier.
	 * @return a KeyPair containing the originator's static or ephemeral key-pair
	 *         used to establish the symmetric key.
	 * @throws InvalidKeyException
	 *           if the recipientKey is not suited for key agreement or if an error
	 *           occurs during ephemeral static key generation.
	 * @throws iaik.x509.X509ExtensionException if the certificate identifier
	 *           cannot be encoded into the the specified type.
	 */
	public KeyPair addRecipient(X509Certificate recipientCertificate,
			int recipientIdentifierType) throws InvalidKeyException,
			X509ExtensionException {
		CertificateIdentifier recipientIdentifier = createRecipientIdentifier(
				recipientCertificate, recipientIdentifierType);
		// A certificate without the needed identifier data makes createRecipientIdentifier throw
		// before any key is validated.
		return addRecipient(recipientIdentifier, recipientCertificate
				.getPublicKey());
	}

	/**
	 * Sets an already encrypted content encryption key of an intended recipient of this KeyAgreeRecipientInfo. 
	 * The given recipientKey is the encrypted form of the content encryption key using the agreed upon secret established
	 * by the originator public key and recipient private key. The key encryption is performed using the algorithm 
	 * obtained from the <code>keyEncryptionAlgorithm field</code>.  
	 * <p><b>Note:</b> This method is only for expert use and can be used in order to add already encrypted 
	 * bytes representing the agreed upon secret. 
	 * This corresponds to a RecipientEncryptedKey structure with an identifier
	 * of type IssuerAndSerialNumber or RecipientKeyIdentifier.
	 * 
	 * @param recipientIdentifier the CertificateIdentifier holding the identifier of the recipient certificate for which the key is encrypted.
	 * @param recipientKey the already encrypted content encryption key of the intended recipient. 
	 * @throws CMSException if no originator identifier is set in this KeyAgreeRecipientInfo.
	 */
	public void addRecipient(CertificateIdentifier recipientIdentifier, byte[] recipientKey) throws CMSException {
		// Only these two identifier types are allowed for a RecipientEncryptedKey.
		if (recipientIdentifier.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER
				&& recipientIdentifier.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER)
			throw new IllegalArgumentException(
					"Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
		// An originator is required because the recipient's pre-wrapped key is only usable
		// together with it. Encoding also fails without it.
		if (originator == null)
			throw new CMSException("Cannot add already encrypted key; the originator field" +
					" of this KeyAgreeRecipientInfo is not set!");
		// The given bytes are stored as the already wrapped key. encryptKey would wrap again for
		// every entry.
		recipientEncryptedKeys.addElement(new RecipientEncryptedKey(recipientIdentifier, recipientKey));
	}
	
	/**
	 * Maps a type code to an identifier built from the certificate. Code 0 gives
	 * IssuerAndSerialNumber and code 2 gives RecipientKeyIdentifier. Any other code, including 1,
	 * throws IllegalArgumentException.
	 */
	private static CertificateIdentifier createRecipientIdentifier(
			X509Certificate recipientCertificate, int recipientIdentifierType)
			throws X509ExtensionException {
		CertificateIdentifier recipientIdentifier;
		if (recipientIdentifierType == KeyIdentifier.ISSUER_AND_SERIALNUMBER)
			recipientIdentifier = new IssuerAndSerialNumber(recipientCertificate);
		else if (recipientIdentifierType == KeyIdentifier.RECIPIENT_KEY_IDENTIFIER)
			recipientIdentifier = new RecipientKeyIdentifier(new SubjectKeyID(
					recipientCertificate));
		else
			throw new IllegalArgumentException(
					"Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
		return recipientIdentifier;
	}

	/**
	 * Initializes the originator of this KeyAgreeRecipientInfo with the specified
	 * data.
	 * 
	 * @param originator
	 *          the X.509 certificate of the originator of this
	 *          KeyAgreeRecipientInfo.
	 * @param originatorPrivateKey
	 *          the originator's private key.
	 * @param originatorIdentifierType
	 *          the type of the originator identifier to identify the originator's
	 *          certificate. This may be 0 for an
	 *          IssuerAndSerialNumber or 1 for a SubjectKeyIdentifier.
	 * @param keyEncryptionAlgorithm_
	 *          the AlgorithmID used for key agreement.
	 * @param keyWrapAlgorithm
	 *          the AlgorithmID used for key wrapping for ephemeral static
	 *          algorithms.
	 * @param keySize
	 *          the key size in bits; needed to determine the size of the UKM.
	 * @param ukm
	 *          the User Keying Material (UKM)
	 * @throws iaik.x509.X509ExtensionException if the public key must be encoded
	 *           into an IssuerAndSerialNumber/SubjectKeyIdentifier and an error
	 *           occurs during the encoding of the public key.
	 */
	private void initOriginator(X509Certificate originator,
			PrivateKey originatorPrivateKey, int originatorIdentifierType,
			AlgorithmID keyEncryptionAlgorithm_, AlgorithmID keyWrapAlgorithm,
			int keySize, byte[] ukm) throws X509ExtensionException {
		this.originatorPrivateKey = originatorPrivateKey;
		// The certificate's public key is kept so decryption can use it without an
		// OriginatorPublicKey field.
		this.originatorPublicKey = originator.getPublicKey();

		// Only codes 0 and 1 are valid here. OriginatorPublicKey is created only for ephemeral
		// keys in addRecipient.
		switch (originatorIdentifierType) {
		case KeyIdentifier.ISSUER_AND_SERIALNUMBER:
			this.originator = new IssuerAndSerialNumber(originator);
			break;
		case KeyIdentifier.SUBJECT_KEY_IDENTIFIER:
			this.originator = new SubjectKeyID(originator);
			break;
		default:
			throw new IllegalArgumentException(
					"Cannot create KeyAgreeRecipientInfo: illegal originator identifier type: "
							+ originatorIdentifierType);
		}

		this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
		this.keyWrapAlgorithm = keyWrapAlgorithm;
		this.keySize = keySize;
		this.ukm = ukm;
	}

	/**
	 * Set the originator key-pair.
	 * 
	 * @param originatorPublicKey
	 *          the originator's public key.
	 * @param originatorPrivateKey
	 *          the originator's private key.
	 */
	void setOriginatorKeys(PublicKey originatorPublicKey,
			PrivateKey originatorPrivateKey) {
		this.originatorPublicKey = originatorPublicKey;
		this.originatorPrivateKey = originatorPrivateKey;
	}

	/**
	 * Set the SecurityProvider that should be used for e.g. encrypting or
	 * digesting this RecipientInfo.
	 * 
	 * @param secProv
	 *          the SecurityProvider that should be used.
	 */
	public void setSecurityProvider(SecurityProvider secProv) {
		securityProvider_ = secProv;
	}

	/**
	 * decodes this KeyagreeRecipientInfo from the given DER encoded
	 * KeyagreeRecipientInfo.
	 * 
	 * @param derObject
	 *          the DER encoded KeyAgreeRecipientInfo as
	 *          ASN1Object.
	 * @exception CodingException
	 *              the data could not be successfully decoded.
	 */
	public void decode(ASN1Object derObject) throws CodingException {
		// Components are read by position: version, originator [0], optional UKM [1], algorithm,
		// recipient keys.
		version_ = ((BigInteger) derObject.getComponentAt(0).getValue())
				.intValue(); // version_: INTEGER(0-X)

		// originator [0] EXPLICIT OriginatorIDentifierOrKey
		originator = new OriginatorIdentifierOrKey((ASN1Object) ((ASN1Object) derObject
				.getComponentAt(1)).getValue(), securityProvider_).getKeyIdentifier();

		// The index depends on whether a UKM is present. With a UKM, the algorithm is component 3
		// and the keys are component 4. Without one, they are 2 and 3.
		int nextField = 2;

		// optional UKM [1] EXPLICIT UserKeyingMaterial OPTIONAL
		if (derObject.getComponentAt(nextField).isA(ASN.CON_SPEC)) {
			// cut off explicit tagging
			ukm = (byte[]) ((ASN1Object) derObject.getComponentAt(nextField++)
					.getValue()).getValue();
		}

		// UserKeyingMaterial ::= OCTET STRING

		// keyEncryptionAlgorithm_ (AlgorithmID containing OID)
		keyEncryptionAlgorithm_ = new AlgorithmID((ASN1Object) derObject
				.getComponentAt(nextField++));
		// the parameter of the key agreement algorithm may hold the key wrap
		// algorithm
		try {
			// A parameter that cannot be parsed as an AlgorithmID is ignored apart from a debug
			// message. keyWrapAlgorithm then stays null.
			ASN1Object params = keyEncryptionAlgorithm_.getParameter();
			if (params != null)
				keyWrapAlgorithm = new AlgorithmID(params);
		} catch (Exception ex) {
			if (debugEnabled)
				System.out
						.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
		}

		// recipientEncryptedKeys (sequence of RecipientEncryptedKey)
		ASN1Object recipientKeysSeq = derObject.getComponentAt(nextField);
		// Keys are appended in their encoded order. That order decides which key is tried first in
		// decryptKey with no identifier.
		for (int i = 0; i < recipientKeysSeq.countComponents(); i++)
			recipientEncryptedKeys.addElement(new RecipientEncryptedKey(recipientKeysSeq
					.getComponentAt(i)));
	}

	/**
	 * Creates a DER encoded KeyAgreeRecipientInfo out of this KeyAgreeRecipientInfo
	 * object.
	 * 
	 * @return this KeyAgreeRecipientInfo as ASN1Object compatible to the structure
	 *         "DER encoding of a KeyAgreeRecipientInfo".
	 * @exception CodingException
	 *              if an error occurs during encoding
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// These checks throw NullPointerException rather than CodingException, so callers catching
		// only CodingException will not catch them.
		if (this.originator == null)
			throw new NullPointerException(
					"originator field of this KeyAgreeRecipientInfo not set!");

		if (this.keyEncryptionAlgorithm_ == null)
			throw new NullPointerException(
					"keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");

		if (this.recipientEncryptedKeys.isEmpty())
			throw new NullPointerException("No recipientEncryptedKey included!");

		// Component order must match the order decode expects.
		SEQUENCE derInfo = new SEQUENCE();
		// add version
		derInfo.addComponent(new INTEGER(version_));

		// add originator with explicit [0] tagging
		CON_SPEC explicitOriginator = new CON_SPEC(0, new OriginatorIdentifierOrKey(
				originator).toASN1Object());
		derInfo.addComponent(explicitOriginator);

		// add ukm with explicit [1] tagging, if set
		if (ukm != null && ukm.length > 0) {
			CON_SPEC explicitUKM = new CON_SPEC(1, new OCTET_STRING(ukm));
			derInfo.addComponent(explicitUKM);
		}

		// add keyAlgId
		derInfo.addComponent(keyEncryptionAlgorithm_.toASN1Object());

		// add recipientEncryptedKeys (SEQUENCE OF RecipientEncryptedKey)
		derInfo.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));

		return derInfo;
	}

	/**
	 * Decrypts the content encryption-key.
	 * 
	 * @param privateKey
	 *          the private key of the recipient to decrypt.
	 * @return the content-encryption key as SecretKey.
	 * @throws CMSException
	 *           if the originator not set.
	 * @throws InvalidKeyException
	 *           if the privateKey cannot be used for decrypting the content
	 *           encryption key.
	 */
	public SecretKey decryptKey(Key privateKey) throws CMSException,
			InvalidKeyException {
		// With a null identifier, every recipient encrypted key is tried in turn.
		return decryptKey(privateKey, (KeyIdentifier) null, "RAW");
	}

	/**
	 * Decrypts the content encryption-key.
	 * 
	 * @param privateKey
	 *          the private key of the recipient to decrypt.
	 * @param recipientIdentifier
	 *          the identifier used to identify the recipient encrypted key
	 *          components
	 * @param algorithm
	 *          the algorithm for which the key may be used or "RAW" if the
	 *          decrypted symmetric key should be used as defined in the
	 *          KeyEncryptionAlgorithmIdentifier structure
	 * @return the content-encryption key as SecretKey.
	 * @throws CMSException
	 *           if the originator not set.
	 * @throws InvalidKeyException
	 *           if the privateKey cannot be used for decrypting the content
	 *           encryption key.
	 */
	public SecretKey decryptKey(Key privateKey, KeyIdentifier recipientIdentifier,
			String algorithm) throws CMSException, InvalidKeyException {

		// null passes this check and is handed on as a null PrivateKey.
		if (privateKey != null && !(privateKey instanceof PrivateKey))
			throw new InvalidKeyException(
					"Need a private key for decrypting the content encryption key!");

		SecretKey keyDecrypted;
		// Precedence: the stored originator public key first, then a key carried in the originator
		// field. An identifier-only originator without a stored key fails.
		if (originatorPublicKey != null)
			keyDecrypted = decryptKey((PrivateKey) privateKey, recipientIdentifier,
					originatorPublicKey, algorithm);
		else if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY)
			keyDecrypted = decryptKey((PrivateKey) privateKey, recipientIdentifier,
					((OriginatorPublicKey) this.originator).getPublicKey(), algorithm);
		else
			throw new CMSException(
					"Cannot decrypt content encryption key. Need originator public key!");
		return keyDecrypted;
	}
	
	
	/**
	 * Decrypts the content encryption-key.
	 * 
	 * @param privateKey
	 *          the private key of the recipient to decrypt.
	 * @param recipientIdentifier
	 *          the identifier used to identify the recipient encrypted key
	 *          components
	 * @param originatorPublicKey
	 *            the public key of the originator 
	 * @param algorithm
	 *          the algorithm for which the key may be used or "RAW" if the
	 *          decrypted symmetric key should be used as defined in the
	 *          KeyEncryptionAlgorithmIdentifier structure
	 * @return the content-encryption key as SecretKey.
	 * @throws CMSException
	 *           if the originator not set.
	 * @throws InvalidKeyException
	 *           if the privateKey cannot be used for decrypting the content
	 *           encryption key.
	 */
	public SecretKey decryptKey(PrivateKey privateKey, KeyIdentifier recipientIdentifier, 
			PublicKey originatorPublicKey, String algorithm) throws CMSException, InvalidKeyException {
		
		Enumeration recipientKeys = null;
		if (this.recipientEncryptedKeys.isEmpty())
			throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");
		if (originatorPublicKey == null)
			throw new CMSException(
						"Cannot decrypt content encryption key. Need originator public key!");

		// Both checks run before iteration, so the empty case never reaches the loops.
		recipientKeys = this.recipientEncryptedKeys.elements();
		
		if (recipientIdentifier != null) {
			// find encrypted key for given recipient
			RecipientEncryptedKey recipientEncKey = null;
			boolean found = false;
			while (recipientKeys.hasMoreElements()) {
				recipientEncKey = (RecipientEncryptedKey) recipientKeys.nextElement();
				// The cast to CertificateIdentifier throws ClassCastException for identifiers of
				// other kinds.
				if (recipientEncKey.matchesIdentifier((CertificateIdentifier) recipientIdentifier)) {
					found = true;
					break;
				}
			}

			if (found)
				// get and decrypt the content-encryption key
				return recipientEncKey.unwrapContentKey(keyEncryptionAlgorithm_,
						keyWrapAlgorithm, privateKey, originatorPublicKey, ukm, algorithm,
						securityProvider_);
			else
				throw new CMSException("No encrypted key found for this recipientIdentifier");
			
		} else { // private key for no specific recipient
			/*
			 * Try each of the recipient encrypted keys till decryption with provided
			 * private key is possible.
			 */
			Exception lastException = null;
			// The first key that unwraps without an exception is returned. A wrong key that
			// unwraps without error would be returned as well.
			while (recipientKeys.hasMoreElements()) {
				try {
					// get and decrypt the content-encryption key
					return ((RecipientEncryptedKey) recipientKeys.nextElement()).unwrapContentKey(
							keyEncryptionAlgorithm_, keyWrapAlgorithm, privateKey,
							originatorPublicKey, ukm, algorithm, securityProvider_);
				} catch (Exception ex) {
					// Only the last failure is kept; earlier causes are discarded.
					lastException = ex;
					if (debugEnabled) {
						System.out.println("Error decrypting key: " + ex.getMessage());
						System.out.println("Try the next recipient encrypted key...");
					}
				}
			} // while more elements

			// lastException is null only if there were no keys, and that case was already rejected
			// above.
			if (lastException != null) {
				if (lastException instanceof InvalidKeyException)
					throw (InvalidKeyException) lastException;
				else if (lastException instanceof CMSException)
					throw (CMSException) lastException;
				else
					throw new InvalidKeyException(lastException.toString());
					
			} else
				throw new InvalidKeyException("Cannot decrypt any of the encrypted "
				+ "content encryption keys of this KeyAgreeRecipientInfo with the given private key!");
		} // recipientIdentifier null
}	
	/**
	 * Decrypts the content encryption-key.
	 * 
	 * @param privateKey
	 *          the private key of the recipient to decrypt.
	 * @param recipientCertificate
	 *          the certificate of the recipient.
	 * @param algorithm
	 *          the algorithm for which the key may be used or "RAW" if the
	 *          decrypted symmetric key should be used as defined in the
	 *          KeyEncryptionAlgorithmIdentifier structure
	 * @return the content-encryption key as SecretKey.
	 * @throws CMSException
	 *           if the originator not set.
	 * @throws InvalidKeyException
	 *           if the privateKey cannot be used for decrypting the content
	 *           encryption key.
	 */
	public SecretKey decryptKey(PrivateKey privateKey,
			X509Certificate recipientCertificate, String algorithm)
			throws CMSException, InvalidKeyException {

		SecretKey keyDecrypted;
		if (originatorPublicKey != null)
			keyDecrypted = decryptKey(privateKey, recipientCertificate,
				originatorPublicKey, algorithm);
		else if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY)
			keyDecrypted = decryptKey(privateKey, recipientCertificate,
					((OriginatorPublicKey) this.originator).getPublicKey(), algorithm);
		else
			throw new CMSException(
					"Cannot decrypt content encryption key. Need originator public key!");
		return keyDecrypted;
	}
	
	/**
	 * Decrypts the content encryption-key.
	 * 
	 * @param privateKey
	 *          the private key of the recipient to decrypt.
	 * @param recipientCertificate
	 *          the certificate of the recipient.
	 * @param originatorPublicKey
	 *          the public key of the originator      
	 * @param algorithm
	 *          the algorithm for which the key may be used or "RAW" if the
	 *          decrypted symmetric key should be used as defined in the
	 *          KeyEncryptionAlgorithmIdentifier structure
	 * @return the content-encryption key as SecretKey.
	 * @throws CMSException
	 *           if no recipient encrypted key is included for the given certificate.
	 * @throws InvalidKeyException
	 *           if the privateKey cannot be used for decrypting the content
	 *           encryption key.
	 */	
	public SecretKey decryptKey(PrivateKey privateKey,
			X509Certificate recipientCertificate, PublicKey originatorPublicKey,
			String algorithm) throws CMSException, InvalidKeyException {
		// Declaring this outside the loop caches the identifier built from the certificate. It is
		// rebuilt only when the next entry's type differs. For example, entries typed 0,0,2 build
		// an identifier twice.
		KeyIdentifier recipientIdentifier = null;
		Enumeration recipientKeys = null;

		recipientKeys = this.recipientEncryptedKeys.elements();
		// find encrypted key for given recipient
		RecipientEncryptedKey recipientEncKey = null;
		boolean found = false;
		// If no entry matches, recipientEncKey ends as the last element, so found alone decides
		// the result.
		while (recipientKeys.hasMoreElements()) {
			try {
				recipientEncKey = (RecipientEncryptedKey) recipientKeys.nextElement();
				KeyIdentifier nextRecipientID = recipientEncKey.getRid();
				if (recipientIdentifier == null
						|| recipientIdentifier.getKeyIdType() != nextRecipientID.getKeyIdType())
					recipientIdentifier = createRecipientIdentifier(recipientCertificate,
							nextRecipientID.getKeyIdType());
				if (recipientIdentifier.equals(nextRecipientID)) {
					found = true;
					break;
				}
			} catch (X509ExtensionException ex) { // continue with next one
			}
		}
		if (found)
			// get and decrypt the content-encryption key
			return recipientEncKey.unwrapContentKey(keyEncryptionAlgorithm_,
					keyWrapAlgorithm, privateKey, originatorPublicKey, ukm, algorithm,
					securityProvider_);
		else
			throw new CMSException("No recipient encrypted key included for this recipient!");
	}

	/**
	 * Encrypts the parameter key for all recipients of this KeyAgreeRecipientInfo.
	 * If no UKM is set and the UKM has not been marked as absent, a random UKM is
	 * generated first.
	 * 
	 * @param secretKey
	 *          the content-encryption key as SecretKey to encrypt for the
	 *          KeyAgreeRecipientInfo.
	 */
	public void encryptKey(SecretKey secretKey) throws CMSException {

		if (keyEncryptionAlgorithm_ == null)
			throw new NullPointerException(
					"Unable to encrypt symmetric key. Key-encryption algorithm is not set!");

		if (originator == null)
			throw new NullPointerException(
					"Unable to encrypt symmetric key. Originator not set!");

		if (recipientEncryptedKeys.isEmpty())
			throw new NullPointerException(
					"Unable to encrypt symmetric key. No recipient information added!");

		if (secretKey == null)
			throw new NullPointerException("Cannot encrypt a null key!");
		
		// A UKM is generated only when none is set and none was explicitly declined. It is kept,
		// so later calls reuse it.
		if (ukm == null && !ukmAbsent) {
			// generate new UKM
			int ukmSize = 64; /* default UKM size */ 
			// For these two algorithms the UKM is always 64 bytes, whatever the key size.
			if (keyEncryptionAlgorithm_.equals(AlgorithmID.esdhKeyAgreement) || 
			    keyEncryptionAlgorithm_.equals(AlgorithmID.ssdhKeyAgreement)) {
				// use default UKM size
			} else {
				// The size is keySize/8 bytes only above 512 bits. For example, 1024 gives 128
				// bytes, while 512 or -1 keep 64.
				if (keySize > 512)
					ukmSize = keySize / 8;
			}
			SecurityProvider secProv = getSecurityProvider();
			if (secProv == null)
				secProv = SecurityProvider.getSecurityProvider();
			
			SecureRandom rand = secProv.getSecureRandom();			
			ukm = new byte[ukmSize];
			rand.nextBytes(ukm);
		}
			
		// encrypt the secretKey for all recipients in recipientEncryptedKeys
		Enumeration recipientKeys = this.recipientEncryptedKeys.elements();
		// All recipients are wrapped with the same UKM and originator private key. A failure
		// partway leaves the earlier entries already wrapped.
		while (recipientKeys.hasMoreElements()) {
			((RecipientEncryptedKey) recipientKeys.nextElement()).wrapContentKey(
					secretKey, this.keyEncryptionAlgorithm_, this.originatorPrivateKey,
					keyWrapAlgorithm, keySize, ukm, securityProvider_);
		}
	}

	/**
	 * Retrieves the recipient identifiers, i.e. the ones contained in the
	 * RecipientEncryptedKey structures.
	 * 
	 * @return an array of {@link CertificateIdentifier}; the array is of length 0
	 *         if empty.
	 */
	public KeyIdentifier[] getRecipientIdentifiers() {
		int numRecips = countRecipientEncryptedKeys();
		// A CertificateIdentifier array is returned typed as KeyIdentifier[]. Storing other
		// KeyIdentifier kinds in it throws ArrayStoreException.
		CertificateIdentifier[] recipientIDs = new CertificateIdentifier[numRecips];
		for (int i = 0; i < numRecips; i++) {
			RecipientEncryptedKey recipientEncKey = (RecipientEncryptedKey) this.recipientEncryptedKeys
					.elementAt(i);
			recipientIDs[i] = recipientEncKey.getRid();
		}
		return recipientIDs;
	}

	/**
	 * Returns the number of recipient encrypted keys.
	 * 
	 * @return the number of recipient encrypted keys.
	 */
	public int countRecipientEncryptedKeys() {
		return this.recipientEncryptedKeys.size();
	}

	/**
	 * Determines whether this KeyAgreeRecipientInfo is for the given recipient
	 * identifier.
	 * 
	 * @param recipientIdentifier
	 *          the identifier of the recipient.
	 * @return true, if this KeyAgreeRecipientInfo is for the given recipient
	 *         identifier; false, otherwise.
	 */
	public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
		Enumeration recipientKeys = this.recipientEncryptedKeys.elements();
		while (recipientKeys.hasMoreElements()) {
			CertificateIdentifier nextRecipientIdentifier = ((RecipientEncryptedKey) recipientKeys
					.nextElement()).getRid();
			// Matching uses equals of the given identifier, so the types must agree as well as the
			// values.
			if (recipientIdentifier.equals(nextRecipientIdentifier))
				return true;
		}
		return false;
	}

	/**
	 * Determines whether this KeyAgreeRecipientInfo is for the given recipient's
	 * X.509 certificate.
	 * 
	 * @param recipientCert
	 *          the recipient's X.509 certificate.
	 * @return the CertificateIdentifier used as recipient identifier in this
	 *         KeyAgreeRecipientInfo to identify the given recipient certificate;
	 *         null, if the given certificate is not contained in the recipient
	 *         encrypted keys.
	 */
	public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
		// This uses the same per-type caching as the certificate-based decryptKey. The returned
		// identifier is the one built from the certificate.
		Enumeration recipientKeys = this.recipientEncryptedKeys.elements();
		RecipientEncryptedKey nextEncryptedKey = null;
		KeyIdentifier recipientIdentifier = null;
		while (recipientKeys.hasMoreElements()) {
			try {
				nextEncryptedKey = (RecipientEncryptedKey) recipientKeys.nextElement();
				CertificateIdentifier nextRecipientID = nextEncryptedKey.getRid();
				if (recipientIdentifier == null
						|| recipientIdentifier.getKeyIdType() != nextRecipientID.getKeyIdType())
					recipientIdentifier = createRecipientIdentifier(recipientCert,
							nextRecipientID.getKeyIdType());
				if (recipientIdentifier.equals(nextRecipientID))
					return (CertificateIdentifier) recipientIdentifier;
			} catch (X509ExtensionException ex) { // continue with next key
			}
		}
		return null;
	}

	/**
	 * Retrieve the encrypted key from the recipientEncryptedKey structure for which
	 * the recipient identifier matches. If no recipient identifier is given, the
	 * encrypted key of the first recipientEncryptedKey is returned.
	 * 
	 * @param recipientIdentifier
	 *          the identifier used to identify the recipient encryptedKey
	 *          components
	 * @return the encryptedKey as byte-array; null, if there are no recipient
	 *         encrypted keys or none matches the given recipient identifier.
	 * @throws CMSException
	 *           if an error occurs when getting the encrypted key.
	 */
	public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier)
			throws CMSException {
		byte[] encryptedKeyCopy = null;
		// null is returned both when there are no keys and when no identifier matches.
		if (recipientEncryptedKeys.size() > 0) {
			if (recipientIdentifier != null) {
				CertificateIdentifier nextRecipientIdentifier = null;
				Enumeration e = recipientEncryptedKeys.elements();
				// find encrypted key for given recipient
				while (e.hasMoreElements()) {
					RecipientEncryptedKey nextRecipientEncryptedKey = (RecipientEncryptedKey) e
							.nextElement();
					nextRecipientIdentifier = nextRecipientEncryptedKey.getRid();

					if (recipientIdentifier.equals(nextRecipientIdentifier)) {
						encryptedKeyCopy = nextRecipientEncryptedKey.getEncryptedKey();
						break;
					}
				}
			} else // return the first one
				encryptedKeyCopy = ((RecipientEncryptedKey) recipientEncryptedKeys
						.firstElement()).getEncryptedKey();
		}
		return encryptedKeyCopy;
	}

	/**
	 * Returns the keyWrapAlgorithm used for the encryption of the recipient
	 * encrypted keys.
	 * 
	 * @return the keyWrapAlgorithm used for the encryption of the recipient
	 *         encrypted keys.
	 */
	public AlgorithmID getKeyWrapAlgorithm() {
		return keyWrapAlgorithm;
	}

	/**
	 * Returns a string representation of this KeyAgreeRecipientInfo.
	 * 
	 * @return a string representation of this KeyAgreeRecipientInfo.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("version: " + this.version_ + "\n");
		sb.append("originator: " + this.originator + "\n");

		if (ukm != null)
			sb.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
		sb.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_ + "\n");
		sb.append("recipientEncryptedKeys: {\n");
		Enumeration e = this.recipientEncryptedKeys.elements();
		while (e.hasMoreElements())
			sb.append(e.nextElement() + "\n");
		sb.append("}\n");
		return sb.toString();
	}
	
	
}
