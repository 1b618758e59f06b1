package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class wraps arbitrary binary data of a specific application. The type of the vadid data is unkonwn.
 * <p>
 * This Stream supports the CMS type <i>id-data</i>.
 * <p>
 * The corresponding ASN.1 representation is:
 * <pre>
 * <code>
 * id-data OBJECT IDENTIFIER ::= { iso(1) member-body(2) US(840)
 *        rsadsi(113549) pkcs(1) pkcs7(7) 1 }
 *
 * Data ::= OCTET STRING
 * </code>
 * </pre>
 *
 * A DataStream enables parsing <i>data</i> wrapped into a ContentInfo structure. It wraps the data in a stream, so the data does
 * not have to be held in memory.
 */
public class DataStream implements ContentStream {

  /**
   * Wrapped rawData.
   */
  protected InputStream inputStream_;

  /**
   * The block buffer size to use for the ASN.1 representation.
   */
  protected int blockSize_ = 2048;

  /**
   * Debug mode?
   */
  private static boolean debugMode = false;

  static {
    // debugMode starts false, so this is always false. The call also ensures the banner is
    // printed.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Construct a new empty Data Stream.
   */
  protected DataStream() {
  }

  /**
   * Create a new Data Stream from the supplied InputStream and set the block size to use for the ASN.1 encoding of the CMS
   * ContentIfo content object. A value not greater than zero keeps the default block size. A new ASN.1 block ist fored after every
   * <i>blocksize</i> bytes.
   *
   * @param in
   *          The InputStream holding the data this CMS Data Object wraps
   * @param blockSize
   *          The block size to use for the ASN.1 encoding
   */
  public DataStream(InputStream in, int blockSize) {
    this();
    inputStream_ = in;
    // Values not greater than zero keep the default of 2048.
    if (blockSize > 0) {
      blockSize_ = blockSize;
    }
  }

  /**
   * Creates a new Data Stream from a ASN.1 representation supplied by the InputStream. For the parsing of the inner objects it
   * instantiates DerInputStream objects if the supplied InputStream is no DerInputStream.
   *
   * @param in
   *          The input stream where the encoding is read from
   * @exception IOException
   *              If reading from the stream or the inner parsing triggers an IO error
   * @exception CMSParsingException
   *              If an ASN.1 parsing error occurs during reading
   */
  public DataStream(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Decodes this Data Stream from a ASN.1 representation supplied by the InputStream. For the parsing of the inner objects it
   * instantiates DerInputStream objects if the supplied InputStream is no DerInputStream.
   *
   * @param in
   *          the input stream where the encoding is read from
   * @exception IOException
   *              If reading from the stream or the inner parsing triggers an IO error
   * @exception CMSParsingException
   *              If an ASN.1 parsing error occurs during reading
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    if (in == null) {
      throw new IOException("Cannot decode a null object!");
    }
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    // The content may be wrapped into a ContentInfo, which is a
    // SEQUENCE of the content type and the context specific content
    int firstTag = ((DerInputStream) in).nextTag();
    DerInputStream inTmp = null;
    // Tag 16 is a ContentInfo SEQUENCE; only the id-data type is accepted in it.
    if (firstTag == 16) {
      inTmp = ((DerInputStream) in).readSequence();
      if (!inTmp.readObjectID().equals(ObjectID.cms_data)) {
        throw new CMSParsingException("Content type not Data!");
      }

      inTmp = inTmp.readContextSpecific();
    } else {
      // or only just here ...

      // before anything else read the very first tag - it must be the
      // OCTET STRING identifier
      if (firstTag == 4) {
        // Tag 4 is OCTET STRING. The stream is still positioned at that tag.
        inTmp = (DerInputStream) in;
      } else {
        // A wrong tag here raises IOException, not CMSParsingException.
        throw new IOException("Next tag no OCTET STRING!");
      }
    }

    // and read the len and encoded bytes
    inputStream_ = Utils.unwrapOctetStream(inTmp);
  }

  /**
   * Sets the ASN.1 data buffer size.
   *
   * @param blockSize
   *          the size of the ASN.1 buffer in bytes. A value not greater than zero sets it to unknown.
   */
  public void setBlockSize(int blockSize) {
    // Unlike the constructor, this does no check, so zero or a negative value makes toASN1Object
    // build one unsplit OCTET STRING.
    blockSize_ = blockSize;
  }

  /**
   * Returns the implementing stream's current data buffer size.
   *
   * @return int the size of the buffer in bytes.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Returns the object identifier of the Data content type <i>id-data</i>.
   *
   * @return ObjectID The object identifier of the Data content type.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_data;
  }

  /**
   * Returns the wrapped data as a stream.
   *
   * @return InputStream The wrapped rawData.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Returns ASN.1 representation of the rawData Stream.
   *
   * @return ASN1Object The rawData as an Data type.
   * @exception CMSException
   *              If the representation cannot be created.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (blockSize_ > 0) {
      return new OCTET_STRING(inputStream_, blockSize_);
    } else {
      return new OCTET_STRING(inputStream_);
    }
  }

  /**
   * This method writes the ASN.1 data representation to a stream.
   *
   * @param out
   *          The stream to which should be written.
   * @exception IOException
   *              If a IO error occurs or the ASN.1 representation cannot be created.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Returns a String representation of this DataStream object.
   *
   * @return String the string representation of the DataStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of this DataStream object.
   *
   * @param verbose
   *          This flag signals how much information is desired to be outputted.
   * @return String the string representation of the DataStream object.
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();
    if (inputStream_ != null) {
      result.append("Content: data supplied from input stream.");
    } else {
      result.append("no content!");
    }
    return result.toString();
  }
}
