package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Writes a BER indefinite-length structure: the content type, the algorithm, the encrypted
 * content, then end-of-contents octets.
 */
class EncryptedContentOutputStream extends OutputStream {

  /** The content type of the encrypted content. */
  private ObjectID contentType;

  /** The content encryption algorithm used. */
  private AlgorithmID algorithm;

  /** The output stream. */
  private OutputStream output;

  /** The output stream wrapped with any postamble stuff. */
  private OutputStream wrappedOutput;

  /** The cipher used for encryption of the content. */
  private Cipher cipher;

  /** The security provider. */
  private SecurityProvider securityProvider;

  /** Was the CMS content type and algorithm header written? */
  private boolean headerWritten;

  /** Automatically close the output stream after close()? */
  private boolean closeOutput = true;

  boolean authMode;

  private AuthCipherEngine authEngine;

  private byte[] additionalAuthData;

  // Default constructor is private.
  private EncryptedContentOutputStream() {
  }

  /**
   * Creates a EncryptedContentOutputStream.
   * 
   * @param contentType the type of the (encrypted) content
   * @param output the output stream
   */
  public EncryptedContentOutputStream(ObjectID contentType, OutputStream output) {
    this();

    this.contentType = contentType;
    this.output = output;
    this.wrappedOutput = new DataOutputStream(output, false, 0, true);
  }

  /**
   * Writes an array of bytes to this EncryptedContentOutputStream. Data is
   * encrypted, so the result might not be available immediately.
   * 
   * @param b the byte array to be written into this stream
   * @param off the start offset into the byte array
   * @param len the number of bytes to write into this stream
   * @exception IOException write failed
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The header must come first; writeHeader uses the algorithm, so initCipher has to run before
    // the first write.
    writeHeader();

    // for streamed encryption, cipher.update returns the encrypted data:
    byte[] encrypted = cipher.update(b, off, len);
    // Block ciphers may buffer input and return nothing until a full block is available.
    if ((encrypted != null) && (encrypted.length > 0)) {
      this.wrappedOutput.write(encrypted);
    }
  }

  /**
   * Writes an array of bytes to this EncryptedContentOutputStream. Data is
   * encrypted, so the result might not be available immediately.
   * 
   * @param b the byte array to be written into this stream
   * @exception IOException write failed
   */
  public void write(byte[] b) throws IOException {
    // A null array throws NullPointerException here.
    write(b, 0, b.length);
  }

  /**
   * Writes a single byte to this EncryptedContentOutputStream. Data is
   * encrypted, so the result might not be available immediately.
   * 
   * @param b the input byte
   * @exception IOException write failed
   */
  public void write(int b) throws IOException {
    write(new byte[] {
      (byte) (b & 0xff)
    }, 0, 1);
  }

  public void setCloseOutput(boolean closeOutput) {
    this.closeOutput = closeOutput;
  }

  /**
   * Flushes this EncryptedContentOutputStream. Useful after write calls if a
   * significant amount of data has been written.
   * 
   * @exception IOException flush failed
   */
  public void flush() throws IOException {
    writeHeader();
    this.wrappedOutput.flush();
  }

  /**
   * Flushes any remaining content and closes this EncryptedContentOutputStream.
   * 
   * @exception IOException close failed
   */
  public void close() throws IOException {
    // Writes the header even if nothing was written, so the empty-content case still produces a
    // valid structure.
    writeHeader();

    byte[] finalData;

    try {
      // doFinal emits the last padded block and, in authenticated modes, finishes the tag.
      finalData = this.cipher.doFinal();
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }

    if ((finalData != null) && (finalData.length > 0)) {
      this.wrappedOutput.write(finalData);
    }

    // The inner stream must be closed before the closing octets, so its own encoding ends inside
    // the outer SEQUENCE.
    this.wrappedOutput.close();

    // write final null bytes to finish the BER encoding started with the
    // header
    this.output.write(new byte[] {
        0, 0 });

    // Closing is skipped when the caller still needs the underlying stream, for example to append
    // more data.
    if (this.closeOutput) {
      this.output.close();
    }
  }

  private void writeHeader() throws IOException {
    if (!this.headerWritten) {
      // 0x30 0x80 opens a SEQUENCE with indefinite length; close() writes the matching 0x00 0x00.
      this.output.write(new byte[] {
          0x30, (byte) 0x80 });

      byte[] derEOC = DerCoder.encode(this.contentType);
      this.output.write(derEOC);

      derEOC = DerCoder.encode(this.algorithm.toASN1Object());
      this.output.write(derEOC);

      this.headerWritten = true;
    }
  }

  /**
   * Sets the security provider to be used for encryption.
   * 
   * @param securityProvider the security provider. May be null, then
   *          the default provider is used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Returns the security provider to be used for encryption.
   * 
   * @return the security provider or null if the default provider is
   *         used.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  public void initCipher(AlgorithmID contentEncryptAlgorithm, Key cek,
      AlgorithmParameterSpec params) throws NoSuchAlgorithmException,
      InvalidKeyException, InvalidAlgorithmParameterException {

    SecurityProvider sp = this.securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // In non-auth mode, GCM still needs a parameter spec, so one is generated when none is given.
    if (params == null && !this.authMode && SecurityProvider.isGcmAlgorithm(contentEncryptAlgorithm)) {
      try {
        params = sp.generateGCMParamSpec(contentEncryptAlgorithm);
      } catch (InvalidAlgorithmParameterException ex) {
        // Parameter failures are reported as NoSuchAlgorithmException to keep the declared
        // exceptions narrow.
        throw new NoSuchAlgorithmException(ex.getMessage());
      }
    }
    
    // A clone keeps later changes to the caller's AlgorithmID out of the header that is written.
    this.algorithm = (AlgorithmID) contentEncryptAlgorithm.clone();
    // authMode has to be set before this call; changing it afterwards has no effect on the chosen
    // cipher.
    if (this.authMode) {
      this.authEngine = sp.getAuthCipherEngine(this.algorithm,
          Cipher.ENCRYPT_MODE, cek, params, this.additionalAuthData);
      this.cipher = this.authEngine.getCipher();
    } else {
      this.cipher = sp.getCipher(this.algorithm, Cipher.ENCRYPT_MODE, cek, params);
    }
  }

  /**
   * Generates and initializes a new random content encryption key for a specific
   * symmetric content encryption algorithm. The key length is also required
   * to generate the correct key for the content encryption algorithm used.
   * 
   * @param contentEncryptionAlgorithm the content encryption algorithm to be
   *          used
   * @param keyLength the length in bits of the key to generate, or 0 if the key
   *          length is determined by the encryption algorithm
   * @return the generated contentEncryptionKey
   * @exception NoSuchAlgorithmException no algorithm available with the
   *              specified parameters
   */
  public SecretKey generateContentKey(AlgorithmID contentEncryptionAlgorithm,
      int keyLength) throws NoSuchAlgorithmException {
    try {
      return generateContentKey(contentEncryptionAlgorithm, keyLength, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }
  }

  /**
   * Generates and initializes a new random content encryption key for a specific
   * symmetric content encryption algorithm. The key length is also required
   * to generate the correct key for the content encryption algorithm used.
   * 
   * @param contentEncryptionAlgorithm the content encryption algorithm to be
   *          used
   * @param keyLength the length in bits of the key to generate, or 0 if the key
   *          length is determined by the encryption algorithm
   * @param params the algorithm parameters to use, or null
   * @return the generated contentEncryptionKey
   * @exception NoSuchAlgorithmException no algorithm available with the
   *              specified parameters
   * @exception InvalidAlgorithmParameterException invalid parameters for key
   *              generation or intialization
   */
  public SecretKey generateContentKey(AlgorithmID contentEncryptionAlgorithm,
      int keyLength, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    SecurityProvider sp = this.securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // keyLength 0 leaves the key size to the algorithm.
    SecretKey secretKey = sp.generateKey(contentEncryptionAlgorithm, keyLength);

    try {
      initCipher(contentEncryptionAlgorithm, secretKey, params);

      return secretKey;

    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + ex.toString());
    }
  }

  /**
   * Returns a string representation of this EncryptedContentOutputStream,
   * containing among other things info about the CMS content type and
   * content-encryption algorithm
   * 
   * @return the String representation of this object
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("ContentType: " + this.contentType.getName() + "\n");
    result.append("ContentEncryptionAlgorithm: " + this.algorithm + "\n");

    return result.toString();
  }

  /**
   * Must be called before initCipher to take effect.
   */
  void setAuthMode(boolean doMACContent) {
    this.authMode = doMACContent;
  }

  void setAdditionalAuthData(byte[] addAad) {
    this.additionalAuthData = addAad;
    // Before initCipher the AAD is only stored and passed when the engine is created; afterwards
    // it goes straight to the engine.
    if (this.authEngine != null && addAad != null) {
      this.authEngine.setAdditionalAuthData(addAad);
    }
  }

  /**
   * Returns null outside auth mode or when extraction fails; failures print only in debug mode.
   */
  byte[] getMac() {
    byte[] result = null;
    if (this.authEngine != null) {
      try {
        result = this.authEngine.getMac();
      } catch (Exception ex) {
        if (debugMode) {
          ex.printStackTrace();
        }
      }
    }
    return result;
  }

  private static boolean debugMode = false;
  static {
    // The flag starts false, so the conjunction is always false and debug output stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

}
