package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding of the CompressedData content type as InputStream.
 */
public class CompressedDataStream implements ContentStream {


  // Debugging flag.
  private static boolean debug = false;

  static {
    // The flag is true only if the global CMS debug mode is on and the local default is true.
    debug = DebugCMS.getDebugMode() && debug;
  }


  /**
   * OID identifying the CompressedData.
   */
  final public static ObjectID contentType = ContentInfoStream.compressedDataType;
  

  /**
   * Mode constant specifying that the content is included in the
   * encapsulated content info.
   */
  final public static int IMPLICIT = 1;
    
  /**
   * Mode constant specifying that the content is not included in the
   * encapsulated content info.
   */
  final public static int EXPLICIT = 2;

    
  /**
   * Version number of this CompressedData object.
   */
  protected int version_ = 0;
  
  /**
   * Algorithm identifier of the compression algorithm used.
   */
  protected AlgorithmID compressionAlgorithm_;

  /**
   * Buffered graph resulting from the ASN.1 parsing step (i.e. from
   * invoking the decode method on this object).
   */
  DerInputStream contentSequence;

  /**
   * OID identifying the encapsulated content (containing eContentType and the optional eContent).
   */
  protected ObjectID encapContentType_;

  /**
   * Buffered graph resulting from the ASN.1 parsing step (i.e. from
   * invoking the decode method on this object).
   */
  EncapsulatedContentInfoStream encapContentInfo;
  
  /**
   * Maximum size of a single chunk from an underlying input stream since
   * we are doing data streaming.
   */
  protected int blockSize_ = 2048;
  
  /**
   * The inputStream.
   */
  protected InputStream inputStream_;
  
  /**
   * Indicates whether this EncapContentInfo is IMPLICIT or EXPLICIT.
   * This setting is used for the generation (toASN1Object method).
   */
  int mode = CompressedDataStream.IMPLICIT;

  /**
   * User defined SecurityProvider, set via setSecurityProvider method.
   */
  SecurityProvider securityProvider;

  
  /**
   * Mode passed to the compression engine; set to 1 when decoding.
   */
  int engineMode = 0;

  
  /**
   * The compression engine we use.
   */
  private InputStreamCompressEngine engine;

  /**
   * Protected (disallowed) default constructor.
   */
  protected CompressedDataStream() {
    super();
  }
  
  
  /**
   * Creates a new CompressedDataStream.
   * 
   * @param input     
   *           Stream to read the data to be compressed.
   * @param compressionAlgorithm    
   *           Identifies the compression algorithm used for encoding the CompressedData content.
   * @param mode
   *           Specifies whether IMPLICIT (content included) or EXPLICIT (content not
   *           included) mode should be used for encoding the encapContentInfo field.
   */
  public CompressedDataStream(InputStream input, AlgorithmID compressionAlgorithm, int mode) {
    this(ObjectID.cms_data, input, compressionAlgorithm, mode);
  }

  
  /**
   * Creates a new CompressedDataStream.
   * 
   * @param contentType
   *           The content type of the content to be compressed.
   * @param input     
   *           Stream to read the data to be compressed.
   * @param compressionAlgorithm    
   *           Identifies the compression algorithm used for encoding the CompressedData content.
   * @param mode
   *           Specifies whether IMPLICIT (content included) or EXPLICIT (content not
   *           included) mode should be used for encoding the encapContentInfo field.
   */
  public CompressedDataStream(ObjectID contentType, InputStream input, AlgorithmID compressionAlgorithm, 
    int mode) {
    this();
    if (contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    // Only IMPLICIT (1) or EXPLICIT (2) is accepted. Any other value, such as 0, throws here.
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + 
        "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    
    this.encapContentType_ = contentType;
    this.mode = mode;
    this.inputStream_ = input;
    this.compressionAlgorithm_ = (AlgorithmID)compressionAlgorithm.clone();
  }
  
  
  /**
   * Create a CompressedDataStream object from its ASN.1 encoding.
   *
   * @param input An input stream containing the ASN.1 encoding of the
   *              CompressedData.
   */
  public CompressedDataStream(InputStream input) throws IOException, CMSParsingException {
    this();
    decode(input);
  }

  
  /**
   * Sets a user defined security provider that provides the compression algorithm.
   *
   * @param securityProvider The SecurityProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }


  /**
   * Returns the formerly set SecurityProvider; or <code>null</code> if
   * no SecurityProvider was set.
   *
   * @return the SecurityProvider to be used.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }


  /**
   * Decodes the CompressedData and all its parts from a stream.
   *
   * @param input An input stream containing a BER-encoding of
   * CompressedData
   */
  public void decode(InputStream input) throws IOException, CMSParsingException {
    // Engine mode 1 marks this object as decoding, so startCompression asks the provider for an
    // engine in that mode instead of the default 0.
    engineMode = 1;
    DerInputStream derStream;
    // An existing DerInputStream is reused rather than wrapped again, so its read position is
    // shared with the caller.
    if (!(input instanceof DerInputStream)) {
      derStream = new DerInputStream(input);
    }
    else {
      derStream = (DerInputStream)input;
    }
    DerInputStream compressedDataStream = derStream.readSequence();
    // Tag 6 means the input starts with a ContentInfo wrapper (OID, then [0]). Otherwise the
    // sequence already read is the CompressedData itself.
    int tag = compressedDataStream.nextTag();
    // 6: OBJECT IDENTIFIER tag
    if (tag == 6) {
      // could be the CONTENT TYPE
      ObjectID ct = compressedDataStream.readObjectID();
      // A wrapped input must carry the CompressedData OID. Any other OID is rejected instead of
      // being parsed as CompressedData.
      if (ct.equals(contentType)) {
        contentSequence = compressedDataStream.readContextSpecific().readSequence();
      }
      else {
        throw new CMSParsingException("Content type not CompressedData!");
      }
    }
    else {
      contentSequence = compressedDataStream;
    }
    
    // Fields are read in order: version, compression algorithm, then the encapsulated content
    // info. parseEncapContentInfo must run last because it consumes the rest of the sequence.
    this.version_ = contentSequence.readInteger().intValue();
    this.compressionAlgorithm_ = new AlgorithmID(contentSequence);
    parseEncapContentInfo();
  }

  
  void parseEncapContentInfo() throws IOException, CMSParsingException {
    encapContentInfo = new EncapsulatedContentInfoStream(contentSequence);
    encapContentType_ = encapContentInfo.getContentType();
    // Whether content is present in the encoding decides the mode. For EXPLICIT, inputStream_
    // keeps its old value, so after decoding it stays null.
    if (encapContentInfo.hasContent()) {
      // IMPLICIT
      mode = CompressedDataStream.IMPLICIT;
      inputStream_ = encapContentInfo.getContentInputStream();
    }
    else {
      // EXPLICIT
      mode = CompressedDataStream.EXPLICIT;
    }
  }
  
  
  /**
   * Returns the contentType of this object.
   * 
   * @return The contentType of this object, i.e. CompressedData.contentType.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  
  /**
   * Returns the encapsulated content type of this object.
   * 
   * @return The encapsulated content type of this object.
   */
  public ObjectID getEncapsulatedContentType() {
    return encapContentType_;
  }

  
  
  /**
   * Returns the version of this CompressedData object.
   * 
   * @return The version of this CompressedData object.
   */
  public int getVersion() {
    return version_;
  }

  
  /**
   * Identifier for the compression algorithm used to compress the
   * encapsulated content.
   * 
   * @return The compression algorithm used to compress the encapsulated content.
   */
  public AlgorithmID getCompressionAlgorithm() {
    return compressionAlgorithm_;
  }

  
  /**
   * Set the blocksize which should be used for data streaming when
   * encoding the data as IndefiniteLengthObject. The default blocksize is 2048 bytes.
   *
   * @param blockSize The blocksize to set.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }


  /**
   * Get the blocksize used for data streaming when encoding the data
   * as IndefiniteLengthObject.
   *
   * @return Returns the blocksize used for data streaming when encoding
   * the data.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  
  /**
   * Returns the mode, either CompressedDataStream.IMPLICIT (content included) or
   * CompressedDataStream.EXPLICIT (content not included).
   * 
   * @return The mode, either CompressedDataStream.IMPLICIT or CompressedDataStream.EXPLICIT.
   */
  public int getMode() {
    return mode;
  }
  
  
  /**
   * Returns the InputStream to read the CompressedData.
   * 
   * @return The InputStream used to read the CompressedData.
   * @exception NoSuchAlgorithmException
   *              If the compression algorithm is not supported.
   */
  public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
    // The first call wraps inputStream_ in the engine. Later calls return the same wrapped stream
    // without creating a new engine.
    if (this.engine == null) {
      startCompression();
    }
    return inputStream_;
  }
  

  /**
   * Sets the InputStream containing the data to encapsulate in the CompressedData object.
   * This is an alternative way to setting the inputStream via any CompressedDataStream
   * constructor.
   * 
   * @param inputStream The InputStream containing the data to encapsulate in the 
   * CompressedData object.
   */
  public void setInputStream(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
    // Each call wraps the new stream in a fresh engine right away, replacing any earlier engine.
    this.inputStream_ = inputStream;
    startCompression();
  }
  
  
  /**
   * Returns the CompressedData as ASN.1 object.
   *
   * @return The CompressedData as ASN.1 object.
   *
   * @exception CMSException
   *              On error encoding the CompressedData as ASN.1 object.
   */  
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  
  /**
   * Returns the CompressedData as ASN.1 object.
   *
   * @return The CompressedData as ASN.1 object.
   *
   * @exception CMSException
   *              On error encoding the CompressedData as ASN.1 object.
   */  
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or a negative value falls back to blockSize_ (2048 by default). If blockSize_ is also 0
    // or less, the sequence below is encoded with a definite length.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    // The engine is started at most once. On an object that has been decoded, this applies the
    // engine to the decoded content stream before it is encoded again.
    if ((inputStream_ != null) && (this.engine == null)) {
      try {
        startCompression();
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }
    if (mode == CompressedDataStream.IMPLICIT) {
      if (inputStream_ == null) {
        throw new NullPointerException("InputStream not set!");
      }
      // we do a reencoding of the content.
      encapContentInfo = new EncapsulatedContentInfoStream(inputStream_, encapContentType_);
      encapContentInfo.setBlockSize(blockSize);
    }
    else {
      // An encapContentInfo kept from decoding is reused. A new one without content is built only
      // if none exists.
      if (encapContentInfo == null) {
        // no content included
        encapContentInfo = new EncapsulatedContentInfoStream(encapContentType_);
        encapContentInfo.setBlockSize(blockSize);
      }
    }

    // A positive block size makes the outer SEQUENCE indefinite-length, so the content can be
    // streamed.
    SEQUENCE compressedData = new SEQUENCE(blockSize > 0);
    compressedData.addComponent(new INTEGER(version_));
    // When there are no parameters, the algorithm identifier is encoded with the parameters field
    // left out instead of an ASN.1 NULL. This changes the shared compressionAlgorithm_ object.
    if (compressionAlgorithm_.getParameter() == null) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    compressedData.addComponent(compressionAlgorithm_.toASN1Object());
    compressedData.addComponent(encapContentInfo.toASN1Object());

    return compressedData;
  }

  
  /**
   * Encodes this object to the given OutputStream.
   * 
   * @param output The OutputStream to write encoded output.
   * @exception IOException On output error.
   */
  public void writeTo(OutputStream output) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), output);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

 
  
  
  /**
   * Encodes this object to the given OutputStream.
   * 
   * @param output The OutputStream to write encoded output.
   * @param blockSize Internal block size used for streaming.
   * @exception IOException On output error.
   */
  public void writeTo(OutputStream output, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), output);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  /**
   * Returns a string representation of the CompressedData.
   * 
   * @return  The CompressedData as string.
   */
  public String toString() {
    return toString(false);
  }
  

  /**
   * Returns a string representation of the CompressedData.
   * 
   * @param detailed    Indicates whether a detailed string representation should
   *                    be returned.
   * @return    The CompressedData as string.
   */
  public String toString(boolean detailed) {
    StringBuffer result = new StringBuffer();
    result.append("Version: " + version_ + "\n");
    result.append("compressionAlgorithm: " + compressionAlgorithm_.getName());
    result.append("encapContentInfo: " + encapContentInfo);

    return result.toString();
  }

  
  
  private void startCompression() throws NoSuchAlgorithmException {
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (inputStream_ == null) {
      throw new NullPointerException("Input data stream not set!");
    }

    SecurityProvider sp = securityProvider;
    if (sp == null) {
      // get the global default SecurityProvider
      sp = SecurityProvider.getSecurityProvider();
    }
    // The block size used here is blockSize_, not the size passed to toASN1Object, so setBlockSize
    // only affects the engine if called before compression starts.
    this.engine = sp.getInputStreamCompressEngine(compressionAlgorithm_, inputStream_, engineMode, blockSize_);
    // The caller's stream is replaced by the engine's stream. From then on inputStream_ yields the
    // engine's output, not the original bytes.
    inputStream_ = this.engine.getInputStream();
  }
  
  
  
}
