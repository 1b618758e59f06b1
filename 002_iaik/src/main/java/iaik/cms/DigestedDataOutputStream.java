package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 *
 * The DigestedDataOutputStream is an OutputStream that creates an encoded stream of data according to
 * [RFC2630] - CMS, defined as follows:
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
public class DigestedDataOutputStream extends OutputStream {

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  private int version = 0;
  private AlgorithmID digestAlgorithm;
  private ObjectID contentType;
  private OutputStreamHashEngine hashEngine;
  private OutputStream output;
  private OutputStream digestOutput;
  private byte[] digest;
  private int mode = IMPLICIT;
  private SecurityProvider securityProvider;
  private static boolean debugEnabled;
  private boolean headerWritten;
  private boolean closed;
  private boolean passThroughClose = true;

  private DigestedDataOutputStream() {
  }

  /**
   * Constructs a DigestedData output stream for content of type data with the given digest algorithm and mode
   * and the given output stream as underlying output stream.
   * @param out The underlying output stream to write the encoded data to
   * @param digestAlgorithm The digest algorithm used for computing the content digest
   * @param mode_ The specification of the mode, either IMPLICIT or EXPLICIT
   * @throws CMSException If the setup of the digest algorithm fails.
   */
  public DigestedDataOutputStream(OutputStream out, AlgorithmID digestAlgorithm, int mode_)
      throws CMSException {
    this(ObjectID.cms_data, out, digestAlgorithm, mode_, null);
  }

  /**
   * Constructs a DigestedData output stream with the given content type, digest algorithm and mode and the given
   * output stream as underlying output stream.
   * @param contentType content type
   * @param out The underlying output stream to write the encoded data to
   * @param digestAlgorithm The digest algorithm used for computing the content digest
   * @param mode_ The specification of the mode, either IMPLICIT or EXPLICIT
   * @throws CMSException If the setup of the digest algorithm fails.
   */
  public DigestedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID digestAlgorithm, int mode_)
      throws CMSException {
    this(contentType, out, digestAlgorithm, mode_, null);
  }

  /**
   * Constructs a DigestedData output stream with the given digest algorithm and the given output stream as
   * underlying output stream.
   * @param contentType content type
   * @param out The underlying output stream to write the encoded data to
   * @param digestAlgorithm The digest algorithm used for computing the content digest
   * @param mode_ The specification of the mode, either IMPLICIT or EXPLICIT
   * @param securityProvider_ the security provider
   * @throws CMSException If the setup of the digest algorithm fails.
   */
  public DigestedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID digestAlgorithm, int mode_,
                                  SecurityProvider securityProvider_)
      throws CMSException {

    this();

    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }
    if (mode_ != EXPLICIT && mode_ != IMPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "
          + mode_ + "! Expected " + IMPLICIT
          + " (implicit) or " + EXPLICIT
          + " (explicit)");
    }
    if (out == null) {
      throw new NullPointerException("Output stream must not be null!");
    }

    this.securityProvider = securityProvider_;
    this.contentType = contentType;
    // In implicit mode content bytes go on to out. In explicit mode they are discarded after
    // hashing.
    this.digestOutput = (mode_ == IMPLICIT) ? new DataOutputStream(out, false) : (OutputStream) new NullOutputStream();
    this.mode = mode_;
    // The raw stream receives the structure bytes and bypasses the hash.
    this.output = out;
    this.digestAlgorithm = (AlgorithmID) digestAlgorithm.clone();
    // contentType must not be null. Any type other than data sets version 2.
    if (!this.contentType.equals(ObjectID.cms_data)) {
      this.version = 2;
    }

    try {
      // This must run after digestOutput is set. The hash engine wraps that stream and then
      // replaces it, so content is hashed before it is passed on.
      initHashEngine(this.digestAlgorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException(e.toString());
    }
  }

  /**
   * @inheritDoc
   */
  public void write(byte[] b, int off, int len)
      throws IOException {
    ensureOpen();
    // The header is written lazily, just before the first content bytes.
    writeHeader();
    digestOutput.write(b, off, len);
  }

  /**
   * @inheritDoc
   */
  public void write(byte[] b)
      throws IOException {
    write(b, 0, b.length);
  }

  /**
   * @inheritDoc
   */
  public void write(int b)
      throws IOException {
    ensureOpen();
    // Only the low 8 bits are written, e.g. 0x1FF becomes 0xFF.
    write(new byte[] {(byte) (b & 0xff)}, 0, 1);
  }

  /**
   * @inheritDoc
   */
  public void flush()
      throws IOException {
    ensureOpen();
    writeHeader();
    digestOutput.flush();
  }

  /**
   * @inheritDoc
   */
  public void close()
      throws IOException {
    // A second close throws an IOException.
    ensureOpen();
    // The stream is marked closed before anything is written, so a second close fails even if a
    // write below throws.
    closed = true;

    // Writing the header here gives a complete structure even when no content was written.
    writeHeader();
    digestOutput.close();

    // Implicit mode writes two end-of-contents pairs here. The first closes the [0] tag, and the
    // next closes the encapsulated content info sequence. After the digest, the last pair closes
    // the outer sequence.
    if (mode == IMPLICIT) {
      // concluding the encapsulated content info
      output.write(new byte[] {0, 0});
    }

    // concluding the DigestedData sequence
    output.write(new byte[] {0, 0});

    // if digest was not set externally, get digest value from hash engine
    if (digest == null) {
      // A digest given through setDigest takes precedence, and the hash engine is then not
      // consulted.
      if (hashEngine == null) {
        throw new IOException("Message "
            + "Digest not initialized!");
      }
      digest = hashEngine.getHash();
    }

    // write digest
    output.write(DerCoder.encode(new OCTET_STRING(digest)));

    // conclude digestedData sequence
    output.write(new byte[] {0, 0});

    if (passThroughClose) {
      output.close();
    }
  }

  /**
   * The header is written once. 48 (0x30) with 0x80 opens a SEQUENCE of indefinite length, and
   * 0xA0 0x80 opens the constructed [0] tag the same way.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      // DigestedData
      output.write(new byte[] {48, (byte) 0x80});
      // version
      output.write(DerCoder.encode(new INTEGER(version)));
      // digest algorithm
      output.write(DerCoder.encode(digestAlgorithm.toASN1Object()));
      // encapsulated content info
      output.write(new byte[] {48, (byte) 0x80});
      // content type
      output.write(DerCoder.encode(contentType));

      // In explicit mode the [0] content tag is omitted.
      if (mode == IMPLICIT) {
        // encapsulated content tag
        output.write(new byte[] {(byte) 0xA0, (byte) 0x80});
      }

      headerWritten = true;
    }
  }

  /**
   * Indicates a check whether the pass-through close is enabled.
   *
   * @return Returns true if pass-through close is enabled.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Configure this output stream to use pass-through close. When pass-through close is enabled, the underlying output
   * stream is closed as well, when the digest output stream is closed. The
   * default value is <code>true</code>.
   *
   * @param passThroughClose Configures pass-through close.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    // This must be set before close to have an effect.
    this.passThroughClose = passThroughClose;
  }

  /**
   * Sets the security provider to use for digest computation.
   * @param securityProvider_ the security provider
   * @see SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider_) {
    // This affects only later use; the hash engine is already created in the constructor.
    this.securityProvider = securityProvider_;
  }

  /**
   * Returns the security provider used for digest computation.
   * @return the security provider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /*
   * Initializes the hash engine. If no security provider is set, the default security provider is used.
   */
  private void initHashEngine(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    SecurityProvider securityProvider_ = this.securityProvider;
    if (securityProvider_ == null) {
      securityProvider_ = SecurityProvider.getSecurityProvider();
    }
    this.hashEngine = securityProvider_.
        getOutputStreamHashEngine(digestAlgorithm, digestOutput);

    // Later writes pass through the hash engine and then into the previous digestOutput.
    this.digestOutput = hashEngine.getOutputStream();
  }

  /**
   * Returns the version of the CMS object
   *
   * @return the version of the CMS object
   */
  public int getVersion() {
    return version;
  }

  /**
   * Returns the current digest value.
   *
   * @return Returns the digest value.
   */
  public byte[] getDigest() {
    // Stays null until close computes it, unless it was set beforehand.
    return digest;
  }

  /**
   * Sets the digest to the given value. If a digest value is explicitely set, the digest algorithm is not used.
   *
   * @param digest The digest to set.
   */
  public void setDigest(byte[] digest) {
    // To take effect, this must be set before close. Null means the hash is computed at close.
    this.digest = digest;
  }

  /**
   * Throw Exception if closed.
   * @throws IOException Stream is closed.
   */
  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException(
          "Stream already closed!");
    }
  }

  static {
    debugEnabled = DebugCMS.getDebugMode()
        && debugEnabled;
  }

  /**
   * Returns a String representation of this DigestedDataOutputStream.
   *
   * @return a String representation of this DigestedDataOutputStream.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of this DigestedDataOutputStream.
   * @param dumpContent boolean indicating if to dump the content/certificates
   * @return a String representation of this DigestedDataOutputStream.
   */
  public String toString(boolean dumpContent) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version + "\n");

    // digest algorithm
    sb.append("DigestAlgorithm: ");
    if (digestAlgorithm != null) {
      sb.append(digestAlgorithm.getName());
    }

    sb.append("\n");

    // encapsulated content info
    sb.append("EncapsulatedContentInfo: {\n");
    // encapsulated content info
    sb.append("EncapsulatedContentInfo: {\n");
    Utils.printIndented(
    "ContentType: " + contentType.getName() + (mode == IMPLICIT ? ", content included\n" : ", no content\n"),
    true,
    sb);
    sb.append("Digest: ");
    if (digest != null) {
      sb.append(Util.toString(digest));
    }
    return (sb.toString());
  }

}
