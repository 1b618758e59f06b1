package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AuthEnvelopedData extends AuthEnvelopedDataStream implements Content {

  /**
   * Default Constructor.
   */
  protected AuthEnvelopedData() {
    // Version -1 marks the version as not yet known; decoding or encoding is expected to set it.
    this.version_ = -1;
  }

  /**
   * Constructor for encryption. This method creates a new AuthEnvelopedData with given content and content encryption
   * algorithm. The content type identifier will be the OID for DATA.
   * 
   * @param content
   *          the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   */
  public AuthEnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithm) {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithm, -1);
  }

  /**
   * Constructor for encryption. This method creates a new AuthEnvelopedData with given content, content-type and
   * content encryption algorithm.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param content
   *          the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content, AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, content, contentEncryptionAlgorithm, -1);
  }

  /**
   * Constructor for encryption with given key length. This method creates a new AuthEnvelopedData with given content,
   * content encryption algorithm and key length. The content type identifier will be the OID for DATA.
   * 
   * @param content
   *          the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   */
  public AuthEnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithm, keyLength);
  }

  /**
   * Constructor for encryption with given key length. This method creates a new AuthEnvelopedData with given content,
   * content-type, content encryption algorithm and key length.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param content
   *          the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content, AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this(contentType, content, contentEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Constructor for encryption with given key length. This method creates a new AuthEnvelopedData with given content,
   * content-type, content encryption algorithm and key length.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param content
   *          the data to encrypt.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   * @param securityProvider
   *          the provider to use for crypto operations.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content, AlgorithmID contentEncryptionAlgorithm,
      int keyLength, SecurityProvider securityProvider) {

    this();
    this.securityProvider_ = securityProvider;
    this.keyLength_ = keyLength;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
    this.encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
    // The content info gets the provider before any key or cipher setup, so it does not fall back
    // to the default one.
    this.encryptedContentInfo_.setSecurityProvider(this.securityProvider_);
    // Authenticated mode makes the content info use AEAD encryption rather than plain encryption.
    this.encryptedContentInfo_.setAuthEnveloped(true);
    // The content length is known up front here, which the AEAD parameter setup may need.
    this.inputLength_ = content.length;
  }

  /**
   * Constructor for decryption from the given RecipientInfos and EncryptedContentInfo.
   * 
   * @param recipientInfos
   *          the recipients of the enveloped content.
   * @param encryptedContentInfo_
   *          the encrypted content and the content encryption algorithm.
   */
  public AuthEnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo_) {

    this();
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo_;
    // Content handed in for decryption is switched to authenticated mode too, so it is checked
    // against the MAC.
    this.encryptedContentInfo_.setAuthEnveloped(true);
    // The algorithm is taken from the content info so decryption uses the one the sender recorded.
    this.contentEncryptionAlgorithm_ = encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

  /**
   * Constructor for decryption.
   * 
   * @param asn
   *          The BER encoded AuthEnvelopedData.
   * @exception CMSParsingException
   *              If the BER input does not represent a valid AuthEnvelopedData object.
   */
  public AuthEnvelopedData(ASN1Object asn) throws CMSParsingException {
    this(asn, null);
  }

  /**
   * Constructor for decryption.
   * 
   * @param asn
   *          The BER encoded AuthEnvelopedData.
   * @param provider
   *          the security provider to be used for crypto operations.
   * @exception CMSParsingException
   *              If the BER input does not represent a valid AuthEnvelopedData object.
   */
  public AuthEnvelopedData(ASN1Object asn, SecurityProvider provider) throws CMSParsingException {
    this();
    // The provider must be set before decoding, because decoding may already set up crypto
    // objects.
    this.securityProvider_ = provider;
    decode(asn);
  }

  /**
   * Constructor for decryption.
   * 
   * @param in
   *          The BER encoded AuthEnvelopedData.
   * @exception CMSParsingException
   *              If the BER input does not represent a valid AuthEnvelopedData object.
   * @exception IOException
   *              IO error
   */
  public AuthEnvelopedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }

  /**
   * Constructor for decryption.
   * 
   * @param in
   *          The BER encoded AuthEnvelopedData.
   * @param provider
   *          the security provider to be used for crypto operations.
   * @exception CMSParsingException
   *              If the BER input does not represent a valid AuthEnvelopedData object.
   * @exception IOException
   *              IO error
   */
  public AuthEnvelopedData(InputStream in, SecurityProvider provider) throws CMSParsingException, IOException {
    this();
    this.securityProvider_ = provider;
    decode(in);
  }

  public void decode(ASN1Object asn1) throws CMSParsingException {
    try {
      // The ASN.1 object is DER re-encoded and parsed through the stream decoder, so both input
      // forms share one parsing path.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1)));
    } catch (IOException ex) {
      // Only the message of the IOException is kept; the original exception is not chained.
      throw new CMSParsingException(ex.getMessage());
    }

  }

  /**
   * Returns the content of this AuthEnvelopedData. If the cipher has not been set up yet, this is tried first; errors
   * of that attempt are ignored.
   * 
   * @return the content data.
   */
  public byte[] getContent() {
    // A null derStream means the cipher has not been set up yet, so setup is tried once before the
    // content is read.
    if (this.derStream_ == null) {
      try {
        setupAuthenticatedCipher();
      } catch (CMSException ex) {
        // ignore here
      }
    }
    return ((EncryptedContentInfo) this.encryptedContentInfo_).getContent();
  }

  public void setInputStream(InputStream inputStream) {
    // Content can only be set after a constructor has created the encrypted content info.
    if (this.encryptedContentInfo_ == null)
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    this.encryptedContentInfo_.setInputStream(inputStream);

  }

  public void setContent(byte[] content) {
    if (this.encryptedContentInfo_ == null)
      throw new NullPointerException("Cannot set content. Internal EncryptedContentInfo not initialized!");
    ((EncryptedContentInfo) this.encryptedContentInfo_).setContent(content);

  }

  /**
   * Get DER encoding of the AuthEnvelopedData.
   * 
   * @return The encoding as an array of bytes.
   * @exception CMSException
   *              If the object is not valid so that the underlying ASN.1 structure cannot be created.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(this.toASN1Object(), bout);
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  boolean isSupportedMode(int mode) {
    // Only positive modes are accepted as supported.
    return mode > 0;
  }
}
