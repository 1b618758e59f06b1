package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding of the CompressedData content type as OutputStream.
 */
public class CompressedDataOutputStream extends OutputStream {


  // Debugging flag.
  private static boolean debug = false;

  static {
    // The flag can only be on when both the local default and the global CMS debug mode are true;
    // with the local default false it stays off.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  // if true, the underlying output stream is closed on close.
  private boolean passThroughClose = true;
  
  /**
   * Version number of this object.
   */
  private int version = 0;
  
  /**
   * Algorithm identifier of the compression algorithm used.
   */
  private AlgorithmID compressionAlgorithm;

  /**
   * The outputStream.
   */
  private OutputStream output;
  
  /**
   * The dataStream we use for writing the data.
   */
  private OutputStream dataStream;

  /**
   * The compression engine we use.
   */
  private OutputStreamCompressEngine engine;
  
  /**
   * OID identifying the encapsulated content (containing eContentType and the optional eContent).
   */
  private ObjectID contentType;

  /**
   * Indicated whether the header has already been written.
   */
  private boolean headerWritten;

  
  /**
   * Indicates wether this CompressedData object has already been closed.
   */
  private boolean closed;
  
  
  
  /**
   * User defined SecurityProvider, set via setSecurityProvider method.
   */
  private SecurityProvider securityProvider;

  
  /**
   * Private default constructor.
   */
  private CompressedDataOutputStream() {
    super();
  }


  /**
   * Creates a new CompressedDataOutputStream.
   * 
   * @param    output
   *            The stream to write the encoded CompressedData to.
   * @param    compressionAlgorithm    
   *            Identifies the compression algorithm used for encoding the CompressedData content.
   */
  public CompressedDataOutputStream(OutputStream output, AlgorithmID compressionAlgorithm) {
    this(ObjectID.cms_data, output, compressionAlgorithm);
  }


  /**
   * Creates a new CompressedDataOutputStream.
   * 
   * @param    contentType
   *            The content type of the content to be compressed.
   * @param    output
   *            The stream to write the encoded CompressedData to.
   * @param    compressionAlgorithm    
   *            Identifies the compression algorithm used for encoding the CompressedData content.
   */
  public CompressedDataOutputStream(ObjectID contentType, OutputStream output,
    AlgorithmID compressionAlgorithm) {
    // Content type and algorithm are required, but a null output is accepted here and only
    // rejected when the first write, flush or close sets up the engine.
    this();
    if (contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    this.contentType = contentType;
    this.output = output;
    this.dataStream = new DataOutputStream(output, false);
    // The algorithm is cloned, so later changes to the caller's AlgorithmID do not affect this
    // stream.
    this.compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
  }
  
  
  public void write(byte[] data, int off, int len) throws IOException {
    if (data == null) {
      throw new NullPointerException("May not write null data.");
    }
    ensureOpen();
    writeHeader(data.length);
    dataStream.write(data, off, len);    
  }

  
  public void write(byte[] data) throws IOException {
    this.write(data, 0, data.length);
  }
  

  public void write(int b) throws IOException {
    ensureOpen();
    // Only the low 8 bits of b are written, as the OutputStream contract requires.
    write(new byte[] { (byte)(b & 0xFF)}, 0, 1);
  }

  
  public void flush() throws IOException {
    ensureOpen();
    // A flush before any write still creates the engine and writes the header.
    writeHeader(4096);
    dataStream.flush(); 
  }
  
  
  public void close() throws IOException {
    ensureOpen();
    // The flag is set before any writing, so a failure partway through still leaves the stream
    // closed and a second close throws.
    closed = true;
    writeHeader(-1);
    // Closing the data stream finishes the compressed content before the end-of-contents markers
    // that follow.
    dataStream.close();
    // These are three end-of-contents pairs, written innermost first. They close the [0] eContent
    // tag, the content info sequence and the outer CompressedData sequence opened in writeHeader.
    output.write(new byte[] {(byte)0x00, (byte)0x00});
    output.write(new byte[] {(byte)0x00, (byte)0x00});
    output.write(new byte[] {(byte)0x00, (byte)0x00});
    // When passThroughClose is true the caller's stream is closed too. It is set nowhere in this
    // class, so it is always true.
    if (passThroughClose) {
      output.close();
    }
  }

  
  
  /**
   * The engine must exist before the header is written, so an unsupported algorithm fails before
   * any byte reaches the output.
   */
  private void writeHeader(int blockSize) throws IOException {
    if (engine == null) {
      try {
        initEngine(blockSize);          
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("Compressin algorithm not supported: " + ex.toString());
      }
    }
    
    if (!headerWritten) {
      // This opens an indefinite-length SEQUENCE (0x30 0x80), so the total size need not be known
      // up front. close() writes the matching end-of-contents pairs.
      output.write(new byte[] {(byte)0x30, (byte)0x80});
      output.write(DerCoder.encode(new INTEGER(version)));
      output.write(DerCoder.encode(compressionAlgorithm.toASN1Object()));
      // write content info sequence
      output.write(new byte[] {(byte)0x30, (byte)0x80});
      output.write(DerCoder.encode(contentType));
      // write eContent EXPLICIT tag
      output.write(new byte[] {(byte)0xA0, (byte)0x80});
      // Set only after all header parts are written. If a write throws, a later call writes the
      // whole header again after the partial bytes.
      headerWritten = true;
    }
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
   * Version number of the CompressedData type.
   * 
   * @return   The version number.
   */
  public int getVersion() {
    return version;
  }
  
  
  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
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
    result.append("Version: " + version + "\n");
    result.append("compressionAlgorithm: " + compressionAlgorithm.getName());
    result.append("EncapsulatedContentInfo: {\n");
    result.append("EncapsulatedContentInfo: {\n");
    Utils.printIndented("ContentType: " + contentType.getName() + ", content included\n", true, result);

    return result.toString();
  }
  
  
  
  private void initEngine(int blockSize) throws NoSuchAlgorithmException {
    if (compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (output == null) {
      throw new NullPointerException("Output data stream not set!");
    }

    // A provider set with setSecurityProvider only takes effect if it is set before the first
    // write, flush or close.
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      // get the global default SecurityProvider
      sp = SecurityProvider.getSecurityProvider();
    }
    // The engine wraps the current dataStream, and dataStream is then replaced by the engine's
    // stream. Data written from then on is compressed before it reaches the DataOutputStream.
    engine = sp.getOutputStreamCompressEngine(compressionAlgorithm, dataStream, SecurityProvider.COMPRESS);
    dataStream = engine.getOutputStream();
  }
  
  
  
  
}
