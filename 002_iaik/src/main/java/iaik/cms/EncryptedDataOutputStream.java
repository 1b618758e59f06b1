package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * An EncryptedDataOutputStream.
 */
public class EncryptedDataOutputStream extends OutputStream {

  private static boolean debugMode = false;

  static {
    // The AND with the field, which starts false, keeps debug output off whatever DebugCMS
    // reports.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /* the version of the encapsulated EncryptedData */
  private int version = 0; // will be set to 2 if unprotectedAttrs are set

  /* the EncryptedContentOutputStream */
  private EncryptedContentOutputStream contentStream;

  /* the optional unprotectedAttrs */
  private Attribute[] unprotectedAttrs;

  /* the securityProvider used by the stream */
  private SecurityProvider securityProvider;

  /* the underlying output stream */
  private OutputStream outputStream;

  /* whether the header has already been written */
  private boolean headerWritten;

  /* a flag indicating whether the close call is passed through to the underlying stream */
  private boolean passThroughClose = true;


  /**
   * Private constructor.
   */
  private EncryptedDataOutputStream() {
  }


  /**
   * Create an EncryptedDataOutputStream of type CMS data for the given output stream.
   * The EncryptedDataOutputStream writes the encoded EncryptedData to the
   * underlying output stream.
   *
   * @param outputStream the stream to which the encoded EncryptedData is to be written
   */
  public EncryptedDataOutputStream(OutputStream outputStream) {
    // Content with no given type is labelled as plain CMS data.
    this(ObjectID.cms_data, outputStream);
  }


  /**
   * Create an EncryptedDataOutputStream.
   * The EncryptedDataOutputStream writes the encoded EncryptedData to the
   * underlying output stream.
   *
   * @param contentType        the type of the enclosed content
   * @param underlyingAsn1Sink the stream to which the encoded EncryptedData is to be written
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream underlyingAsn1Sink) {
    this(contentType, underlyingAsn1Sink, null);
  }


  /**
   * Create an EncryptedDataOutputStream.
   * The EncryptedDataOutputStream writes the encoded EncryptedData to
   * the underlying output stream.
   *
   * @param contentType        the type of the enclosed content
   * @param underlyingAsn1Sink the stream to which the encoded EncryptedData is to be written
   * @param securityProvider   the security provider to be used for resource allocation
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream underlyingAsn1Sink,
                                   SecurityProvider securityProvider) {
    this();
    this.outputStream = underlyingAsn1Sink;
    this.securityProvider = securityProvider;

    // The content stream writes into the same sink as this stream; this object writes only the
    // outer SEQUENCE header, the attributes and the closing octets.
    this.contentStream = new EncryptedContentOutputStream(contentType, underlyingAsn1Sink);
    // Closing the content stream must not close the sink, because the unprotected attributes and
    // the end-of-contents octets are still written after it in close.
    contentStream.setCloseOutput(false); // control the passThrough close here
    contentStream.setSecurityProvider(securityProvider);
  }


  /**
   * Setup this stream for encryption with a password, using an iteration
   * count of 10000. The internal encryption-algorithm, mode, and padding are
   * determined by the given algorithm identifier.
   * <p/>
   * If algorithm parameters other than the salt and the iteration count have
   * to be set, use the method <code>setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)</code>.
   *
   * @param algorithm      information about the PBE encryption algorithm
   * @param password       The user's secret as a char array
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported
   * @throws InvalidKeyException      if the secret key cannot be created.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public void setupCipher(AlgorithmID algorithm, char[] password)
      throws NoSuchAlgorithmException, InvalidKeyException {
    // Uses a default iteration count of 10000.
    setupCipher(algorithm, password, 10000);
  }


  /**
   * Setup this stream for encryption with a password. The internal
   * encryption-algorithm, mode, and padding are determined by the given
   * algorithm identifier. A random salt is generated and set together with
   * the iteration count as parameters of the given algorithm identifier.
   *
   * @param algorithm      information about the PBE encryption algorithm
   * @param password       The user's secret as a char array
   * @param iterationCount for the key derivation
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported
   * @throws InvalidKeyException      if the secret key cannot be created or the cipher
   *                                  cannot be initialized.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public void setupCipher(AlgorithmID algorithm, char[] password, int iterationCount)
      throws NoSuchAlgorithmException, InvalidKeyException {
    // Falls back to the global provider when none was set, without storing it.
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    try {
      // The parameters must be created before key derivation, because this call writes the salt
      // and count into the algorithm identifier.
      AlgorithmParameterSpec parameterSpec = createParameterSpec(algorithm, iterationCount);
      Key secretKey = securityProvider.getPBEKey(password, algorithm);
      contentStream.initCipher(algorithm, secretKey, parameterSpec);
    } catch (Exception ex) {
      // Every failure, including a missing algorithm, is reported as InvalidKeyException.
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }


  /**
   * Setup this EncryptedDataOutputStream for encryption with a given key. The algorithmParameterSpec might be for
   * example of type IVParameterSpec.
   *
   * @param algorithm              the encryption algorithm
   * @param key                    the secret key
   * @param algorithmParameterSpec the algorithm parameters to use
   * @throws NoSuchAlgorithmException if the given Algorithm is not supported by the SecurityProvider.
   * @throws InvalidKeyException      if the given key or parameters could not be used.
   */
  public void setupCipher(AlgorithmID algorithm, Key key, AlgorithmParameterSpec algorithmParameterSpec)
      throws NoSuchAlgorithmException, InvalidKeyException {
    try {
      contentStream.initCipher(algorithm, key, algorithmParameterSpec);
    } catch (InvalidAlgorithmParameterException ex) {
      // Bad parameters are reported to callers as an invalid key.
      throw new InvalidKeyException(ex.toString());
    }
  }


  /**
   * Create PBE parameters with a random 8 byte salt and the given iteration
   * count and set them as parameters of the given algorithm identifier.
   *
   * @param keyEncryptionAlgor     the algorithm to use
   * @param iterationCount         the iteration count to use
   * @return the AlgorithmParameterSpec
   * @throws NoSuchAlgorithmException if the SecurityProvider cannot provide the required resources.
   */
  private AlgorithmParameterSpec createParameterSpec(AlgorithmID keyEncryptionAlgor, int iterationCount)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidParameterSpecException {

    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    SecureRandom random = securityProvider.getSecureRandom();

    // A new random 8-byte salt is drawn on every call, so the same password gives a different key
    // each time.
    byte[] salt = new byte[8]; // 8 byte salt
    random.nextBytes(salt);

    AlgorithmParameterSpec parameterSpec;
    parameterSpec = new PBEParameterSpec(salt, iterationCount);

    // The salt and count are stored in the algorithm identifier as SEQUENCE { OCTET STRING salt,
    // INTEGER count } so a reader can derive the same key; for example, with a count of 10000 the
    // INTEGER holds 10000.
    SEQUENCE algorithmParameter = new SEQUENCE();
    algorithmParameter.addComponent(new OCTET_STRING(salt));
    algorithmParameter.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    keyEncryptionAlgor.setParameter(algorithmParameter);

    return parameterSpec;
  }


  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this output stream.
   * The header of the EncryptedData is written first if this has not
   * been done yet.
   *
   * @param b   the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @throws IOException if an I/O error occurs.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The header must come before any content bytes; writeHeader writes it only once.
    writeHeader();
    contentStream.write(b, off, len);
  }


  /**
   * Writes <code>b.length</code> bytes from the specified byte array
   * to this output stream. Has the same effect as the call
   * <code>write(b, 0, b.length)</code>.
   *
   * @param b the data.
   * @throws IOException         if an I/O error occurs.
   * @throws NullPointerException If <code>b</code> is <code>null</code>.
   * @see OutputStream#write(byte[], int, int)
   */
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }


  /**
   * Writes the specified byte to this output stream. The byte to be written
   * is the eight low-order bits of the argument <code>b</code>. The 24
   * high-order bits of <code>b</code> are ignored.
   *
   * @param b the <code>byte</code>.
   * @throws IOException if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    // Only the low 8 bits are kept; for example 0x1FF is written as 0xFF.
    write(new byte[]{(byte) (b & 0xFF)}, 0, 1);
  }


  /**
   * Flushes this output stream. The header of the EncryptedData is written
   * first if this has not been done yet.
   *
   * @throws IOException if an I/O error occurs.
   */
  public void flush() throws IOException {
    // Even a flush with no data commits the header, and with it the current version.
    writeHeader();
    contentStream.flush();
  }


  /**
   * Closes this output stream. Finishes the encrypted content, writes the
   * unprotected attributes, if any, and terminates the EncryptedData structure.
   * The underlying stream is closed only if pass through close is enabled.
   *
   * @throws IOException if an I/O error occurs.
   */
  public void close() throws IOException {
    // be sure to write the header before closing
    writeHeader();
    // Closing the content stream first ends the encrypted content, so the attributes follow it
    // inside the outer SEQUENCE.
    contentStream.close();

    // after the last byte is written and the last bytes of
    // the content have been flushed we may write unprotectedAttrs
    // and then terminate the structure by closing the sequence
    if (unprotectedAttrs != null && unprotectedAttrs.length > 0) {
      try {
        ASN1Object encodedUnprotectedAttrs =
            ASN.createSetOf(unprotectedAttrs);
        encodedUnprotectedAttrs =
            new CON_SPEC(1, encodedUnprotectedAttrs, true);
        byte[] encoded = DerCoder.encode(encodedUnprotectedAttrs);
        // The attributes are DER encoded with a definite length and written straight to the sink
        // after the content.
        outputStream.write(encoded);
      } catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
    // These two zero octets are the end-of-contents marker closing the indefinite-length SEQUENCE
    // opened in writeHeader.
    outputStream.write(new byte[]{0, 0});
    // pass through the close call if necessary
    if (passThroughClose) {
      outputStream.close();
    }
  }


  /**
   * Write the header of the EncryptedDataOutputStream if not already written.
   *
   * @throws IOException if an IO error occurs.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      // SEQUENCE with indefinite length, followed by the version
      outputStream.write(new byte[]{0x30, (byte) 0x80});
      // The version is fixed at this point; later changes to the attributes do not change it.
      outputStream.write(DerCoder.encode(new INTEGER(version)));
      headerWritten = true;
    }
  }


  /**
   * Get the close behavior of this stream. If this flag is set to true, a closing of the EncryptedDataOutputStream
   * will also close the underlying outputStream. Otherwise an explicit closing of the underlying is necessary!
   * Note, that the default value of this flag is true!
   *
   * @return true if closing the EncryptedDataOutputStream also closes the underlying outputStream, or false otherwise!
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }


  /**
   * Set the close behavior of this stream. If this flag is set to true, a closing of the EncryptedDataOutputStream
   * will also close the underlying outputStream. Otherwise an explicit closing of the underlying is necessary.
   *
   * @param closeUnderlyingStream the new close behavior. Note, that the default value of this flag is true!
   */
  public void setPassThroughClose(boolean closeUnderlyingStream) {
    this.passThroughClose = closeUnderlyingStream;
  }


  /**
   * Set the SecurityProvider to use for resource allocation.
   *
   * @param securityProvider the SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (contentStream != null) {
      // A provider already set on the content stream is kept and not overwritten.
      if (contentStream.getSecurityProvider() == null) {
        contentStream.setSecurityProvider(securityProvider);
      }
    }
  }


  /**
   * Get the SecurityProvider used by this stream.
   *
   * @return the SecurityProvider if one was set, otherwise null.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }


  /**
   * Set the unprotected attributes of this encryptedData structure.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
    this.unprotectedAttrs = unprotectedAttrs;
    if (this.unprotectedAttrs != null) {
      // Any non-null array, even an empty one, sets version 2.
      version = 2;
    } else {
      version = 0;
    }
  }


  /**
   * Get the version of this encryptedData structure. It is either 0 if
   * no unprotected attrs are set or 2 if unprotected attrs have been set.
   *
   * @return int
   */
  public int getVersion() {
    return version;
  }


  /**
   * Return an informative string representation of this object.
   * <p/>
   * Calls <code>toString(false)</code>.
   *
   * @return a string representation of this object.
   * @see EncryptedContentInfoStream#toString()
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Return an informative string representation of this object.
   *
   * @param contentOnly has no effect.
   * @return a string representation of this object.
   * @see #toString()
   * @see iaik.cms.ContentStream#toString(boolean)
   */
  public String toString(boolean contentOnly) {
    StringBuffer out = new StringBuffer();
    out.append("Version: " + version + "\n");
    out.append("EncryptedContentInfo: {\n");
    // Throws if contentStream is null; every public constructor sets it.
    Utils.printIndented(contentStream.toString(), true, out);
    out.append("\n}");
    if (unprotectedAttrs != null && unprotectedAttrs.length > 0) {
      out.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs.length; i++) {
        Utils.printIndented(unprotectedAttrs[i].toString(), false, out);
      }
      out.append("\n}");
    }
    return out.toString();
  }

}
