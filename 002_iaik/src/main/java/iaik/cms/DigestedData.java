package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * DigestedData is a wrapper class for data representing Digest Content according to [RFC2630],
 * used by [RFC2630] as a part of ContentInfo.
 *
 * <pre>
 * DigestedData ::= SEQUENCE {
 *    version CMSVersion,
 *    digestAlgorithm  DigestAlgorithmIdentifier,
 *    encapContentInfo  EncapsulatedContentInfo,
 *    digest  Digest }
 *
 * Digest ::= OCTET STRING
 * </pre>
 */
public class DigestedData extends DigestedDataStream implements Content {

  /**
   * The data in the undigested context.
   */
  private byte[] content;

  /*
   * Protected constructor intended for subclasses
   */
  protected DigestedData() {
    // -1 is a non-positive block size, so by default toASN1Object produces definite-length
    // encoding.
    this.blockSize_ = -1;
  }

  /**
   * Create a DigestedData object with the given content and digest algorithm.
   *
   * @param content             the data that should be inserted into the DigestedData object
   * @param digestAlgorithm     the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @param mode		the DigestedData mode (1 = implicit, 2 = explicit)
   * @exception NullPointerException	if digestAlgorithm parameter equals <code>null</code>.
   * @exception CMSException            if the setup of the digest algorithm fails
   * @exception IllegalArgumentException	if mode parameter is neither implicit nor explicit.
   */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm, int mode)
      throws CMSException {
    this(ObjectID.cms_data, content, digestAlgorithm, mode);
  }

  /**
   * Create a DigestedData object with the given content type, content and digest algorithm.
   *
   * @param contentType		the type of the content
   * @param content             the data that should be inserted into the DigestedData object
   * @param digestAlgorithm     the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @param mode		the DigestedData mode (1 = implicit, 2 = explicit)
   * @exception NullPointerException	if digestAlgorithm parameter equals <code>null</code>.
   * @exception CMSException            if the setup of the digest algorithm fails
   * @exception IllegalArgumentException	if mode parameter is neither implicit nor explicit.
   */
  public DigestedData(ObjectID contentType, byte[] content,
      AlgorithmID digestAlgorithm, int mode) throws CMSException {
    this(contentType, content, digestAlgorithm, mode, null);
  }

  /**
   * Create a DigestedData object with the given content type, content and digest algorithm.
   *
   * @param contentType_			the type of the content
   * @param content                 the data that should be inserted into the DigestedData object
   * @param digestAlgorithm         the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @param mode_			the DigestedData mode (1 = implicit, 2 = explicit)
   * @param securityProvider_	the security provider
   * @exception NullPointerException	if digestAlgorithm parameter equals <code>null</code>.
   * @exception CMSException		if the setup of the digest algorithm fails
   * @exception IllegalArgumentException	if mode parameter is neither implicit nor explicit.
   * @see SecurityProvider
   */
  public DigestedData(ObjectID contentType_, byte[] content,
      AlgorithmID digestAlgorithm, int mode_,
      SecurityProvider securityProvider_) throws CMSException {

    this();

    // The checks run before any field is assigned.
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }
    if (mode_ != 1 && mode_ != 2) {
      throw new IllegalArgumentException("Illegal mode specification: "
          + mode_ + "! Expected " + 1
          + " (implicit) or " + 2
          + " (explicit)");
    }

    this.securityProvider_ = securityProvider_;
    this.contentType_ = contentType_;
    this.mode_ = mode_;
    this.content = content;

    // contentType_ must not be null. Any type other than data sets version 2.
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 2;
    }

    // implicit mode: the content is encapsulated
    if (mode_ == 1) {
      // Implicit mode embeds the content. Explicit mode carries only the type, and the content
      // travels separately.
      this.encapContentInfo_ = new EncapsulatedContentInfo(content, this.contentType_);
    } else {
      this.encapContentInfo_ = new EncapsulatedContentInfo(this.contentType_);
    }
    // A clone is stored, so later changes to the caller's AlgorithmID do not reach this object.
    this.digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();

    try {
      // false stores the hash as digestValue, the field that toASN1Object writes as Digest. Null
      // content fails here and comes out as a CMSException.
      setupMessageDigest(digestAlgorithm_, false);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Constructs an explicit DigestedData with the given contentType and digest value.
   * @param contentType_ The contentType of the empty DigestedData object
   * @param digestAlgorithm_ digest algorithm
   * @param digestValue digest value
   */
  public DigestedData(ObjectID contentType_,
      AlgorithmID digestAlgorithm_, byte[] digestValue) {
    this();

    if (digestAlgorithm_ == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }

    // Explicit mode with a caller-supplied digest: no hash is computed and the algorithm is stored
    // as given, not cloned.
    this.mode_ = 2;
    this.contentType_ = contentType_;
    this.encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
    this.digestAlgorithm_ = digestAlgorithm_;
    this.digestValue = digestValue;

    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 2;
    }
  }

  /**
   * Constructs a DigestedData by parsing the given ASN.1 object structure.
   * @param digestedData the ASN.1 structure
   * @throws CMSParsingException if parsing fails
   */
  public DigestedData(ASN1Object digestedData) throws CMSParsingException {
    this(digestedData, null);
  }

  /**
   * Constructs a DigestedData by parsing the given ASN.1 object structure.
   * @param digestedData the ASN.1 structure
   * @param securityProvider_ the security provider
   * @throws CMSParsingException if parsing fails
   */
  public DigestedData(ASN1Object digestedData, SecurityProvider securityProvider_) throws CMSParsingException {
    this();
    this.securityProvider_ = securityProvider_;
    decode(digestedData);
  }

  /**
   * Constructs a DigestedData by parsing the given input stream.
   * @param in the input stream
   * @throws CMSParsingException if parsing fails
   */
  public DigestedData(InputStream in) throws IOException, CMSParsingException {
    this(in, null);
  }

  /**
   * Constructs a DigestedData by parsing the given input stream.
   * @param in the input stream
   * @param securityProvider_ the security provider
   * @throws CMSParsingException if parsing fails
   */
  public DigestedData(InputStream in, SecurityProvider securityProvider_) throws IOException, CMSParsingException {
    this();
    this.securityProvider_ = securityProvider_;
    decode(in);
  }

  /**
   * Create a DigestedData object and compute the digest over the given content.
   *
   * @param content		the data that should be inserted into the DigestedData object
   * @param digestAlgorithm 	the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @exception NoSuchAlgorithmException if the setup of the digest algorithm fails
   */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm)
      throws NoSuchAlgorithmException {
    this(content, digestAlgorithm, null);
  }

  /**
   * Create a DigestedData object, compute the digest over the given content.
   *
   * @param content             the data that should be inserted into the DigestedData object
   * @param digestAlgorithm_     the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @param securityProvider_ the security provider
   * @exception NoSuchAlgorithmException if the setup of the digest algorithm fails
   * @see SecurityProvider
   */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm_,
      SecurityProvider securityProvider_) throws NoSuchAlgorithmException {
    this();
    this.securityProvider_ = securityProvider_;
    this.content = content;
    this.mode_ = 2;

    this.digestAlgorithm_ = digestAlgorithm_;
    // true stores the hash in computedDigest, so digestValue stays unset here.
    setupMessageDigest(digestAlgorithm_, true);
  }

  /**
   * Computes the digest over the content.
   *
   * @param digestAlgorithm 	the algorithm used for content digesting ({@link iaik.asn1.structures.AlgorithmID})
   * @param storeComputed        <code>true</code> to store the result as computed digest,
   *                             <code>false</code> to store it as digest value
   *
   * @exception NoSuchAlgorithmException if no content is set or the setup of the digest algorithm fails
   */
  protected void setupMessageDigest(
      AlgorithmID digestAlgorithm, boolean storeComputed)
      throws NoSuchAlgorithmException {

    SecurityProvider local_securityProvider_ = securityProvider_;
    if (local_securityProvider_ == null) {
      local_securityProvider_ = SecurityProvider.getSecurityProvider();
    }

    // Null content is reported as NoSuchAlgorithmException, which callers rewrap. An empty array
    // is hashed normally.
    if (content == null) {
      throw new NoSuchAlgorithmException("No content to digest!");
    }

    // storeComputed decides which field receives the hash; the other field is left untouched.
    if (storeComputed) {
      computedDigest = local_securityProvider_.getHash(digestAlgorithm, content);
    } else {
      digestValue = local_securityProvider_.getHash(digestAlgorithm, content);
    }
  }

  /**
   * Decodes the given ASN.1 structure checks the content type.
   * @param structure the structure to decode
   * @exception iaik.cms.CMSParsingException if the parsing of the DigestedData fails
   */
  public void decode(ASN1Object structure) throws CMSParsingException {
    try {
      // The structure is re-encoded to DER so that both decode paths share the one stream parser.
      // IOExceptions are reported as CMSParsingException.
      decode(new ByteArrayInputStream(DerCoder.encode(structure)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Parses from the given DER encoded input stream.
   *
   * @param data                the InputStream with the data for constructing the object
   * @exception iaik.cms.CMSParsingException if the parsing of the DigestedData fails
   * @exception java.io.IOException            if an error occurs during reading
   */
  public void decode(InputStream data) throws IOException, CMSParsingException {
    DerInputStream der = null;
    // An existing DerInputStream is reused so reading continues at its current position.
    if (data instanceof DerInputStream) {
      der = (DerInputStream) data;
    } else {
      der = new DerInputStream(data);
    }

    DerInputStream digestedDataStream = der.readSequence();

    DerInputStream digestedDataSequence = null;

    // Tag 0x06 is an ASN.1 OBJECT IDENTIFIER, so the input is wrapped in a ContentInfo: a type OID
    // followed by a [0] tagged DigestedData sequence. Any other tag means the bare DigestedData
    // sequence.
    int tag = digestedDataStream.nextTag();

    // optional ContentInfo
    if (tag == 0x06) {
      ObjectID cType = digestedDataStream.readObjectID();
      if (!cType.equals(ObjectID.cms_digestedData)) {
        throw new CMSParsingException(
            "Content type not DigestedData!");
      }
      digestedDataSequence = digestedDataStream.readContextSpecific()
          .readSequence();
    } else {
      digestedDataSequence = digestedDataStream;
    }

    // version - INTEGER (range 0-max)
    version_ = digestedDataSequence.readInteger().intValue();

    // digestAlgorithm - ALGORITHM IDENTIFIER
    digestAlgorithm_ = new AlgorithmID(digestedDataSequence);

    // The fields must be read in sequence order: version, algorithm, encapsulated content info,
    // digest.
    encapContentInfo_ = new EncapsulatedContentInfo(digestedDataSequence);
    contentType_ = encapContentInfo_.getContentType();
    // Without encapsulated content the data is detached and treated as explicit mode.
    if (!encapContentInfo_.hasContent()) {
      mode_ = 2;
    } else {
      content = ((EncapsulatedContentInfo) encapContentInfo_).getContent();
      try {
        // The hash of the parsed content goes to computedDigest. The received Digest field is read
        // next into digestValue and stays the value as transmitted.
        setupMessageDigest(digestAlgorithm_, true);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
    }

    // digest - OCTET STRING
    digestValue = digestedDataSequence.readOctetStringByteArray();

    // Only newer provider versions get an explicit read of the end-of-contents octets here,
    // because the inner sequence may be indefinite-length BER.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      // here the inner seq may have BER encoding,
      // so read end-of-content
      digestedDataSequence.readEOC();
    }
  }

  /**
   * Returns an InputStream for reading the content.
   *
   * @return                    the InputStream providing the content or <code>null</code> if no content is set
   */

  public InputStream getInputStream() {
    // Returns null rather than an empty stream when there is no content.
    if (content == null) {
      return (null);
    } else {
      return (new ByteArrayInputStream(content));
    }
  }

  /**
   * Returns the data in the undigested content. The data may be <code>null</code> if e.g. a detached version of
   * the DigestedData object was received.
   * @return the data or <code>null</code>.
   */

  public byte[] getContent() {
    // The internal array itself is returned, not a copy.
    return content;
  }

  /**
   * Sets the content this DigestedData represents.
   *
   * @param content             the content
   * @exception iaik.cms.CMSException if the digest algorithm was not initialized properly
   */
  public void setContent(byte[] content) throws CMSException {
    this.content = content;
    // Null content only clears the field; both digests stay as they were.
    if (content != null) {
      try {
        // If a digest value already exists, whether parsed or given, the new hash goes to
        // computedDigest and digestValue is kept. Otherwise the hash becomes digestValue and, in
        // implicit mode, the content is embedded as well.
        boolean storeComputed = (digestValue != null);
        setupMessageDigest(digestAlgorithm_, storeComputed);
        if (!storeComputed && mode_ == 1) {
          if (encapContentInfo_ == null) {
            encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
          }
          ((EncapsulatedContentInfo) encapContentInfo_).setContent(content);
        }
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }
  }

  /**
   * Returns the ASN.1 DER encoded octet string for this object.
   *
   * @return                    the ASN.1 DER encoded octet string contained in this object
   * @exception iaik.cms.CMSException       if an error occurs during ASN.1 DER encoding
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bOut);
      return bOut.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the ASN1Object for this object.
   *
   * @param blockSize the block size; if not positive, the block size of this object is used;
   *                  a positive value selects indefinite length encoding
   * @return                    the ASN1Object representing this class
   * @exception CMSException       if the ASN1 reflection of this element fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (digestAlgorithm_ == null) {
      throw new CMSException("No digest algorithm set!");
    }

    if (encapContentInfo_ == null) {
      throw new CMSException("No content info set!");
    }

    // A non-positive argument falls back to blockSize_, which is -1 unless changed. A positive
    // size gives indefinite-length encoding, and -1 gives definite length.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }
    // The block size must reach the encapsulated content info before it is encoded.
    encapContentInfo_.setBlockSize(blockSize);

    SEQUENCE digestedData = new SEQUENCE((blockSize > 0));
    digestedData.addComponent(new INTEGER(version_));
    digestedData.addComponent(digestAlgorithm_.toASN1Object());
    digestedData.addComponent(encapContentInfo_.toASN1Object());
    // Only digestValue is encoded, never computedDigest.
    digestedData.addComponent(new OCTET_STRING(digestValue));

    return digestedData;
  }

  /**
   * Returns a string representation of the object
   * @param dumpCertificates flag passed on to the string representation of the encapsulated content info
   * @return a string representation of the object
   */
  public String toString(boolean dumpCertificates) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");

    // digest algorithm
    sb.append("DigestAlgorithm: ");
    if (digestAlgorithm_ != null) {
      sb.append(digestAlgorithm_.getName());
    }

    sb.append("\n");

    // encapsulated content info
    sb.append("EncapsulatedContentInfo: {\n");
    if (encapContentInfo_ != null) {
      Utils.printIndented(
          encapContentInfo_.toString(dumpCertificates),
          true,
          sb);
    }
    sb.append("\n}\n");

    sb.append("Digest: ");
    if (digestValue != null) {
      sb.append(Util.toString(digestValue));
    }
    return (sb.toString());
  }

}
