package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The CMS structure EncryptedData.
 */
public class EncryptedDataStream implements ContentStream, EOFListener {

  private static boolean debugMode = false;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * The version of this EncryptedDataStream.
   */
  protected int version_ = 0; // will be set to 2 if unprotectedAttrs_ are set

  /**
   * The block size to use.
   */
  protected int blockSize_ = 2048;

  /**
   * The encrypted content info.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The unprotected attributes.
   */
  protected Attribute[] unprotectedAttrs_;

  /**
   * The security provider used.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The derStream used to parse the structure.
   */
  private DerInputStream derStream;



  /**
   * The constructor.
   */
  protected EncryptedDataStream() {
  }

  /**
   * Create new EncryptedDataStream from given EncryptedContentInfo.
   *
   * @param encryptedContentInfo_ the content to be decrypted.
   * @see EncryptedContentInfo
   */
  public EncryptedDataStream(EncryptedContentInfoStream encryptedContentInfo_) {
    this();
    this.encryptedContentInfo_ = encryptedContentInfo_;
  }


  /**
   * Create new EncryptedDataStream from given stream containing the
   * content bytes to be encrypted.
   *
   * @param content   stream providing the content bytes to be encrypted
   * @param blockSize the blockSize to use.
   */
  public EncryptedDataStream(InputStream content, int blockSize) {
    this(ObjectID.cms_data, content, blockSize);
  }


  /**
   * Create new EncryptedData with the given raw enclosed content and with
   * the given content type. The content must be already encoded accordingly
   * to the given content type.
   *
   * @param contentType the type of the encoded content.
   * @param content     stream providing the content bytes to be encrypted
   * @param blockSize   the block size to use.
   */
  public EncryptedDataStream(ObjectID contentType, InputStream content, int blockSize) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, content);
    // The size goes both to the content info and to this stream, so later encodings use the same
    // size.
    encryptedContentInfo_.setBlockSize(blockSize);
    this.blockSize_ = blockSize;
  }


  /**
   * Create new EncryptedDataStream from given stream providing
   * the encoded EncryptedData content.
   *
   * @param inputStream stream providing the encoded EncryptedData content.
   * @throws IOException         if reading from the given stream fails.
   * @throws CMSParsingException if data cannot be parsed into a valid
   *                             EncryptedData structure.
   */
  public EncryptedDataStream(InputStream inputStream)
      throws IOException, CMSParsingException {

    this();
    decode(inputStream);
  }


  /**
   * Set the securityProvider_ to use for resource allocation.
   *
   * @param securityProvider_ the securityProvider_ to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider_) {
    this.securityProvider_ = securityProvider_;
    if (encryptedContentInfo_ != null) {
      // A provider already set on the content info is kept and not overwritten.
      if (encryptedContentInfo_.getSecurityProvider() == null) {
        encryptedContentInfo_.setSecurityProvider(securityProvider_);
      }
    }
  }


  /**
   * Get the SecurityProvider used by this stream.
   *
   * @return the SecurityProvider if one was set, otherwise null.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider_;
  }


  /**
   * Set the blockSize to use.
   *
   * @param blockSize the blockSize to use by this Stream.
   */
  public void setBlockSize(int blockSize) {
    // Only the stored value changes; the content info receives it the next time toASN1Object runs.
    this.blockSize_=blockSize;
  }


  /**
   * Get the blocksize this stream is using.
   *
   * @return int the blockSize.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Decode the encryptedData content from the given stream. The content must
   * have one of the following formats: a) simply the EncryptedData sequence,
   * b) an OPTIONAL oid (id-encryptedData) followed by a [0] EXPLICIT element
   * followed by the EncryptedData data. This format may have a length of INDEF.
   *
   * @param inputStream stream providing the encoded encryptedData.
   * @throws IOException         if reading from the given stream fails.
   * @throws CMSParsingException if data cannot be parsed into a valid EncryptedData structure.
   */
  public void decode(InputStream inputStream)
      throws IOException, CMSParsingException {

    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }

    DerInputStream encodedEncryptedData = ((DerInputStream) inputStream).readSequence();

    /*
     * The optional content type oid (id-encryptedData) is followed by the
     * tagged element. May have a length of INDEF, or not!
     */
    if (encodedEncryptedData.nextTag() == 0x06) {
      ObjectID contentTypeOid = encodedEncryptedData.readObjectID();
      if (!contentTypeOid.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      derStream = encodedEncryptedData.readContextSpecific().readSequence();
    } else {
      derStream = encodedEncryptedData;
    }


    version_ = derStream.readInteger().intValue();

    // decode the EncryptedContentInfo (Stream)
    encryptedContentInfo_ = new EncryptedContentInfoStream(derStream);

    // The content is read lazily, so the unprotected attributes can only be parsed once the caller
    // has read the encrypted content to its end; this wrapper calls notifyEOF at that point.
    encryptedContentInfo_.contentStream = new NotifyEOFInputStream(encryptedContentInfo_.contentStream);
    ((NotifyEOFInputStream)encryptedContentInfo_.contentStream).addEOFListener(this);


    // unprotected attributes are parsed in notifyEOF at the end of the content
  }


  /**
   * Setup this stream for encryption with a password, using an iteration
   * count of 10000. The internal encryption-algorithm, mode, and padding are
   * determined from the given algorithm identifier.
   * <p/>
   * If algorithm parameters other than the salt and iteration count have to be
   * set, use the method <code>setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)</code>.
   *
   * @param encryptionAlgorithmId information about the encryption algorithm
   * @param password              The user's secret as a char array
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported
   * @throws InvalidKeyException      if the secret key cannot be created.
   */
  public void setupCipher(AlgorithmID encryptionAlgorithmId, char[] password)
      throws NoSuchAlgorithmException, InvalidKeyException {
    // Uses a default iteration count of 10000.
    setupCipher(encryptionAlgorithmId, password, 10000);
  }


  /**
   * Setup this stream for encryption with a password. The internal
   * encryption-algorithm, mode, and padding are determined from the given
   * algorithm identifier. A random salt is generated and set together with
   * the iteration count as parameters of the given algorithm identifier.
   * <p/>
   * If algorithm parameters other than the salt and iteration count have to be
   * set, use the method <code>setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)</code>.
   *
   * @param encryptionAlgorithmId information about the PBE encryption algorithm
   * @param password              The user's secret as a char array
   * @param iterationCount        for the key derivation
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported
   * @throws InvalidKeyException      if the secret key cannot be created or the cipher
   *                                  cannot be initialized.
   */
  public void setupCipher(AlgorithmID encryptionAlgorithmId, char[] password, int iterationCount)
      throws NoSuchAlgorithmException, InvalidKeyException {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    AlgorithmParameterSpec parameterSpec;

    try {
      // The parameters must be created before key derivation, because this call writes the salt
      // and count into the algorithm identifier.
      parameterSpec = createParameterSpec(encryptionAlgorithmId, iterationCount);
      Key secretKey = securityProvider.getPBEKey(password, encryptionAlgorithmId);
      encryptedContentInfo_.setupCipher(encryptionAlgorithmId, secretKey, parameterSpec);
    } catch (Exception ex) {
      // Every failure is reported as InvalidKeyException with the cause's message.
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }


  /**
   * Setup this stream for encryption with a given key. The parameterSpec might be for example of type IVParameterSpec.
   *
   * @param encryptionAlgorithmId the encryption algorithm
   * @param secretKey             the secret key
   * @param parameterSpec         the algorithm parameters to use
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported by the SecurityProvider.
   * @throws InvalidKeyException      if the given key or parameters could not be used.
   */
  public void setupCipher(AlgorithmID encryptionAlgorithmId, Key secretKey, AlgorithmParameterSpec parameterSpec)
      throws NoSuchAlgorithmException, InvalidKeyException {
    try {
      encryptedContentInfo_.setupCipher(encryptionAlgorithmId, secretKey, parameterSpec);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.toString());
    }
  }


  /**
   * Setup this EncryptedDataStream for decryption with a password. The PBE
   * parameters are taken from the content encryption algorithm.
   *
   * @param passWord     the passWord to be used
   * @throws NoSuchAlgorithmException       if the given Algorithm is not supported by the SecurityProvider.
   * @throws InvalidAlgorithmParameterException if the parameters could not be obtained from the algorithm.
   * @throws InvalidParameterSpecException      if the parameterSpec could not be instantiated for the stored
   *                                        parameters.
   * @throws InvalidKeyException              if the secret key cannot be created or the cipher cannot be
   *                                        initialized.
   */
  public void setupCipher(char[] passWord)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidParameterSpecException, InvalidKeyException {

    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    AlgorithmID encryptionAlgorithmId;

    // For decryption the salt and iteration count come from the parameters of the algorithm
    // identifier that was parsed.
    encryptionAlgorithmId = encryptedContentInfo_.getContentEncryptionAlgorithm();
    AlgorithmParameters algorithmParams;

    algorithmParams = securityProvider.getAlgorithmParameters(encryptionAlgorithmId, "PBE");

    // The PBEParameterSpec class object is looked up once and cached in a static field.
    AlgorithmParameterSpec parameterSpec = algorithmParams.getParameterSpec(
        (pbeParameterSpecClass != null) ? pbeParameterSpecClass
            : (pbeParameterSpecClass = classForName("javax.crypto.spec.PBEParameterSpec")));
    try {
      Key secretKey = securityProvider.getPBEKey(passWord, encryptionAlgorithmId);
      encryptedContentInfo_.setupCipher(secretKey, parameterSpec);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }


  /**
   * Setup this EncryptedDataStream for decryption.
   *
   * @param secretKey     the key to be used
   * @throws NoSuchAlgorithmException if the content encryption algorithm is not supported by the SecurityProvider.
   * @throws InvalidKeyException      in case of an invalid key or if the cipher cannot be initialized.
   */
  public void setupCipher(Key secretKey)
      throws NoSuchAlgorithmException, InvalidKeyException {

    try {
      encryptedContentInfo_.setupCipher(secretKey);
    } catch (InvalidKeyException ex) {
      // Key and algorithm exceptions are passed on unchanged; only a CMSException is converted to
      // InvalidKeyException.
      throw ex;
    } catch (NoSuchAlgorithmException ex) {
      throw ex;
    } catch (CMSException ex) {
      throw new InvalidKeyException(ex.toString());
    }
  }




  /**
   * Create PBE parameters with a random 8 byte salt and the given iteration
   * count and set them as parameters of the given algorithm identifier.
   *
   * @param keyEncryptionAlgor      the algorithm to use.
   * @param iterationCount          the iteration count to use
   * @return AlgorithmParameterSpec the AlgorithmParameterSpec.
   * @throws NoSuchAlgorithmException           if the SecurityProvider cannot provide the required resources.
   * @throws InvalidAlgorithmParameterException if the parameters cannot be created.
   * @throws InvalidParameterSpecException      if the parameters cannot be created.
   */

  AlgorithmParameterSpec createParameterSpec(AlgorithmID keyEncryptionAlgor, int iterationCount)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidParameterSpecException {

    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    SecureRandom random = securityProvider.getSecureRandom();

    // A new random 8-byte salt is drawn on every call.
    byte[] salt = new byte[8]; // 8 byte salt
    random.nextBytes(salt);


    AlgorithmParameterSpec parameterSpec;
    {
      parameterSpec = new PBEParameterSpec(salt, iterationCount);
    }

    // Stored as SEQUENCE { OCTET STRING salt, INTEGER count } in the algorithm identifier, which
    // is the form setupCipher(char[]) reads back for decryption.
    SEQUENCE algorithmParameter = new SEQUENCE();
    algorithmParameter.addComponent(new OCTET_STRING(salt));
    algorithmParameter.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));

    keyEncryptionAlgor.setParameter(algorithmParameter);

    return parameterSpec;
  }


  /**
   * Set the unprotected attributes of this encryptedData structure.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
    this.unprotectedAttrs_ = unprotectedAttrs;
    // Any non-null array, even an empty one, sets version 2, but toASN1Object writes no [1]
    // element for an empty array.
    if (this.unprotectedAttrs_ != null) {
      version_ = 2;
    } else {
      version_ = 0;
    }
  }

  /**
   * Get the type of this content. Will always be ObjectID.cms_encryptedData.
   *
   * @return the type of this content.
   * @see iaik.cms.ContentStream#getContentType()
   */
  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }

  /**
   * Get the version of this encryptedData structure. It is either 0 if no
   * unprotected attrs are set or 2 if unprotected attrs have been set.
   *
   * @return int the version of this EncryptedDataStream.
   */
  public int getVersion() {
    return version_;
  }


  /**
   * Get the unprotected attributes of this EncryptedDataStream.
   *
   * @return The unprotected attributes as attribute array.
   */
  public Attribute[] getUnprotectedAttributes() {
    if (unprotectedAttrs_ == null) {
      // Returns an empty array rather than null and stores it, so getVersion does not change.
      unprotectedAttrs_ = new Attribute[0];
    }
    return unprotectedAttrs_;
  }


  /**
   * Returns the unprotected attribute with the given type.
   *
   * @param type the type of the to return attribute.
   * @return the unprotected attribute with the given type or null if not
   *         available in this EncryptedDataStream object.
   */
  public Attribute getUnprotectedAttribute(ObjectID type) {
    if (unprotectedAttrs_ != null) {
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        // Returns the first match only; later attributes of the same type are not reached.
        if (unprotectedAttrs_[i].getType().equals(type)) {
          return unprotectedAttrs_[i];
        }
      }
    }
    return null;
  }


  /**
   * Get the decrypted content as stream.
   *
   * @return the decrypted content as stream.
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }


  /**
   * Set the inputstream providing the data to be wrapped.
   *
   * @param initialContentInputStream The initialContentInputStream to set.
   * @see iaik.cms.ContentStream#setInputStream(java.io.InputStream)
   */
  public void setInputStream(InputStream initialContentInputStream) {
    if (encryptedContentInfo_ != null) {
      encryptedContentInfo_.setInputStream(initialContentInputStream);
    } else {
      // Thrown when this object was created with no content info and nothing was decoded into it.
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
  }


  /**
   * Return this EncryptedDataStream as ASN.1 object, using the block size
   * of this stream.
   *
   * @return this content as ASN1 data type.
   * @throws CMSException if this content cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Return this EncryptedDataStream as ASN.1 object.
   *
   * @param blockSize the block size to use; if not positive, the block size of this stream is used
   * @return this content as ASN1 data type
   * @throws CMSException if this content cannot be encoded.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    // This form is always indefinite length, whatever the block size.
    SEQUENCE encodedEncryptedData = new SEQUENCE(true);
    encodedEncryptedData.addComponent(new INTEGER(version_));
    ASN1Object encodedEncryptedContentInfo = encryptedContentInfo_.toASN1Object();
    encodedEncryptedData.addComponent(encodedEncryptedContentInfo);
    try {
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object encodedUnprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        encodedEncryptedData.addComponent(new CON_SPEC(1, encodedUnprotectedAttrs, true));
      }
    } catch (CodingException ex) {
      throw new CMSException("Error encoding unprotetced attributes: " + ex.getMessage());
    }

    return encodedEncryptedData;
  }


  /**
   * Write this EncryptedDataStream to the given stream.
   *
   * @param out               the stream to write to.
   * @throws IOException if I/O errors occur
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  /**
   * Write this EncryptedDataStream to the given stream, using the given block size.
   *
   * @param out       the stream to write to.
   * @param blockSize the block size to use.
   * @throws IOException if I/O errors occur
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  /**
   * Parse unprotected attributes from inputstream if unprotectedAttrs_ are
   * present.
   *
   * @throws IOException if I/O errors occur
   */
  public void notifyEOF() throws IOException {
    // try to parse optional unprotected attributes
    if (derStream.nextIsContextSpecific()) {
      try {
        // The tag number read must be 1, the [1] tag for unprotectedAttrs.
        int tag = derStream.readContextSpecific(17);
        if (tag != 0x01) {
          throw new IOException("Error parsing unprotected attributes. Invalid tag: " + tag);
        }
        ASN1Object encodedUnprotectedAttrs = DerCoder.decode(derStream);
        unprotectedAttrs_ = CMSAttributes.parseAttributes(encodedUnprotectedAttrs);
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // read the end-of-contents octets (IAIK provider version 3.16 or later)
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derStream.readEOC();
    }
  }


  /**
   * Get the encryptedContentInfoStream defined by this EncryptedDataStream.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }


  /**
   * Return an informative string representation of this object.
   *
   * @return A string representation of this object.
   * @see EncryptedContentInfoStream#toString()
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Return an informative string representation of this object.
   *
   * @param contentOnly only included for conformance to the Content interface.
   * @return A string representation of this object.
   * @see iaik.cms.ContentStream#toString(boolean)
   */
  public String toString(boolean contentOnly) {
    StringBuffer out = new StringBuffer();
    out.append("Version: " + version_ + "\n");
    out.append("EncryptedContentInfo: {\n");
    if (encryptedContentInfo_ != null) {
      Utils.printIndented(encryptedContentInfo_.toString(), true, out);
    }
    out.append("\n}\n");
    if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
      out.append("Unprotected Attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, out);
      }
      out.append("\n}\n");
    }
    return out.toString();
  }

  /**
   * Load the class with the given name.
   *
   * @param className the name of the class to be loaded.
   * @return the retrieved class object.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // A missing standard class is reported as an Error rather than a checked exception.
      NoClassDefFoundError err = new NoClassDefFoundError(cnfe.getMessage());
      throw err;
    }
  }

  /**
   * Filled on first use by setupCipher(char[]); concurrent first calls may each load the class.
   */
  static Class pbeParameterSpecClass;


}
