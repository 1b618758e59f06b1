package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class EnvelopedDataStream implements ContentStream, EOFListener {

  /**
   * The debug mode.
   */
  private static boolean debugMode = false;

  static {
    // Debug output is on only if both the global CMS debug switch and this class's flag are true.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Constant for the encoding mode.
   * Indicates that only the contentType and the encryptedContent parts are
   * written to the output (default).
   */
  public final static int IMPLICIT = 1;

  /**
   * Constant for the encoding mode.
   * Indicates that the whole encryptedContentInfo part (including the
   * contentEncryptionAlgorithm part) are to be written to the output stream.
   */
  public final static int EXPLICIT = 2;

  /**
   * The version.
   */
  protected int version_ = 0;
  
  /**
   * The originator info.
   */
  protected OriginatorInfo originatorInfo_;
  
  /**
   * The recipient infos.
   */
  protected Vector recipientInfos_ = new Vector();
  
  /**
   * The encrypted content info.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;
  
  /**
   * The symmetric key.
   */
  protected SecretKey symmetricKey_;
  
  /**
   * The block size to be used in the ASN.1 tree creation process.
   */
  protected int blockSize_ = 2048;
  
  /**
   * The optional set of unprotected attributes.
   */
  protected Attribute unprotectedAttrs_[];

  /**
   * The security provider to be used for cryptographic operations. <tt>
   * null</tt> means default.
   */
  protected SecurityProvider securityProvider_;

  private DerInputStream parsedStream;

  /**
   * Flag indicating whether the symmetric key still has to be encrypted for
   * the recipient infos. Reset once the recipient infos have been encrypted
   * during encoding.
   */
  protected boolean keyChanged_;

  /**
   * The default constructor.
   */
  protected EnvelopedDataStream() {
  }
  
  /**
   * Constructs an enveloped data object for encoding. The content type is
   * set to "Data".
   *
   * @param inputStream the input stream containing the data to be enveloped.
   * @param contentKeyAlgorithm the content key algorithm used to encrypt the
   * content data.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   */
  public EnvelopedDataStream(InputStream inputStream,
      AlgorithmID contentKeyAlgorithm) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, inputStream, contentKeyAlgorithm, -1, null);
  }

  /**
   * Constructs an enveloped data object for encoding.
   *
   * @param contentType the type of the content.
   * @param inputStream the input stream containing the data to be enveloped.
   * @param contentKeyAlgorithm the content key algorithm used to encrypt the
   * content data.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream inputStream,
      AlgorithmID contentKeyAlgorithm) throws NoSuchAlgorithmException {
    this(contentType, inputStream, contentKeyAlgorithm, -1, null);
  }
  
  /**
   * Constructs an enveloped data object for encoding. A random key
   * will be created internally.
   * The content type is set to "Data".
   *
   * @param inputStream the input stream containing the data to be enveloped.
   * @param contentKeyAlgorithm the content key algorithm used to encrypt the
   * content data.
   * @param keyLength the length of the encryption key to be used for
   * encrypting the content data.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   */
  public EnvelopedDataStream(InputStream inputStream,
      AlgorithmID contentKeyAlgorithm, int keyLength)
  throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, inputStream, contentKeyAlgorithm, keyLength, null);
  }
    
  /**
   * Constructs an enveloped data object for encoding. A random key
   * will be created internally.
   *
   * @param contentType the type of the content.
   * @param inputStream the input stream containing the data to be enveloped.
   * @param contentKeyAlgorithm the content key algorithm used to encrypt the
   * content data.
   * @param keyLength the length of the encryption key to be used for
   * encrypting the content data.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream inputStream,
                             AlgorithmID contentKeyAlgorithm, int keyLength)
    throws NoSuchAlgorithmException
  {
    this(contentType, inputStream, contentKeyAlgorithm, keyLength, null);
  }
      
  /**
   * Constructs an EnvelopedData PDU for encoding. A random key
   * will be created internally.
   *
   * @param contentType the type of the content.
   * @param inputStream the input stream containing the data to be enveloped.
   * @param contentKeyAlgorithm the content key algorithm used to encrypt the
   * content data.
   * @param keyLength the length of the encryption key to be used for
   * encrypting the content data.
   * @param securityProvider the security provider to be used for cryptographics
   * operations. <tt>null</tt> means default.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream inputStream,
                             AlgorithmID contentKeyAlgorithm, int keyLength,
                             SecurityProvider securityProvider)
    throws NoSuchAlgorithmException
  {
    // The content cipher is set up here with a fresh random key. A keyLength of -1 leaves the key
    // length to setupCipher.
    this();
    securityProvider_ = securityProvider;
    encryptedContentInfo_
        = new EncryptedContentInfoStream(contentType, inputStream);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    symmetricKey_ = createSymmetricKey(contentKeyAlgorithm, keyLength);
    // Marks the new key as still needing to be wrapped for each recipient when the object is first
    // encoded.
    keyChanged_ = true;
  }
      
  /**
   * Creates an EnvelopedData object with the given recipient infos and content.
   *
   * @param recipientInfos the array of recipient infos. Must not be <tt>
   * null</tt>.
   * @param encryptedContentInfo the encrypted content info.
   */
  public EnvelopedDataStream(RecipientInfo recipientInfos[],
      EncryptedContentInfoStream encryptedContentInfo) {
    this();
    // No content key is created here, and keyChanged_ stays false, so the recipient infos must
    // already hold a wrapped key.
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * @param inputStream the input stream to be parsed containing the CMS object.
   *
   * @exception CMSParsingException if an error occurs during parsing.
   */
  public EnvelopedDataStream(InputStream inputStream)
      throws CMSParsingException, IOException {
    this(inputStream, (SecurityProvider) null);
  }

  /**
   * @param inputStream the input stream to be parsed containing the CMS object.
   * @param securityProvider the security provider to be used for cryptographic
   * operations. <tt>null</tt> means default.
   *
   * @exception CMSParsingException if an error occurs during parsing.
   */
  public EnvelopedDataStream(InputStream inputStream,
      SecurityProvider securityProvider)
      throws CMSParsingException, IOException {
    this();
    securityProvider_ = securityProvider;
    decode(inputStream);
  }

  /**
   * Sets the security provider to be used for cryptographc operations. <tt>
   * null</tt> means default.
   *
   * @param securityProvider the security provider to be used for cryptographic
   * operations
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
    // The provider is passed on only to recipient infos and content info that have none of their
    // own, so a provider set on them directly is kept.
    if (recipientInfos_ != null) {
      // propagate this change also to the recipient infos
      Object[] infos = Util.toArray(recipientInfos_);
      for (int i = 0; i < infos.length; i++) {
        RecipientInfo info = (RecipientInfo) infos[i];
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(securityProvider_);
        }
      }
    }

    if (encryptedContentInfo_ != null
        && encryptedContentInfo_.getSecurityProvider() == null) {
      encryptedContentInfo_.setSecurityProvider(securityProvider);
    }
  }

  /**
   * @return the security provider currently used for cryptographic operations.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }
  
  /**
   * Sets the encoding mode. Allowed values are <tt>IMPLICIT</tt> or <tt>
   * EXPLCIT</tt>.
   *
   * @param encodingMode the encoding mode. Allowed values are <tt>IMPLICIT
   * </tt> or <tt>EXPLICIT</tt>.
   * @exception IllegalArgumentException if an invalid mode is specified.
   */
  public void setMode(int encodingMode) {
    if (encodingMode != IMPLICIT && encodingMode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "
          + encodingMode + "! Expected " + IMPLICIT + " (implicit)" + " or "
          + EXPLICIT + " (explicit)");
    }
    // encryptedContentInfo_ must already exist; this throws a NullPointerException on an object
    // made with the protected constructor.
    encryptedContentInfo_.setMode(encodingMode);
  }
    
  /**
   * Returns the encoding mode that is used.
   *
   * @return encodingMode the encoding mode. Allowed values are <tt>IMPLICIT
   * </tt> or <tt>EXPLICIT</tt>.
   */
  public int getMode() {
    return encryptedContentInfo_.getMode();
  }
  
  /**
   * Sets up the cipher for content encryption and creates new key.
   */
  SecretKey createSymmetricKey(AlgorithmID algorithm, int keyLength)
      throws NoSuchAlgorithmException {
    return encryptedContentInfo_.setupCipher(algorithm, keyLength, (AlgorithmParameterSpec) null);
  }

  /**
   * Parses the given input stream and initializes the internal data structures
   * accordingly.
   *
   * @param inputStream the input stream containing the DER encoded
   * EnvelopedData CMS object.
   * @exception IOException if the input stream cannot be decoded.
   * @exception CMSParsingException if an error occurs during parsing.
   */
  public void decode(InputStream inputStream)
    throws IOException, CMSParsingException
  {
    // A stream that is already a DerInputStream is used as it is, so its parse position is kept.
    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }

    DerInputStream contentInfo = ((DerInputStream) inputStream).readSequence();
    DerInputStream is;
    // tag 6: OBJECT IDENTIFIER
    if (contentInfo.nextTag() == 6) {
      // contentType is present in ContentInfo
      ObjectID contentType = (ObjectID) contentInfo.readObjectID();
      if (!contentType.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      is = contentInfo.readContextSpecific().readSequence();
    } else {
      // contentType is absent in ContentInfo
      is = contentInfo;
    }
    // Kept so that notifyEOF() can go on reading the unprotected attributes after the content
    // stream ends.
    parsedStream = is;

    version_ = is.readInteger().intValue();

    // The only context-specific field allowed before the recipient infos is OriginatorInfo, tag
    // [0]; any other tag number makes parsing fail.
    if (is.nextIsContextSpecific()) { // originatorInfo present
      // implicitly tagged SEQUENCE (tag 16)
      int originatorInfoTag = is.readContextSpecific(16);
      if (originatorInfoTag != 0) {
        throw new CMSParsingException(
            "Invalid OriginatorInfo tag: " + originatorInfoTag);
      }
      originatorInfo_ = new OriginatorInfo(is);
    }

    RecipientInfo recipientInfos[]
        = RecipientInfo.parseRecipientInfos(is, securityProvider_);
    recipientInfos_ = Util.getVector(recipientInfos);

    // For key-agreement recipients named by a certificate, the originator's public key is taken
    // from the certificates in OriginatorInfo. A missing certificate, or any exception including a
    // failed cast, leaves that recipient without originator keys, and decoding goes on.
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      // check if originator is retrievable
      for (int i = 0; i < recipientInfos.length; i++) {
        RecipientInfo recInfo = recipientInfos[i];
        // type 1: key agreement recipient info
        if (recInfo.getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo kaInfo = (KeyAgreeRecipientInfo) recInfo;
          KeyIdentifier originator = kaInfo.getOriginator();
          // key id type 4 is not a certificate identifier
          if (originator != null &&
              originator.getKeyIdType() != 4) {
            try {
              CertificateIdentifier certId = (CertificateIdentifier) originator;
              X509Certificate originatorCert
                  = originatorInfo_.getCertificate(certId);
              if (originatorCert != null) {
                kaInfo.setOriginatorKeys(
                    originatorCert.getPublicKey(), null);
              }
            } catch (Exception ex) {
              // we ignore this exception
            }
          }
        }
      }
    }

    // The encrypted content is read last, leaving the stream positioned at the content octets.
    encryptedContentInfo_ = new EncryptedContentInfoStream(is);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);

    // Unprotected attributes come after the content in the encoding, so they can be read only once
    // the content stream is drained. The EOF wrapper delays notifyEOF() until then, and with no
    // content stream it runs at once.
    if (encryptedContentInfo_.contentStream != null) {
      // wrap input stream in notify eof stream to record unprotected attributes
      // after last byte of input stream has been consumed.
      encryptedContentInfo_.contentStream =
          new NotifyEOFInputStream(encryptedContentInfo_.contentStream);
      // add this instance as eof listener
      ((NotifyEOFInputStream) encryptedContentInfo_.contentStream).addEOFListener(this);
    } else {
      notifyEOF();
    }
  }

  /**
   * @return the type of the content to be encrypted/decrypted.
   */
  public ObjectID getContentType(){
    return ObjectID.cms_envelopedData;
  }

  /**
   * Sets the OriginatorInfo for this CMS object.
   * The version number is automatically corrected.
   *
   * @param originatorInfo the OriginatorInfo for this CMS object.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    computeVersion();
  }
  
  /**
   * Sets the given array of RecipientInfo objects. The version number
   * is automatically corrected.
   *
   * @param recipientInfos the array of recipient infos to be set.
   * @exception NullPointerException if the given argument is <tt>null</tt>.
   */
  public void setRecipientInfos(RecipientInfo recipientInfos[]) {
    // The list is cleared first and the version is recomputed on each add, so a null array throws
    // only after the old recipients have been removed.
    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Adds the given RecipientInfo object. The version number is automatically
   * adjusted if necessary.
   *
   * @param recipientInfo the recipient info to add.
   * @exception NullPointerException if the given argument is <tt>null</tt>.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A recipient info added without a provider takes this object's provider at the moment it is
    // added.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider_);
    }
    recipientInfos_.addElement(recipientInfo);
    computeVersion();
  }
  
  /**
   * Sets the optional set of unprotected attributes.
   * The version number is automatically adjusted.
   *
   * @param unprotectedAttrs the unprotected attributes to set.
   */
  public void setUnprotectedAttributes(Attribute unprotectedAttrs[]) {
    unprotectedAttrs_ = unprotectedAttrs;
    computeVersion();
  }
  
  /**
   * Computes the correct version for this CMS object.
   */
  public void computeVersion() {
    // Version rules as coded. With originatorInfo: 4 if other revocation infos or other
    // certificate formats are present, else 3 for attribute certificate type 2 or any recipient
    // info type above 2, else 2. Without originatorInfo: 3 if any recipient info type is above 2,
    // else 2 if unprotected attributes exist or any recipient info has a version other than 0,
    // else 0.
    version_ = 0;

    if (originatorInfo_ != null) {
      version_ = 2;
      // Returning early keeps version 4 from being lowered by the checks that follow.
      if ((originatorInfo_.getRevocationInfoChoices()).containsOtherRevocationInfos()) {
        version_ = 4;
        return;
      }

      CertificateSet certificateSet = originatorInfo_.getCertificateSet();
      if (certificateSet.containsOtherCertificates()) {
        version_ = 4;
        return;
      } 
      if (certificateSet.getAttributeCertificateType() == 2) {
        version_ = 3;
      }

      // The recipient scan runs only while the version is still below 3, since it can only raise
      // the version to 3.
      if (version_ < 3) {
        Enumeration enu = recipientInfos_.elements();
        while (enu.hasMoreElements()) {
          int riType = ((RecipientInfo) enu.nextElement()).getRecipientInfoType();
          if (riType > 2) {
            version_ = 3;
            return;
          }
        }
      }
    } else {
      version_ = 0;
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        version_ = 2;
      }
      Enumeration enu = recipientInfos_.elements();
      while (enu.hasMoreElements()) {
        RecipientInfo ri = (RecipientInfo) enu.nextElement();
        if (ri.getRecipientInfoType() > 2) {
          version_ = 3;
          return;
        }
        if (ri.getVersion() != 0) {
          version_ = 2;
        }
      }
    }
  }

  /**
   * Sets the block size to be used in the ASN.1 tree creation process.
   * Default is 2048.
   *
   * @param blockSize the block size to be used.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * @return the current block size to be used in the ASN.1 tree creation
   * process.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Decrypts the secret symmetric key included in the RecipientInfo object
   * at the given index and sets up the symmetric cipher with this key.
   *
   * @param recipientInfoIndex index of the recipient info to be used to get the
   * symmetric key.
   * @param privateKey the private key corresponding to the recipient's public
   * key contained in the corresponding RecipientInfo object.
   * @return the secret symmetric key.
   * @exception ArrayIndexOutOfBoundsException if the given index is out of bounds.
   * @exception CMSException if decryption of the symmetric key fails.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   * @exception InvalidKeyException if the given private key is not valid.
   */
  public SecretKey setupCipher(Key privateKey, int recipientInfoIndex)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    // Bounds are checked against the recipient list; 0 through size()-1 are valid.
    if ((recipientInfoIndex < 0)
        || (recipientInfoIndex >= recipientInfos_.size())) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    }

    RecipientInfo recipientInfo
        = (RecipientInfo) recipientInfos_.elementAt(recipientInfoIndex);

    // decrypt symmetric key and set up cipher
    SecretKey secretKey
        = recipientInfo.decryptKey(privateKey, (KeyIdentifier) null,
          encryptedContentInfo_.getContentEncryptionAlgorithm()
              .getRawImplementationName());
    setupCipher(secretKey);
    return secretKey;
  }

  /**
   * Decrypts the secret symmetric key included in the RecipientInfo object
   * corresponding to the given recipient ID and sets up the symmetric cipher
   * with this key.
   *
   * @param privateKey the private key corresponding to the recipient's public
   * key contained in the corresponding RecipientInfo object.
   * @param recipientId the ID of the recipient;
   * @return the secret symmetric key.
   * @exception CMSException if decryption fails.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   * @exception InvalidKeyException if the given private key is not valid.
   */
  public SecretKey setupCipher(Key privateKey, KeyIdentifier recipientId)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipientInfo = getRecipientInfo(recipientId);
    if (recipientInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    // decrypt symmetric key and set up cipher
    SecretKey secretKey = recipientInfo.decryptKey(privateKey, recipientId,
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(secretKey);
    return secretKey;
  }

  /**
   * Decrypts the secret symmetric key included in the RecipientInfo object
   * corresponding to the given recipient certificate and sets up the symmetric
   * cipher with this key.
   *
   * @param privateKey the private key corresponding to the recipient's public
   * key contained in the corresponding RecipientInfo object.
   * @param certificate the certificate of the recipient;
   * @return the secret symmetric key.
   * @exception CMSException if decryption fails.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   * @exception InvalidKeyException if the given private key is not valid.
   */
  public SecretKey setupCipher(Key privateKey, X509Certificate certificate)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // The first recipient info that matches the certificate wins. If none match, certId stays null
    // and no key is decrypted.
    RecipientInfo recipientInfo = null;
    CertificateIdentifier certId = null;

    Enumeration enu = recipientInfos_.elements();
    while (enu.hasMoreElements()) {
      recipientInfo = (RecipientInfo) enu.nextElement();
      if ((certId = recipientInfo.isRecipientInfoFor(certificate)) != null) {
        break;
      }
    }
    if (certId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    // decrypt symmetric key and set up cipher
    SecretKey secretKey = recipientInfo.decryptKey(privateKey, certId,
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(secretKey);
    return secretKey;
  }

  /**
   * Sets up the symmetric cipher with the given secret key for decrypting
   * the content.
   *
   * @param symmetricKey the secret key to be used.
   * @exception CMSException if an internal error occurs.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported.
   * @exception InvalidKeyException if the given symmetric key is not valid.
   */
  public void setupCipher(Key symmetricKey)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    encryptedContentInfo_.setupCipher(symmetricKey);
  }
      
  /**
   * @return the input stream that receives the data to be enveloped or the 
   * decrypted stream.
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Sets the input stream containing the data to be enveloped or a new 
   * encrypted stream to be decrypted.
   *
   * @param inputStream the new input stream.
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException(
          "Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }
  
  /**
   * @return the version number of the CMS object.
   */
  public int getVersion() {
    return version_;
  }
  
  /**
   * @return the OriginatorInfo object included in this CMS object or <tt>
   * null</tt>.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }
  
  /**
   * @return the array of RecipientInfo objects.
   */
  public RecipientInfo[] getRecipientInfos() {
    // RecipientInfo's Class is looked up once and cached, so the array returned has runtime type
    // RecipientInfo[].
    return (RecipientInfo[])
        Util.toArray(recipientInfos_,
                     (recipientInfoClass
                      = (recipientInfoClass == null)
                        ? loadClass("iaik.cms.RecipientInfo")
                        : recipientInfoClass));
  }

  /**
   * Returns an array of RecipientInfo objects of the requested type.
   *
   * @param type the RecipientInfo type.
   * @return the array of RecipientInfo objects. May be zero length.
   */
  public RecipientInfo[] getRecipientInfos(int type) {
    Enumeration enu = recipientInfos_.elements();
    Vector rInfos = new Vector();
    while (enu.hasMoreElements()) {
      RecipientInfo rInfo = (RecipientInfo) enu.nextElement();
      if (rInfo.getRecipientInfoType() == type) {
        rInfos.addElement(rInfo);
      }
    }
    RecipientInfo riInfos[] = new RecipientInfo[rInfos.size()];
    rInfos.copyInto(riInfos);
    return riInfos;
  }

  /**
   * Checks whether or not a recipient info with the given recipient
   * certificate exists in this EnvelopedData object.
   * If so, this recipient info is returned.
   * Otherwise <tt>null</tt> is returned.
   *
   * @param recipientCertificate the certificate of the recipient.
   * @return the RecipientInfo corresponding to the given recipient
   * certificate, or <tt>null</tt> if no such recipient info exists in this
   * EnvelopedData object.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipientCertificate) {
    Enumeration enu = recipientInfos_.elements();
    while (enu.hasMoreElements()) {
      RecipientInfo rInfo = (RecipientInfo) enu.nextElement();
      if (rInfo.isRecipientInfoFor(recipientCertificate) != null) {
        return rInfo;
      }
    }
    return null;
  }

  /**
   * Checks whether or not a recipient info corresponding to the given recipient
   * ID exists in this EnvelopedData object.
   * If so, this recipient info is returned.
   * Otherwise <tt>null</tt> is returned.
   *
   * @param recipientId the recipient's ID.
   * @return the RecipientInfo corresponding to the given recipient ID, or <tt>
   * null</tt> if no such recipient info exists in this EnvelopedData object.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipientId) {
    Enumeration enu = recipientInfos_.elements();
    while (enu.hasMoreElements()) {
      RecipientInfo rInfo = (RecipientInfo) enu.nextElement();
      if (rInfo.isRecipientInfoFor(recipientId)) {
        return rInfo;
      }
    }
    return null;
  }

  /**
   * @return the encrypted content info object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }
  
  /**
   * Returns the unprotected attributes. May be an empty array.
   *
   * @return the unprotected attributes.
   */
  public Attribute[] getUnprotectedAttributes() {
    // A null array is replaced once by a stored empty array. After that, toASN1Object still leaves
    // the field out because the array is empty.
    if (unprotectedAttrs_ == null) {
      unprotectedAttrs_ = new Attribute[0];
    }
    return unprotectedAttrs_;
  }

  /**
   * Returns the unprotected attribute corresponding the given attribute ID.
   *
   * @param attributeId the ID of the requested attribute.
   * @return the corresponding attribute or <tt>null</tt> if no such attribute
   * exists.
   */
  public Attribute getUnprotectedAttribute(ObjectID attributeId) {
    Attribute retAttr = null;
    boolean found = false;
    if (unprotectedAttrs_ != null) {
      // Returns the first attribute whose type matches; any later duplicates are ignored.
      for (int i = 0; (i < unprotectedAttrs_.length) && !found; i++) {
        if (unprotectedAttrs_[i].getType().equals(attributeId)) {
          retAttr = unprotectedAttrs_[i];
          found = true;
        }
      }
    }
    return retAttr;
  }

  /**
   * Returns the ASN1Object representing this CMS object, using the
   * configured block size.
   *
   * @return the ASN1 Object representing this CMSDataStream object.
   * @exception CMSException if the encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  /**
   * Returns the ASN1Object representing this CMS object, using the given
   * block size; a value <= 0 selects the configured block size.
   *
   * @return the ASN1 Object representing this CMSDataStream object.
   * @exception CMSException if the encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    // At least one recipient is needed, since with none the content key would be wrapped for
    // nobody.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new CMSException("No recipients specified.");
    }

    // The content key is wrapped for every recipient once per key change. keyChanged_ then stays
    // false, so recipients added after a first encoding do not get the key wrapped unless
    // keyChanged_ is set again.
    if (symmetricKey_ != null && keyChanged_) {
      Enumeration enu = recipientInfos_.elements();
      while (enu.hasMoreElements()) {
        RecipientInfo rInfo = (RecipientInfo) enu.nextElement();
        rInfo.encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }
    encryptedContentInfo_.setBlockSize(blockSize);

    // A positive block size gives a SEQUENCE built for block-wise (indefinite-length) encoding.
    // Values of 0 or less were already replaced with blockSize_ above, but blockSize_ itself may
    // be 0 or negative.
    SEQUENCE encryptedData = new SEQUENCE(blockSize > 0);
    try {
      encryptedData.addComponent(new INTEGER(version_));
      // An originator info that is present but empty is left out of the encoding. computeVersion()
      // still counts it when choosing the version.
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        encryptedData.addComponent(
            new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      encryptedData.addComponent(
          RecipientInfo.createRecipientInfos(recipientInfos_));

      encryptedData.addComponent(encryptedContentInfo_.toASN1Object());

      // A null or zero-length attribute array omits the [1] field completely, so an empty SET is
      // never encoded.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object resultAttrs = ASN.createSetOf(unprotectedAttrs_);
        encryptedData.addComponent(new CON_SPEC(1, resultAttrs, true));
      }
    } catch (iaik.asn1.CodingException e) {
      throw new CMSException(e.toString());
    }

    return encryptedData;
  }
  
  /**
   * Writes the DER encoding of this EnvelopedData object to the given
   * OutputStream.
   * The content is encrypted while encoding.
   * For this purpose a block size corresponding to the value returned by
   * <tt>getBlockSize()</tt> is used.
   *
   * @param out the output stream to write the DER encoding to.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    try{
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
      
  /**
   * Writes the DER encoding of this EnvelopedData object to the given
   * OutputStream.
   * The content is encrypted while encoding.
   * For this purpose a block size corresponding to the given value is used.
   *
   * @param out the output stream to write the DER encoding to.
   * @param blockSize the block size to be used.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try{
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
    
  /**
   * Called when the content stream reaches EOF; parses the optional
   * unprotected attributes that follow the content.
   */
  public void notifyEOF() throws IOException {
    // parsedStream is set only by decode(), so on an object built for encoding this method throws
    // a NullPointerException. It must also run only after the content bytes have been consumed, or
    // the tag read here would land inside the content.
    if (parsedStream.nextIsContextSpecific()) {
      // implicitly tagged SET (tag 17) holding the unprotected attributes
      int attrsTag = -1;
      try {
        if ((attrsTag = parsedStream.readContextSpecific(17)) == 1) {
          unprotectedAttrs_ = CMSAttributes.parseAttributes(DerCoder.decode(parsedStream));
        } else {
          throw new IOException(
              "Error parsing unprotected attributes. Invalid tag: " + attrsTag);
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
      

    // The closing end-of-contents marker is read only when the provider version is 3.16 or higher.
    // Below that, the marker is left unread on the stream.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      parsedStream.readEOC();
    }
  }
  
  /**
   * Returns a string representation of this EnvelopedData object.
   * Only the version number, recipient info and the encryptedContentInfo
   * object itself is returned.
   *
   * @return a string representation of this EnvelopedData object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this EnvelopedData object.
   * Only the version number, recipient info and the encryptedContentInfo
   * object itself is returned.
   *
   * @param dumpContent if <tt>true</tt>, each recipient info is printed in
   * full. Otherwise only the number of recipient infos is included.
   * @return a string representation of this EnvelopedData object.
   */
  public String toString(boolean dumpContent) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version_ + "\n");

    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      buffer.append("originatorInfo: " + originatorInfo_ + "\n");
    }

    if (dumpContent) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        buffer.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos_.elementAt(i))
            .toString(), true, buffer);
        buffer.append("\n}\n");
      }
    } else {
      buffer.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }

    buffer.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, buffer);
    buffer.append("\n}");

    if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
      buffer.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, buffer);
      }
      buffer.append("\n}");
    }

    return buffer.toString();
  }

  static Class recipientInfoClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // A missing class is a build fault rather than a checked failure, so it is thrown as an
      // Error.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
}
