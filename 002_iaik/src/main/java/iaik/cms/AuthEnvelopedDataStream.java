package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Class representing a CMS AuthEnvelopedData structure. An
 * AuthEnvelopedData object is used to represent encrypted content, plus
 * integrity protection of the CEK for a set of recipients AND the content itself.
 * AuthEnvelopedData can hold unauthenticated attributes.
 * AuthEnvelopedDataStream delivers the content as a stream on decoding an
 * AuthEnvelopedData-ASN.1-object.
 * <DL class="code"> <DT>
 * <PRE>
 * <DD>AuthEnvelopedData ::= SEQUENCE {
 *        version CMSVersion,
 *        originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *        recipientInfos RecipientInfos,
 *        encryptedContentInfo EncryptedContentInfo,
 *        authAttrs [1] IMPLICIT AuthEnvelopedAttributes OPTIONAL,
 *        mac MessageAuthenticationCode,
 *        unauthAttrs [2] IMPLICIT UnauthEnvelopedAttributes OPTIONAL
 *  }
 * </PRE>
 * 
 * @see iaik.cms.EncryptedContentInfoStream
 * @see OriginatorInfo
 * @see KeyTransRecipientInfo
 */
public class AuthEnvelopedDataStream implements EncodeListener, ContentStream, EOFListener {

  /**
   * Enable/disable debug mode.
   */
  private static boolean debugMode_ = false;

  static {
    debugMode_ = DebugCMS.getDebugMode() && debugMode_;
  }

  /**
   * Constant representing implicitly tagged encrypted content.
   */
  public static final int IMPLICIT = 1;

  /**
   * Constant representing explicitly tagged encrypted content.
   */
  public static final int EXPLICIT = 2;

  /**
   * The version.
   */
  int version_ = 0;

  /**
   * The originator info.
   */
  OriginatorInfo originatorInfo_;

  /**
   * The Vector with the RecipientInfos.
   */
  Vector recipientInfos_ = new Vector();

  /**
   * The EncryptedContentInfo of this AuthEnvelopedData.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The cipher algorithm.
   */
  AlgorithmID contentEncryptionAlgorithm_;

  int keyLength_;

  /**
   * The block size used for encoding the encrypted content.
   */
  int blockSize_ = 2048;

  /**
   * The authenticated attributes.
   */
  CMSAttributes authenticatedAttributes_;
  
  /**
   * The Mac.
   */
  byte[] mac_;

  /**
   * The unauthenticated attributes.
   */
  CMSAttributes unauthenticatedAttributes_;

  SecurityProvider securityProvider_;

  DerInputStream derStream_;

  long inputLength_ = -1;
  
  AlgorithmParameterSpec aeadParamSpec_;

  /**
   * Protected empty constructor.
   */
  protected AuthEnvelopedDataStream() {
  }

  /**
   * Constructor for creating a AuthEnvelopedDataStream object from an
   * InputStream. The client must add at least one recipient and can then create
   * a AuthEnvelopedDataStream object.
   * 
   * @param data
   *          the input stream with the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the algorithm used for encryption of the data.
   */
  public AuthEnvelopedDataStream(InputStream data, AlgorithmID contentEncryptionAlgorithm) {
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, -1 , null);
  }

  /**
   * Constructor for creating a AuthEnvelopedDataStream object from an
   * InputStream. The client must add at least one recipient and can then
   * create a AuthEnvelopedDataStream object.
   * 
   * @param contentType type of the encrypted data
   * @param data the input stream with the data to encrypt.
   * @param contentEncryptionAlgorithm the algorithm used for encryption of the data.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream data,
      AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, data, contentEncryptionAlgorithm, -1, null);
  }

  /**
   * Constructor for creating a AuthEnvelopedDataStream object from an
   * InputStream. The client must add at least one recipient and can then
   * create a AuthEnvelopedDataStream object.
   * 
   * @param data the input stream with the data to encrypt.
   * @param contentEncryptionAlgorithm the algorithm used for encryption of the data.
   * @param keyLength the length of the key.
   */
  public AuthEnvelopedDataStream(InputStream data, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) {
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Constructor for creating a AuthEnvelopedDataStream object from an
   * InputStream. The client must add at least one recipient and can then create
   * a AuthEnvelopedDataStream object.
   * 
   * @param contentType
   *          the type of the (plain) content.
   * @param data
   *          the input stream with the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the algorithm used for encryption of the data.
   * @param keyLength
   *          the length of the key.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream data,
      AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this(contentType, data, contentEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Constructor for creating a AuthEnvelopedDataStream object from an
   * InputStream. The client must add at least one recipient and can then create
   * a AuthEnvelopedDataStream object.
   * 
   * @param contentType the type of the (plain) content.
   * @param data the input stream with the data to encrypt.
   * @param contentEncryptionAlgorithm the algorithm used for encryption of the data.
   * @param keyLength the length of the key.
   * @param securityProvider the security provider to use.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream data,
      AlgorithmID contentEncryptionAlgorithm, int keyLength, SecurityProvider securityProvider) {
    this();
    securityProvider_ = securityProvider;
    keyLength_ = keyLength;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
    this.encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, data);
    this.encryptedContentInfo_.setSecurityProvider(securityProvider_);
    this.encryptedContentInfo_.setAuthEnveloped(true);
  }

  /**
   * Constructor for later use (used by AuthEnvelopedData).
   * 
   * @param recipientInfos the RecipientInfos.
   * @param encryptedContentInfo the already encrypted EncryptedContentInfo.
   */
  public AuthEnvelopedDataStream(RecipientInfo[] recipientInfos,
      EncryptedContentInfoStream encryptedContentInfo) {
    this();
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
    encryptedContentInfo_.setAuthEnveloped(true);
    this.contentEncryptionAlgorithm_ = this.encryptedContentInfo_
        .getContentEncryptionAlgorithm();
  }

  /**
   * Constructs an AuthEnvelopedDataStream object from an InputStream. Used for
   * decoding an existing AuthEnvelopedData object. To decrypt the encrypted content
   * the cryptographic token used for decryption has to be specified using
   * setupCipher() for the corresponding recipient key.
   * 
   * @param input the data stream.
   * @exception CMSParsingException if the data could not be parsed.
   * @exception IOException if input could not be read.
   */
  public AuthEnvelopedDataStream(InputStream input) throws CMSParsingException, IOException {
    this(input, (SecurityProvider)null);
  }

  /**
   * Constructs an AuthEnvelopedDataStream object from an InputStream. Used for
   * decoding an existing AuthEnvelopedData object. To decrypt the encrypted content
   * the cryptographic token used for decryption has to be specified using
   * setupCipher() for the corresponding recipient key.
   * 
   * @param input the data stream.
   * @param securityProvider the security provider to use for decoding.
   * @exception CMSParsingException if the data could not be parsed.
   * @exception IOException if input could not be read.
   */
  public AuthEnvelopedDataStream(InputStream input, SecurityProvider securityProvider) 
      throws CMSParsingException, IOException {
    this();
    securityProvider_ = securityProvider;
    decode(input);
  }

  /**
   * Constructs an AuthEnvelopedDataStream object from the given InputStream.
   * Used for decoding parts of the AuthEnvelopedData structure. To decrypt the
   * encrypted content, call setupCipher() (see AuthEnvelopedData).
   * 
   * @param input the data stream.
   * @param authenticatedAttributesEncoded the encoded authenticated attributes.
   * @param inputLength the length of the data to be authenticated.
   * @exception CMSParsingException if the data could not be parsed.
   * @exception IOException if data could not be read.
   */
  public AuthEnvelopedDataStream(InputStream input, byte[] authenticatedAttributesEncoded, long inputLength) throws CMSParsingException, IOException {
    this(input, authenticatedAttributesEncoded, inputLength, null);
  }

  /**
   * Constructs an AuthEnvelopedDataStream object from the given InputStream.
   * Used for decoding parts of the AuthEnvelopedData structure. To decrypt the
   * encrypted content, call setupCipher() (see AuthEnvelopedData).
   * 
   * @param input the data stream.
   * @param authenticatedAttributesEncoded the encoded authenticated attributes.
   * @param inputLength the length of the data to be authenticated.
   * @param securityProvider the security provider to use for decoding.
   * @exception CMSParsingException if the data could not be parsed.
   * @exception IOException if data could not be read.
   */
  public AuthEnvelopedDataStream(InputStream input, byte[] authenticatedAttributesEncoded, long inputLength, SecurityProvider securityProvider) 
      throws CMSParsingException, IOException {
    this();
    securityProvider_ = securityProvider;
    if (authenticatedAttributesEncoded != null) {
      try {
        authenticatedAttributes_ = new CMSAttributes(authenticatedAttributesEncoded);
      } catch (CodingException ex) {
        throw new CMSParsingException("Cannot parse attributes: "+ex.toString());
      }
    }
    inputLength_ = inputLength;
    decode(input, true);
  }

  /**
   * Changes the used security provider.
   * @param securityProvider the new security provider to be used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
    
    if (recipientInfos_!= null) {
      Object[] infos = Util.toArray(recipientInfos_);
      for(int i=0; i<infos.length; i++) {
        RecipientInfo recInfo = (RecipientInfo)infos[i];
        if (recInfo.getSecurityProvider() == null) {
          ((RecipientInfo)infos[i]).setSecurityProvider(securityProvider_);
        }
      }
    }
    if (encryptedContentInfo_ != null && encryptedContentInfo_.getSecurityProvider() == null) {
      encryptedContentInfo_.setSecurityProvider(securityProvider);
    }
    
  }
  
  /**
   * Get the currently used security provider.
   * @return the currently used security provider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Sets if implicit or explicit content encoding should be used.
   * 
   * @param mode one of the constants IMPLICIT or EXPLICIT.
   */
  public void setMode(int mode) {
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    this.encryptedContentInfo_.setMode(mode);
  }
  
  /**
   * Gets the encoding mode of the encrypted content.
   * 
   * @return the encoding mode.
   */
  public int getMode() {
    return this.encryptedContentInfo_.getMode();
  }


  /**
   * Decode a AuthEnvelopedData object from the given DerInputStream (not as lazy decoding).
   * If no security provider has been set before, the default security provider is going to be used.
   * @param input the  input stream.
   * @exception IOException if input could not be read.
   * @exception CMSParsingException if the data could not be parsed.
   */
  public void decode(InputStream input) throws IOException, CMSParsingException {
    decode(input, false);
  }

  /**
   * Decode a AuthEnvelopedData object from the given DerInputStream.
   * If no security provider has been set before, the default security provider is going to be used.
   * @param input the  input stream.
   * @param lazy if lazy parsing should be tried.
   * @exception IOException if input could not be read.
   * @exception CMSParsingException if the data could not be parsed.
   */
  public void decode(InputStream input, boolean lazy) throws IOException, CMSParsingException {
    if (!(input instanceof DerInputStream)) {
      input = new DerInputStream(input);
    }
    
    // The outer ContentInfo wrapper is optional: if the first element is an OBJECT IDENTIFIER, it
    // must name AuthEnvelopedData and the body sits inside the explicit [0] tag; otherwise the
    // stream is already positioned on the AuthEnvelopedData SEQUENCE itself.
    DerInputStream inStream = ((DerInputStream)input).readSequence();
    // 6: OBJECT IDENTIFIER (content type present)
    if (inStream.nextTag() == 6) {
      if (!inStream.readObjectID().equals(ObjectID.cms_authEnvelopedData)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }
      // derStream_ is kept as a field because the trailing fields (authAttrs, mac, unauthAttrs)
      // are read later in notifyEOF, after the encrypted content has been consumed.
      derStream_ = inStream.readContextSpecific().readSequence();
    } else {
      derStream_ = inStream; 
    }
    version_ = derStream_.readInteger().intValue();

    // Only the optional originatorInfo can appear as a context-specific element before
    // recipientInfos, so any other tag number at this point is rejected.
    if (derStream_.nextIsContextSpecific()) {
      // 16: SEQUENCE
      int tagNo = derStream_.readContextSpecific(16);
      if (tagNo != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: "+tagNo);
      }
      originatorInfo_ = new OriginatorInfo(derStream_);
    }

    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(derStream_, securityProvider_);
    recipientInfos_ = Util.getVector(recipientInfos);
    // For key agreement recipients whose originator is given by certificate reference, the
    // originator public key is resolved from the certificates in originatorInfo. An originator of
    // key id type 4 is skipped and not looked up here. Lookup failures are swallowed so that
    // decoding still succeeds.
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for(int i=0; i<recipientInfos.length; i++) {
        // 1: KeyAgreeRecipientInfo
        if (recipientInfos[i].getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo kainfo = (KeyAgreeRecipientInfo)recipientInfos[i];
          KeyIdentifier originator = kainfo.getOriginator();
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate originatorCert = originatorInfo_.getCertificate((CertificateIdentifier)originator);
              if (originatorCert != null) {
                PublicKey origPubKey = originatorCert.getPublicKey();
                kainfo.setOriginatorKeys(origPubKey, null);
              }
            } catch (Exception ex) {}
          }
          
        }
      }
    }
    
    // This must be the last parse step, because the content may be delivered as a stream and the
    // remaining fields can only be read after it.
    parseEncryptedContentInfo(derStream_, lazy);
  }

  /**
   * Parse the EncryptedContentInfo of the given decoded AuthEnvelopedData object.
   * If no security provider has been set before, the default security provider is going to be used.
   * Used internally.
   * @param der the DerInputStream to decode from.
   * @param lazy if lazy decoding of the content should be used.
   * @exception IOException if der could not be read.
   * @exception CMSParsingException if the data could not be parsed.
   */
  void parseEncryptedContentInfo(DerInputStream der, boolean lazy) throws IOException, CMSParsingException {
    DerInputStream encContentInfo = der.readSequence();
    ObjectID contentType = encContentInfo.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(encContentInfo);

    // decide whether the content is parsed completely or delivered as a stream
    boolean authAlgo = IaikProvider.isCcmAlgorithm(contentEncryptionAlgorithm_);
    if (lazy) {
      if (authAlgo && inputLength_ < 0) {
        lazy = false;
      }
    } else {
      // A non-lazy request is turned into lazy streaming only when the algorithm is none of the
      // authenticated kinds (input-length, AEAD, authEnc or combined); authenticated content stays
      // fully decoded.
      if (!authAlgo && !IaikProvider.isGcmAlgorithm(contentEncryptionAlgorithm_)
            && !IaikProvider.isEcKeyAlgorithm(contentEncryptionAlgorithm_)
            && !IaikProvider.isChaCha20Poly1305Algorithm(contentEncryptionAlgorithm_)) {
        lazy = true;
      }
    }
    
    // In the non-lazy path the whole content is read now, so the trailing fields can be parsed at
    // once via notifyEOF.
    if (!lazy) {
      encryptedContentInfo_ = new EncryptedContentInfo(contentType, contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      encryptedContentInfo_.setAuthEnveloped(true);
      encryptedContentInfo_.decodeContent(encContentInfo);
      // we are done
      notifyEOF();
    } else {

      encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      encryptedContentInfo_.setAuthEnveloped(true);
      encryptedContentInfo_.decodeContent(encContentInfo);
      
      // Wrapping the content stream makes this object the EOF listener, so attributes and MAC are
      // parsed exactly when the reader reaches the end of the content. With no content stream
      // there is nothing to wait for.
      if (encryptedContentInfo_.contentStream != null) {  
        encryptedContentInfo_.contentStream = new NotifyEOFInputStream(encryptedContentInfo_.contentStream);
        ((NotifyEOFInputStream)encryptedContentInfo_.contentStream).addEOFListener(this); 
      } else {
        notifyEOF();
      }
    }
  }

  /**
   * Get the content type of this AuthEnvelopedData object. Always
   * id-ct-authEnvelopedData.
   * 
   * @return the content type (iaik.asn1.ObjectID).
   */
  public ObjectID getContentType() {
    return ObjectID.cms_authEnvelopedData;
  }

  /**
   * Sets the OriginatorInfo.
   * 
   * @param info the OriginatorInfo.
   */
  public void setOriginatorInfo(OriginatorInfo info) {
    this.originatorInfo_ = info;
  }

  /**
   * Replaces all previously added RecipientInfos with the given RecipientInfos.
   * 
   * @param recipientInfos an array of RecipientInfos.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    recipientInfos_.removeAllElements();
    for (int i=0; i<recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Add a RecipientInfo to this AuthEnvelopedDataStream object.
   * 
   * @param recipientInfo the RecipientInfo to be added.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider_);
    }
    recipientInfos_.addElement(recipientInfo);
  }

  /**
   * Set the authenticated attributes to then be put into the AuthEnvelopedData.
   * Set to null to remove attributes. It is the responsibility of the client to
   * include all necessary attributes.
   * 
   * @param attributes the authenticated attributes to set.
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes_ = (attributes == null) ? null
        : new CMSAttributes(attributes);
  }

  /**
   * Set the unauthenticated attributes to then be put into the
   * AuthEnvelopedData. Set to null to remove attributes. It is the
   * responsibility of the client to include all necessary attributes.
   * 
   * @param attributes the unauthenticated attributes to set.
   */
  public void setUnauthenticatedAttributes(Attribute[] attributes) {
    unauthenticatedAttributes_ = (attributes == null) ? null
        : new CMSAttributes(attributes);
  }

  /**
   * Sets the block size used when encoding the encrypted content.
   * Per default, blockSize = 2048.
   * 
   * @param blockSize the new block size
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Get the currently used block size.
   * 
   * @return the block size.
   */
  public int getBlockSize() {
    return this.blockSize_;
  }

  /**
   * Setup the cipher used for decryption. This is only needed for decryption. A
   * RecipientInfo, previously decoded from a AuthEnvelopedData Object, is used
   * to get the decryption key for the encrypted content. The cryptographic
   * token used to unwrap/decrypt the key contained in the selected
   * RecipientInfo is specified by the given Key object. This method is only
   * useful for decryption. It does not have to be called before
   * encoding/encrypting.
   * 
   * @param recipientKey the key used to unwrap/decrypt the encryption key.
   * @param recipientIndex the index of the RecipientInfo used for decryption
   *          among all RecipientInfos objects stored in this AuthEnvelopedData
   *          object. Index values are 0...(number of RecipientInfos - 1)
   * @return the decrypted key used for bulk encryption of the content.
   * @exception NoSuchAlgorithmException if the algorithm to decrypt the
   *              content cannot be performed.
   * @exception InvalidKeyException if an illegal or unsupported key
   *              representation was used to initialized the cipher or the
   *              generated key size is not supported.
   * @exception CMSException if deciphering the CMS object is not possible or
   *              some other error occurred specific to CMS.
   */
  public SecretKey setupCipher(Key recipientKey, int recipientIndex)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    if ((recipientIndex < 0) || (recipientIndex >= recipientInfos_.size())) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    } else {
      // select the RecipientInfo
      RecipientInfo recipInfo = (RecipientInfo) recipientInfos_
          .elementAt(recipientIndex);
      // now decrypt the encryption key
      SecretKey cek;
      cek = recipInfo.decryptKey(recipientKey, null, encryptedContentInfo_
          .getContentEncryptionAlgorithm().getRawImplementationName());
      setupCipher(cek);
      return cek;
    }
  }

  /**
   * Setup the cipher used for decryption. This is only needed for decryption.
   * The given recipient identifier specifies the recipient to be
   * used for decryption. The key to be used for decryption is given by the
   * cryptographic token by the given Key object. This method is only useful
   * for decryption. It does not have to be called before encoding/encrypting.
   * 
   * @param decryptionKey the key used to unwrap/decrypt the encryption key.
   * @param recipientIdentifier the recipient's identifier.
   * @return the decrypted key used for bulk encryption of the content.
   * @exception NoSuchAlgorithmException if the algorithm to decrypt the
   *              content cannot be performed.
   * @exception InvalidKeyException if an illegal or unsupported key
   *              representation was used to initialized the cipher or the
   *              generated key size is not supported.
   * @exception CMSException if deciphering the CMS object is not possible or
   *              some other error occurred specific to CMS.
   */
  public SecretKey setupCipher(Key decryptionKey, KeyIdentifier recipientIdentifier)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // select the corresponding RecipientInfo
    RecipientInfo recipInfo = getRecipientInfo(recipientIdentifier);
    if (recipInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    // now decrypt the encryption key
    SecretKey cek = recipInfo.decryptKey(decryptionKey, recipientIdentifier,
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  /**
   * Setup the cipher used for decryption. This is only needed for decryption.
   * The given decryptionCertificate specifies the recipient to be used for
   * decryption and must be included in this AuthEnvelopedData object.
   * 
   * @param decryptionKey the key used to unwrap/decrypt the encryption key.
   * @param decryptionCertificate the recipient's certificate representing the
   *          recipient's identifier.
   * @return the decrypted key used for bulk encryption of the content.
   * @exception NoSuchAlgorithmException if the algorithm to decrypt the
   *              content cannot be performed.
   * @exception InvalidKeyException if an illegal or unsupported key
   *              representation was used to initialized the cipher or the
   *              generated key size is not supported.
   * @exception CMSException if deciphering the CMS object is not possible or
   *              some other error occurred specific to CMS.
   */
  public SecretKey setupCipher(Key decryptionKey,
      X509Certificate decryptionCertificate) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {
    CertificateIdentifier recipientIdentifier = null;
    RecipientInfo recipInfo = null;
    // check all included RecipientInfos
    Enumeration recips = recipientInfos_.elements();

    while (recips.hasMoreElements()) { // check all RecipientInfos included
      recipInfo = (RecipientInfo) recips.nextElement();
      recipientIdentifier = recipInfo.isRecipientInfoFor(decryptionCertificate);
      if (recipientIdentifier != null) { // found corresponding RecipientInfo
        break;
      }
    }

    if (recipientIdentifier == null) { // recipient not found
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    // now decrypt the encryption key
    SecretKey cek = recipInfo.decryptKey(decryptionKey, recipientIdentifier,
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  /**
   * Setup the cipher used for decryption of the included encrypted data using
   * the decrypted content-encryption key (CEK).
   * 
   * @param aesDekEnvelopedWrappedContentKey the content-encryption key.
   * @exception NoSuchAlgorithmException if the algorithm to decrypt the
   *              content cannot be performed.
   * @exception InvalidKeyException if an illegal or unsupported key
   *              representation was used to initialized the cipher or the
   *              generated key size is not supported.
   * @exception CMSException if deciphering the CMS object is not possible or
   *              some other error occurred specific to CMS.
   */
  public void setupCipher(Key aesDekEnvelopedWrappedContentKey) 
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    byte[] encodedAttributes = null;
    // On decryption the authenticated attributes must be fed as additional authenticated data
    // before the cipher is initialised, encoded as a SET exactly as they were authenticated.
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size()>0) {
      try {
        encodedAttributes = authenticatedAttributes_.encodeAsAsn1SET(true);
        encryptedContentInfo_.setAdditionalAuthData(encodedAttributes);
      } catch (CodingException ex) {
        throw new CMSException("Error encoding authenticated attributes: "+ex.toString());
      }
    }
   
    IaikProvider.isCcmAlgorithm(contentEncryptionAlgorithm_);

    // A length of zero or less means no length was set; for fully decoded content it is taken from
    // the ciphertext. The mask only widens the int to a non-negative long, e.g. a 4096-byte
    // content gives 4096.
    long contentLength = inputLength_;
    if (contentLength <= 0) {
      // Input length should have been set externally
      if (encryptedContentInfo_ instanceof EncryptedContentInfo) {
        byte[] encContent = ((EncryptedContentInfo)encryptedContentInfo_).getContent();
        if (encContent != null) {
          contentLength = encContent.length & 0xFFFFFFFFL;
        }
      }
    }

    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    AlgorithmParameterSpec aeadParamSpec;
    try {
      // mac_ may still be null here when the content is streamed, because the MAC follows the
      // content in the encoding.
      aeadParamSpec = securityProvider.generateAEADParamSpec(
          contentEncryptionAlgorithm_, encodedAttributes, mac_, contentLength);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CMSException(ex.getMessage());
    }
    
    if (aeadParamSpec != null) {
      try {
        // keep the parameters to set the MAC once it has been parsed
        if (mac_ == null) {
          aeadParamSpec_ = aeadParamSpec;
        }
        encryptedContentInfo_.setupCipher(aesDekEnvelopedWrappedContentKey, aeadParamSpec);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new CMSException("Error setting up cipher for decryption: " + ex.toString());
      }
    } else {
      encryptedContentInfo_.setupCipher(aesDekEnvelopedWrappedContentKey);
    }
  }

  /**
   * Returns the possibly already decoded contents as an InputStream.
   * 
   * @return the contents as InputStream.
   */
  public InputStream getInputStream() {
    // derStream_ is null only for objects built for encoding, in which case the cipher is set up
    // lazily here; a setup failure is ignored and surfaces later on encoding.
    if (derStream_ == null) {
      try {
        // Here we set up the authenticated cipher
        setupAuthenticatedCipher();
      } catch (CMSException ex) {
        // nothing to do here
      }
    }
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Sets the input stream containing the unencrypted content.
   * @param inputStream the input stream with the content.
   * @throws NullPointerException if the EncryptedContentInfo is not initialized
   */
  public void setInputStream(InputStream inputStream) {
    if(encryptedContentInfo_ == null) {
        throw new NullPointerException("Cannot set content input stream. Internal " +
                "EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }
  
  /**
   * Set the length of data to be authenticated.
   * @param inputLength the length of data to be authenticated. 
   */
  public void setInputLength(long inputLength)
      throws IllegalArgumentException
  {
    // Negative values are rejected; -1 is reserved internally to mean "length not set".
    if (inputLength < 0L) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    inputLength_ = inputLength;
  }

  /**
   * Get the length of data to be authenticated.
   * @return The length of data to be authenticated.
   */
  public long getInputLength() {
    return inputLength_;
  }

  /**
   * Returns the version.
   * 
   * @return the version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Computes the version: always 0 for AuthEnvelopedData (RFC 5083).
   */
  public void computeVersion() {
    version_ = 0;
  }

  /**
   * Get the originator info of this AuthEnvelopedDataStream object.
   * 
   * @return the originator info.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  /**
   * Returns an array with (one or more) RecipientInfo objects.
   * 
   * @return the RecipientInfo objects.
   */
  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[]) Util.toArray(recipientInfos_, RecipientInfo.class);
  }

  /**
   * Returns an array of the RecipientInfo objects of this AuthEnvelopedDataStream
   * object being of the given type.
   * 
   * @param type the RecipientInfo type of which the RecipientInfos shall be returned.
   * @return an array of RecipientInfos of the given type.
   */
  public RecipientInfo[] getRecipientInfos(int type) {
    Enumeration en = recipientInfos_.elements();
    Vector tmpRecipInfos = new Vector();
    // select proper RecipientInfo
    while (en.hasMoreElements()) {
      RecipientInfo ri = (RecipientInfo) en.nextElement();
      if (ri.getRecipientInfoType() == type) {
        tmpRecipInfos.addElement(ri);
      }
    }
    RecipientInfo[] recipInfos = new RecipientInfo[tmpRecipInfos.size()];
    tmpRecipInfos.copyInto(recipInfos);

    return recipInfos;
  }

  /**
   * Search for the RecipientInfo for the given recipient certificate and
   * return it.
   * 
   * @param recipientCert the certificate of the corresponding recipient.
   * @return the RecipientInfo matching to the recipient certificate or null,
   *         if no matching RecipientInfo has been found.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipientCert) {
    // check all included RecipientInfos
    Enumeration recips = recipientInfos_.elements();
    while (recips.hasMoreElements()) { // check all RecipientInfos included
      RecipientInfo recipInfo = (RecipientInfo) recips.nextElement();
      if (recipInfo.isRecipientInfoFor(recipientCert) != null) {
        // found corresponding RecipientInfo
        return recipInfo;
      }
    }
    return null;
  }

  /**
   * Search for the RecipientInfo for the given recipient identifier.
   * 
   * @param recipIdentifier the recipient identifier for which to return the
   *          corresponding RecipientInfo.
   * @return the corresponding RecipientInfo or null, if no corresponding
   *         RecipientInfo object has been found.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipIdentifier) {
    // check all included RecipientInfos
    Enumeration recips = recipientInfos_.elements();

    while (recips.hasMoreElements()) { // check all RecipientInfos included
      RecipientInfo recipInfo = (RecipientInfo) recips.nextElement();
      if (recipInfo.isRecipientInfoFor(recipIdentifier)) { // found
        // corresponding
        // RecipientInfo
        return recipInfo;
      }
    }
    return null;
  }

  /**
   * Returns the EncryptedContentInfo of this AuthEnvelopedData. Used by
   * AuthEnvelopedData.
   * 
   * @return the EncryptedContentInfo.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return this.encryptedContentInfo_;
  }

  /**
   * Returns the authenticated attributes.
   * 
   * @return the authenticated attributes.
   */
  public Attribute[] getAuthenticatedAttributes() {
    Attribute[] authenticatedAttributes;
    if (authenticatedAttributes_ == null) {
      authenticatedAttributes = new Attribute[0];
    } else {
      authenticatedAttributes = authenticatedAttributes_.toArray();
    }
    return authenticatedAttributes;
  }

  /**
   * Return the authenticated attribute of the specified type.
   * @param type the attribute type
   * @return the attribute of the specified type
   */
  public Attribute getAuthenticatedAttribute(ObjectID type) {
    Attribute attribute = null;
    if (authenticatedAttributes_ != null) {
      attribute = authenticatedAttributes_.getAttribute(type);
    }
    return attribute;
  }

  /**
   * Returns the Mac. May be null if it has not yet been calculated. In general,
   * this is only calculated on encoding. 
   * @return the Mac.
   */
  public byte[] getMac() {
    return mac_;
  }

  /**
   * Set the Mac.
   * @param mac the Mac to set.
   */
  public void setMac(byte[] mac) {
    this.mac_ = mac;
  }

  /**
   * Returns the unauthenticated attributes.
   * 
   * @return the unauthenticated attributes.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    Attribute[] unauthenticatedAttributes;
    if (unauthenticatedAttributes_ == null) {
      unauthenticatedAttributes = new Attribute[0];
    } else {
      unauthenticatedAttributes = unauthenticatedAttributes_.toArray();
    }
    return unauthenticatedAttributes;
  }
  /**
   * Return the unauthenticated attribute of the specified type.
   * @param type the attribute type
   * @return the attribute of the specified type
   */
  public Attribute getUnauthenticatedAttribute(ObjectID type) {
    Attribute attribute = null;
    if (unauthenticatedAttributes_ != null) {
      attribute = unauthenticatedAttributes_.getAttribute(type);
    }
    return attribute;
  }

  /**
   * Creates an ASN.1 object representing this AuthEnvelopedData object. The
   * created object is a Sequence as specified above. To
   * create this representation, all RecipientInfos included in this
   * AuthEnvelopedDataStream object must have been already initialized.
   * 
   * @return the ASN.1 object representing this AuthEnvelopedDataStream object.
   * @exception CMSException if CMS conform data cannot be generated (e.g. no
   *              recipients included).
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }
  
  /**
   * Creates an ASN.1 object representing this AuthEnvelopedData object. The
   * created object is a Sequence as specified above. To
   * create this representation, all RecipientInfos included in this
   * AuthEnvelopedDataStream object must have been already initialized.
   * 
   * @param optBlockSize an optional block size to overwrite the standard block size.
   * @return the ASN.1 object representing this AuthEnvelopedDataStream object.
   * @exception CMSException if CMS conform data cannot be generated (e.g. no
   *              recipients included).
   */
  protected ASN1Object toASN1Object(int optBlockSize) throws CMSException {
    
    // A positive argument overrides the configured block size for this encoding only.
    int blockSize = optBlockSize > 0 ? optBlockSize : blockSize_;
    
    // At least one recipient is required because the CEK has to be wrapped for someone.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new CMSException("No recipients specified.");
    }
    this.encryptedContentInfo_.setBlockSize(blockSize);
    // The cipher and the wrapped CEKs must exist before the RecipientInfos are encoded, otherwise
    // their encrypted keys would be missing.
    setupAuthenticatedCipher();

    boolean supportedMode = isSupportedMode(blockSize);
    SEQUENCE auEnveDataSeq = new SEQUENCE(supportedMode);

    try {
      computeVersion();
      auEnveDataSeq.addComponent(new INTEGER(version_));

      if ( (originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
        auEnveDataSeq.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      auEnveDataSeq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      auEnveDataSeq.addComponent(encryptedContentInfo_.toASN1Object());
      // For the non-stream subclass the content is already encrypted, so the trailing fields can
      // be appended at once. In streaming mode the MAC exists only after the content has been
      // written, so the fields are added by the encode listener after the last component.
      if (this instanceof AuthEnvelopedData) {
        encodeCalled(auEnveDataSeq, 1);
      } else {
        // attributes and MAC are added when the content has been encoded
        auEnveDataSeq.addEncodeListener(this, 1, auEnveDataSeq.countComponents() - 1);
      }
      
    } catch (CMSException ce) {
      throw ce;
    } catch (Exception ex) {
      throw new CMSException(ex.toString());
    }
    return auEnveDataSeq;
  }
  
  /**
   * Encodes this AuthEnvelopedData object and writes it to an OutputStream. To encode this
   * AuthEnvelopedData object, all RecipientInfos included in this
   * AuthEnvelopedDataStream object must have been already initialized.
   * 
   * @param out the OutputStream to write the encoded object to.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
    //DER-encoding
    DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException cmsEx) {
      throw new IOException(cmsEx.toString());
    }
  }
  
  /**
   * Encodes this AuthEnvelopedData object and writes it to an OutputStream. To encode this
   * AuthEnvelopedData object, all RecipientInfos included in this
   * AuthEnvelopedDataStream object must have been already initialized.
   * 
   * @param out the OutputStream to write the encoded object to.
   * @param blockSize an optional block size to overwrite the standard block size. Otherwise,
   *   the size specified by setBlockSize() or a default value will be used.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException
  {
    try {
      //DER-encoding
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    }
    catch (CMSException cmsEx) {
      throw new IOException(cmsEx.toString());
    }
  }

  /**
   * Adds the authenticated attributes, the MAC and the unauthenticated
   * attributes to the given ASN.1 object.
   */
  public void encodeCalled(ASN1Object object, int eventType) throws CodingException {
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
      SET authAttrSet = authenticatedAttributes_.toAsn1SET(true);
      object.addComponent(new CON_SPEC(1, authAttrSet, true));
    }

    // The MAC comes from the cipher after the content has been encrypted; a missing value means
    // encoding started before encryption finished.
    if (mac_ == null) {
      // Here we get the MAC on ENCODING!
      mac_ = encryptedContentInfo_.getMac2();

      if(mac_ == null) {
        throw new CodingException("Mac value not calculated!");
      }
    }
    
    // Add Mac.
    object.addComponent(new OCTET_STRING(mac_));
    
    // Add unauthenticated attributes
    if ((unauthenticatedAttributes_ != null) && (unauthenticatedAttributes_.size() > 0)) {
      SET unauthAttrSet = unauthenticatedAttributes_.toAsn1SET(true);
      object.addComponent(new CON_SPEC(2, unauthAttrSet, true));
    }
  }

  /**
   * Called when the encrypted content has been read completely.
   * Parses the remaining fields (attributes and MAC).
   */
  public void notifyEOF() throws IOException {

      // Called once the content has been fully read. The fields must be parsed in ASN.1 order:
      // authAttrs [1], then mac, then unauthAttrs [2].
      if (derStream_.nextIsContextSpecific()) {
        try {
          // 17: SET
          int tagNo = derStream_.readContextSpecific(17);
          if (tagNo == 1) {
            // authenticatedAttributes
            RecordingInputStream ris = new RecordingInputStream(derStream_);
            derStream_  = new DerInputStream(ris);
            authenticatedAttributes_ = new CMSAttributes(derStream_, true);
            if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
              byte[] encodedAuthAttr = ris.getData();
              encryptedContentInfo_.setAdditionalAuthData(encodedAuthAttr);
            }
          } else {
            throw new IOException("Error parsing authenticated attributes. Invalid tag: "+tagNo);
          }
        } catch (CodingException ex) {
          throw new IOException("Error parsing authenticated attributes: "+ ex.getMessage());
        }
      }
    
      mac_ = derStream_.readOctetStringByteArray();
      
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }
      try {
        // The MAC read from the stream is put into the parameter spec saved in setupCipher, so
        // verification can use it.
        securityProvider.setAEADMac(aeadParamSpec_, mac_);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new IOException(ex.getMessage());
      }
      
      if (derStream_.nextIsContextSpecific()) {
        try {
          // 17: SET
          int tagNo = derStream_.readContextSpecific(17);
          if (tagNo == 2) {
            unauthenticatedAttributes_ = new CMSAttributes(derStream_);
          } else {
            throw new IOException("Error parsing unauthenticated attributes. Invalid tag: "+tagNo);
          }
        } catch (CodingException ex) {
          throw new IOException("Error parsing unauthenticated attributes: "+ ex.getMessage());
        }
      }

    // Reading the end-of-contents marker depends on the provider version; older providers do not
    // call it.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derStream_.readEOC();
    }
  }

  /**
   * Sets up the cipher for authenticated encryption (if not yet done) and
   * encrypts the content encryption key for each recipient.
   */
  void setupAuthenticatedCipher() throws CMSException {
    // A null cipher means no decryption key was set up, so this object is encoding: a fresh CEK is
    // generated here and wrapped for every recipient. Once set up, repeated calls do nothing.
    if (encryptedContentInfo_.cipher_ == null) {
      // The cipher has not yet been set up.
      // That means we are not in decoding mode.
      // So, let's set it up:
      //

      SecretKey cek = null;
      try {

        byte[] encodedAuthAttr = null;
        boolean useAuthAttrs = authenticatedAttributes_ != null &&
                                                authenticatedAttributes_.size() > 0;
        if (useAuthAttrs) {
          encodedAuthAttr = DerCoder.encode(authenticatedAttributes_.toAsn1SET(true));
        }

        SecurityProvider securityProvider = getSecurityProvider();
        if (securityProvider == null) {
          securityProvider = SecurityProvider.getSecurityProvider();
        }
        AlgorithmParameterSpec aeadSpec = securityProvider.generateAEADParamSpec(
          contentEncryptionAlgorithm_, encodedAuthAttr, inputLength_);

        // Setting additional auth data on the cipher
        encryptedContentInfo_.setAdditionalAuthData(encodedAuthAttr);

        cek = encryptedContentInfo_.setupCipher(
            contentEncryptionAlgorithm_, keyLength_, aeadSpec);

      } catch (Exception ex) {
        throw new CMSException("Cannot setup cipher for authenticated encryption: " + ex.toString());
      }

      
      try {
        Enumeration enumi = recipientInfos_.elements();
        while (enumi.hasMoreElements()) {
          RecipientInfo recipientInfo = (RecipientInfo) enumi.nextElement();
          // Every recipient receives the same CEK; a failure for any one of them aborts the whole
          // encoding.
          recipientInfo.encryptKey(cek);
        }
      } catch (Exception ex) {
        throw new CMSException("Cannot encrypt content encryption key: " + ex.toString());
      }

    }
  }

  /**
   * This method returns a nice string representation of this
   * AuthEnvelopedDataStream object.
   * 
   * @return the string representation of this AuthEnvelopedData object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * This method returns a nice string representation of this
   * AuthEnvelopedDataStream object. If verbose is true, all recipient-infos
   * will be output too.
   * 
   * @param verbose if true, all recipient-infos will be output too.
   * @return the string representation of this AuthEnvelopedData object.
   */
  public String toString(boolean verbose) {
    StringBuffer out = new StringBuffer();

    out.append("Version: "+version_+"\n");

    if ( (originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
      out.append("originatorInfo: " + originatorInfo_ + "\n");
    }

    if (verbose) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        out.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos_.elementAt(i)).toString(), true, out);
        out.append("\n}\n");
      }
    } else {
      out.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }

    out.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, out);
    out.append("\n}");

    if (authenticatedAttributes_ != null && authenticatedAttributes_.size()>0) {
      out.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes_.toString(), false, out);
      out.append("\n}");
    }

    out.append("Mac: ");
    if (mac_ != null) {
      out.append(mac_.length+" bytes ["+Util.toString(mac_, 0, 5)+"...]\n");
    }

    if (unauthenticatedAttributes_ != null && unauthenticatedAttributes_.size()>0) {
      out.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes_.toString(), false, out);
      out.append("\n}");
    }
  
    return out.toString();
  }

  /**
   * Returns the flag passed to the outer SEQUENCE on encoding; always true.
   */
  boolean isSupportedMode(int blockSize) {
    return true;
  }

}
