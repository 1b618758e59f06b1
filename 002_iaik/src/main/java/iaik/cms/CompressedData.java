package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * A random access variant of CompressedDataStream.
 */
public class CompressedData extends CompressedDataStream implements Content {

  /**
   * The content data.
   */
  private byte[] content;

  /**
   * Indicates if the contents has already been compressed.
   */
  private boolean compressed;

  /**
   * Default Constructor.
   */
  protected CompressedData() {
    // -1 means no block size is configured, so toASN1Object uses definite-length encoding unless a
    // size is passed in.
    this.blockSize_ = -1;
    this.compressed = false;
  }

  /**
   * Creates a compressedData object.
   *
   * @param data                 data The plain data to compress.
   * @param compressionAlgorithm comressionAlgorithm The compression algorithm to use.
   * @param mode                 the mode: 1 (implicit) or 2 (explicit).
   * @exception NoSuchAlgorithmException if the compression algorithm is not supported by
   *                                     the implementation.
   * @exception IOException              if any error occurs while compressing data.
   * @exception NullPointerException     if any in the parameter values is not set.
   */
  public CompressedData(byte[] data, AlgorithmID compressionAlgorithm, int mode)
      throws NoSuchAlgorithmException, IOException {
    this(ObjectID.cms_data, data, compressionAlgorithm, mode, null);
  }

  /**
   * Creates a compressedData object.
   *
   * @param contentType          contentType The content type.
   * @param data                 data The plain data to compress.
   * @param compressionAlgorithm compressionAlgorithm The compression algorithm to use.
   * @param mode                 the mode: 1 (implicit) or 2 (explicit).
   * @exception NoSuchAlgorithmException if the compression algorithm is not supported by
   *                                     the implementation.
   * @exception IOException              if any error occurs while compressing data.
   * @exception NullPointerException     if any in the parameter values is not set.
   */
  public CompressedData(ObjectID contentType, byte[] data, AlgorithmID compressionAlgorithm, int mode)
      throws NoSuchAlgorithmException, IOException {
    this(contentType, data, compressionAlgorithm, mode, null);
  }

  /**
   * Creates a compressedData object.
   *
   * @param encapContentType_    contentType The content type.
   * @param data                 data The plain data to compress.
   * @param compressionAlgorithm compressionAlgorithm The compression algorithm to use.
   * @param mode                 the mode: 1 (implicit) or 2 (explicit).
   * @param securityProvider     the security provider; not used by this constructor.
   * @exception NoSuchAlgorithmException if the compression algorithm is not supported by
   *                                     the implementation.
   * @exception IOException              if any error occurs while compressing data.
   * @exception NullPointerException     if any of the parameter value is not set.
   */
  public CompressedData(ObjectID encapContentType_, byte[] data, AlgorithmID compressionAlgorithm, int mode,
                        SecurityProvider securityProvider) throws NoSuchAlgorithmException, IOException {
    this();
    if (encapContentType_ == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT
          + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    this.encapContentType_ = encapContentType_;
    this.mode = mode;
    // The algorithm ID and the data are cloned so later changes by the caller do not affect this
    // object.
    this.compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
    if (data != null) {
      this.content = (byte[]) data.clone();
      // Compression runs eagerly, so content holds the compressed bytes from this point onward.
      startCompression();
      this.compressed = true;
    }
  }

  /**
   * Constructs a <code>CompressedData</code> from DER-encoded
   * data in a given input stream.
   * <p/>
   * <b>Note: </b> The client should use
   * {@link iaik.asn1.ASN1Object#decode(InputStream) <code>ASN1Object.decode()</code>} for decoding a
   * compressedData type if the type of the compressedData is <b>not known a priori</b>.
   * </p>
   * 
   * @param inputStream
   *          an input stream containing DER encoded CompressedData type.
   * @exception IOException
   *              if an I/O error occurs decoding structure from the input stream.
   * @exception CMSParsingException
   *              if decoded structure is not a valid CompressedData type.
   * @exception NullPointerException
   *              if the input stream is null.
   * @see iaik.asn1.ASN1Object#decode(InputStream)
   * @see iaik.asn1.ASN1Object#decode(byte[])
   */
  public CompressedData(InputStream inputStream) throws IOException, CMSParsingException {
    this();
    this.decode(inputStream);
  }

  /**
   * Decodes this CompressedData from the given ASN.1 object.
   *
   * @param obj
   *          an ASN1Object containing DER encoded CompressedData type.
   * @exception CMSParsingException
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The ASN.1 object is re-encoded and parsed as a stream, so this method and the stream
      // constructor share one decoding path.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));

    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  void parseEncapContentInfo() throws IOException, CMSParsingException {
    encapContentInfo = new EncapsulatedContentInfo(contentSequence);
    encapContentType_ = encapContentInfo.getContentType();
    // enc. content present ?
    if (encapContentInfo.hasContent()) {
      // Embedded content means mode 1; without it the mode is 2 and content stays unset.
      this.mode = 1;
      content = ((EncapsulatedContentInfo) encapContentInfo).getContent();
    } else {
      this.mode = 2;
    }
  }

  /**
   * Returns an <code>InputStream</code> reading the content data.
   *
   * @return a stream of the content, or <code>null</code> if no content is set.
   * @exception IOException if any I/O error occurs while processing the data.
   * @exception NoSuchAlgorithmException if the compression algorithm is not
   *                                     supported by the implementation.
   */
  public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
    InputStream inputStream = null;
    // getContent() runs any pending compression first, so the stream reads processed bytes.
    getContent();
    if (content != null) {
      inputStream = new ByteArrayInputStream(content);
    }
    return inputStream;
  }

  /**
   * Returns the content data, processed by the compression engine if not done yet.<br>
   * This is simply an byte array without CMS (Implicit) tagging.
   *
   * @return the content data.
   * @exception NoSuchAlgorithmException if the requested algorithm is not supported by the implementation.
   * @exception IOException              if an error occurs while processing the data.
   */
  public byte[] getContent() throws NoSuchAlgorithmException, IOException {
    // The compressed flag keeps the engine from processing the same content twice; it is never
    // reset after that.
    if (!compressed && content != null) {
      startCompression();
      compressed = true;
    }
    return this.content;
  }

  /**
   * Sets the content.
   *
   * @param data    The content data; it is processed by the compression engine immediately.
   * @exception IOException              in case of an I/O error.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the implementation.
   */
  public void setContent(byte[] data) throws NoSuchAlgorithmException, IOException {
    // Setting null clears the content but leaves the compressed flag as it was.
    if (data == null) {
      this.content = null;
    } else {
      this.content = (byte[]) data.clone();
      startCompression();
      this.compressed = true;
    }
  }

  /**
   * Sets an <code>InputStream</code> that delivers the content data.
   *
   * @param inputStream The stream instance providing the content.
   * @exception IOException              in case of an I/O Exception.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the implementation.
   */
  public void setInputStream(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
    // A null stream leaves the current content unchanged.
    if (inputStream != null) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      Utils.copyStream(inputStream, data, null);
      this.content = data.toByteArray();
      startCompression();
      this.compressed = true;
    }
  }

  /**
   * Returns the ASN.1 representation of this object.
   * <p/>
   * ASN.1:
   * <p/>
   * <pre>
   *  CompressedData ::= SEQUENCE {
   *  version CMSVersion,
   *  compressionAlgorithm AlgorithmIdentifier,
   *  encapContentInfo like CompressedDataStream
   * }
   * </pre>
   *
   * @param blocksize an int specifying the length of the DER encoded trunks in which the
   *                  encoded structure is to be generated. If <code>blocksize</code> is
   *                  ≤ 0, the configured block size is used.
   * @return the ASN.1 representation.
   * @exception CMSException if an error occurs while compressing the content.
   */
  protected ASN1Object toASN1Object(int blocksize) throws CMSException {
    if (blocksize <= 0) {
      // With blocksize still at or below 0 the SEQUENCE below is definite-length; a positive size
      // switches to indefinite-length encoding in blocks of that size.
      blocksize = this.blockSize_;
    }
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (mode == IMPLICIT) {
      if (content == null) {
        throw new NullPointerException("Content data not set!");
      }
      if (!compressed) {
        try {
          startCompression();
        } catch (Exception ex) {
          throw new CMSException("Error compressing content: " + ex.toString());
        }
        compressed = true;
      }
      // In mode 1 the info is rebuilt on every call so it always carries the current compressed
      // content.
      this.encapContentInfo = new EncapsulatedContentInfo(content, encapContentType_);
      this.encapContentInfo.setBlockSize(blocksize);
    } else {
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfo(encapContentType_);
      }
    }

    SEQUENCE sequence = new SEQUENCE(blocksize > 0);
    sequence.addComponent(new INTEGER(version_)); // CMSVersion.
    // Absent parameters are left out rather than written as NULL.
    if ((compressionAlgorithm_.getParameter() == null)) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    sequence.addComponent(compressionAlgorithm_.toASN1Object());


    sequence.addComponent(encapContentInfo.toASN1Object());

    return sequence;
  }

  /**
   * Returns the DER encoded representation of this object.
   *
   * @return the DER encoded representation as a byte array.
   * @exception CMSException if some error occurs while encoding.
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

  /**
   * Runs the content through the security provider's compression engine
   * in the current engine mode.
   *
   * @exception IOException if some I/O error occurs during compression.
   */
  private void startCompression() throws NoSuchAlgorithmException, IOException {
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (content == null) {
      throw new NullPointerException("Input data not set!");
    }

    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      // Without a provider set on this object, the globally registered provider is used.
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // content is replaced by the engine output, so running this twice would process the data
    // again; callers guard it with the compressed flag.
    content = securityProvider.compress(compressionAlgorithm_, this.content, engineMode);
  }

}
