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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS structure EncryptedData.
 */
public class EncryptedData extends EncryptedDataStream implements Content {

  /**
   * The constructor.
   */
  protected EncryptedData() {
    // A block size of -1 leaves toASN1Object free to fall back to a non-positive size, which
    // yields a definite-length SEQUENCE instead of the indefinite-length encoding used by the
    // stream superclass.
    blockSize_ = -1;
  }


  /**
   * Create new EncryptedData from given EncryptedContentInfo.
   *
   * @param encryptedContentInfo_ the content to be decrypted.
   */
  public EncryptedData(EncryptedContentInfo encryptedContentInfo_) {
    // Delegates first so blockSize_ is set to -1 before the supplied content info is stored.
    this();
    this.encryptedContentInfo_ = encryptedContentInfo_;
  }


  /**
   * Create new EncryptedData from given raw content.
   *
   * @param content the raw data to be encrypted.
   */
  public EncryptedData(byte[] content) {
    // Raw bytes are always tagged as plain CMS data content.
    this(ObjectID.cms_data, content);
  }


  /**
   * Create new EncryptedData with the given raw enclosed content and with
   * the given content type. The content must be already encoded accordingly
   * to the given content type.
   *
   * @param contentType    the type of the encoded content.
   * @param encodedContent content to be encrypted.
   */
  public EncryptedData(ObjectID contentType, byte[] encodedContent) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, encodedContent);
  }


  /**
   * Create new EncryptedData from given encoded data. The content must have
   * the following format: an OPTIONAL oid (id-encryptedData) followed by
   * a [0] EXPLICIT element followed by the EncryptedData data. This format
   * may have a length of INDEF.
   *
   * @param encodedEncryptedData the encoded EncryptedData of a CMS data structure.
   * @throws CMSParsingException if the data cannot be parsed to a valid EncryptedData structure.
   * @see iaik.asn1.ObjectID#cms_encryptedData
   */
  public EncryptedData(ASN1Object encodedEncryptedData) throws CMSParsingException {
    this();
    decode(encodedEncryptedData);
  }


  /**
   * Create new EncryptedData from given ASN.1 encoded data.
   *
   * @param inputStream stream providing the encoded EncryptedData of a CMS data structure.
   * @throws IOException         if reading from the given input stream fails.
   * @throws CMSParsingException if data cannot be parsed to a valid EncryptedData structure.
   * @see iaik.asn1.ObjectID#cms_encryptedData
   */
  public EncryptedData(InputStream inputStream) throws IOException, CMSParsingException {
    this();
    decode(inputStream);
  }


  /**
   * Decode the given ASN.1 representation of an encryptedData data structure.
   * The content must have one of the following formats: a) simply the
   * EncryptedData sequence, b) an OPTIONAL oid (id-encryptedData) followed by
   * a [0] EXPLICIT element followed by the EncryptedData data. This format may
   * have a length of INDEF.
   *
   * @param encodedEncryptedData the ASN.1 representation of the encryptedData
   *                             data structure.
   * @throws CMSParsingException if decoding was not successful.
   */
  public void decode(ASN1Object encodedEncryptedData)
      throws CMSParsingException {

    // The object is re-encoded and parsed again as a stream, so both decode paths share one
    // parser.
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(encodedEncryptedData)));
    } catch (Exception e) {
      // Any encoding or parsing failure is reported as a CMSParsingException carrying only the
      // message text.
      throw new CMSParsingException(e.getMessage());
    }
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

    // Wraps a plain stream so the DER reading methods are available; an existing DerInputStream is
    // used as is.
    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }

    DerInputStream encodedEncryptedData;
    encodedEncryptedData = ((DerInputStream) inputStream).readSequence();
    DerInputStream encryptedDataInputStream;
    /*
     * The optional content type oid (id-encryptedData) is followed by the
     * tagged element. May have a length of INDEF, or not!
     */
    if (encodedEncryptedData.nextTag() == 0x06) {
      ObjectID contentTypeOid = encodedEncryptedData.readObjectID();
      // A ContentInfo wrapper naming any other content type is rejected rather than parsed.
      if (!contentTypeOid.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      encryptedDataInputStream = encodedEncryptedData.readContextSpecific().readSequence();
    } else {
      encryptedDataInputStream = encodedEncryptedData;
    }

    // The version is taken as read; it is not checked against whether unprotected attributes
    // follow.
    version_ = encryptedDataInputStream.readInteger().intValue();

    // decode the encrypted content
    encryptedContentInfo_ = new EncryptedContentInfo();
    // Unlike the stream superclass, the content info is read in full here, so the unprotected
    // attributes can be parsed at once instead of on end of content.
    encryptedContentInfo_.decode(encryptedDataInputStream);

    // decode unprotectedAttrs from the context specific element [1], if present
    if (encryptedDataInputStream.nextIsContextSpecific()) {
      try {
        // The tag number read must be 1, the [1] tag for unprotectedAttrs; any other
        // context-specific tag is rejected.
        int tag = encryptedDataInputStream.readContextSpecific(17);
        if (tag != 0x01) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + tag);
        }
        ASN1Object encodedUnprotectedAttrs = DerCoder.decode(encryptedDataInputStream);
        unprotectedAttrs_ = CMSAttributes.parseAttributes(encodedUnprotectedAttrs);
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // read the end-of-contents octets (IAIK provider version 3.16 or later)
    if (Utils.getIaikProviderVersion() >= 3.16) {
      encryptedDataInputStream.readEOC();
    }
  }


  /**
   * Get the decrypted content.
   *
   * @return the decrypted content.
   */
  public byte[] getContent() {
    // The cast holds because every constructor and decode here stores an EncryptedContentInfo, not
    // the stream variant.
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }


  /**
   * The <code>setInputStream</code> method is not supported by class
   * <code>EncryptedData</code>.
   * Use any of the constructors with a <code>byte[]</code> parameter.
   *
   * @param initialContentInputStream has no effect.
   * @throws RuntimeException if this method is called.
   */
  public void setInputStream(InputStream initialContentInputStream) {
    // This class holds its content as a byte array, so a content stream cannot be attached.
    throw new RuntimeException("Method not supported!");
  }


  /**
   * Return this EncryptedData as ASN.1 object.
   *
   * @param blockSize used by this stream for its internal algorithms.
   * @return this content as ASN1 data type.
   * @throws CMSException if this content cannot be encoded.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non-positive argument falls back to the stored block size, which is -1 unless setBlockSize
    // was called.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    encryptedContentInfo_.setBlockSize(blockSize);

    // A positive block size selects indefinite-length encoding; with the default -1 the SEQUENCE
    // is encoded with a definite length.
    SEQUENCE encodedEncryptedData = new SEQUENCE(blockSize > 0);
    encodedEncryptedData.addComponent(new INTEGER(version_));
    encodedEncryptedData.addComponent(encryptedContentInfo_.toASN1Object());

    try {
      // An empty attribute array is treated like null and writes no [1] element.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object encodedUnprotectedAttrs;
        encodedUnprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        encodedEncryptedData.addComponent(new CON_SPEC(1, encodedUnprotectedAttrs, true));
      }
    } catch (Exception e) {
      // Any failure building the attribute SET is reported as a CMSException.
      throw new CMSException("Error encoding unprotected attributes: " + e.getMessage());
    }
    return encodedEncryptedData;
  }


  /**
   * Get the ASN.1 DER encoded EncryptedData.
   *
   * @return the encoded EncryptedData as byte array.
   * @throws CMSException if this content cannot be encoded.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      // The no-argument toASN1Object passes -1, so the stored block size decides the encoding.
      DerCoder.encodeTo(toASN1Object(), bOut);
      return bOut.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

}
