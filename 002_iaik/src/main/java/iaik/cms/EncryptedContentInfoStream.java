package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * <p><pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre></p>
 * <p>This is a stream oriented implementation of the EncryptedContentInfo type.
 * 
 * @see EncryptedContentInfo
 * @see AlgorithmID
 * @see ObjectID
 */
public class EncryptedContentInfoStream {

  /**
   * Debug output is on only if the local flag is set and the global CMS debug mode is enabled.
   */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Implicit mode: the encrypted content is included. 
   */
  public final static int IMPLICIT = 1;

  /**
   * Explicit mode: the encrypted content is not included. 
   */
  public final static int EXPLICIT = 2;
  
  /**
   * The content type.
   */
  protected ObjectID contentType_;
  
  /**
   * The content encryption algorithm.
   */
  protected AlgorithmID contentEncryptionAlgorithm_;

  /**
   * The stream to the encrypted content.
   */
  InputStream contentStream;

  /**
   * The cipher used for encryption/decryption.
   */
  protected CipherEngine cipher_;
  
  /**
   * The block size to use for encoding the encrypted content.
   */
  protected int blockSize_ = 2048;
  
  /**
   * The security provider instance.
   */
  protected SecurityProvider securityProvider_;

  /**
   * When true, the cipher engines are built with authentication and additionalAuthData is passed
   * to them.
   */
  boolean authEnveloped = false;
  
  private byte[] additionalAuthData;
  
  /**
   * Mode: IMPLICIT, EXPLICIT.
   */
  int mode = 0;
  
  /** 
   * No public constructor.
   */
  protected EncryptedContentInfoStream() {
  }

  /**
   * Creates an EncryptedContentInfo from the given content type and stream of plaintext data.
   * 
   * @param contentType the content type
   * @param plaintext the stream holding the plaintext content data; it is allowed to be null
   */
  public EncryptedContentInfoStream(ObjectID contentType,
                                    InputStream plaintext)                        
  {
    this();
    contentStream = plaintext;
    contentType_ = contentType;
  }//EncryptedContentInfoStream()
  
  /**
   * Creates an EncryptedContentInfo from the given content type and content encryption algorithm.
   * 
   * @param contentType the content type
   * @param contentEncryptionAlgorithm the content encryption algorithm
   */
  public EncryptedContentInfoStream(ObjectID contentType,
                                    AlgorithmID contentEncryptionAlgorithm) 
  {
    this();
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }//EncryptedContentInfoStream()
  
  /**
   * Creates an EncryptedContentInfo from the given data stream.
   * 
   * @param in the input stream
   * @throws IOException on io errors
   * @throws CMSParsingException if parsing fails
   */
  public EncryptedContentInfoStream(InputStream in)
    throws IOException, CMSParsingException
  {
    this();
    decode(in);
  }//EncryptedContentInfoStream()

  public void setMode(int mode) {
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) 
      throw new IllegalArgumentException("Illegal mode specification: "+mode+"! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
    // The mode can be set once only. A parsed object already carries a mode, so setMode on it
    // always throws.
    if (this.mode != 0)
      throw new IllegalArgumentException("Mode already set!");
    this.mode = mode;
  }
  
  public int getMode() {
    return mode == 0 ? IMPLICIT : mode;
  }
  
  /**
   * Set the security provider instance to be used.
   * 
   * @param securityProvider the SecurityProvider instance to use
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
     securityProvider_ = securityProvider; 
  }//setSecurityProvider(SecurityProvider)

  /**
   * Get the security provider instance.
   * 
   * @return the SecurityProvider instance in use
   */
  public SecurityProvider getSecurityProvider() {
     return securityProvider_; 
  }//getSecurityProvider()

  /**
   * Parse the EncyptedContentInfo from the given data stream.
   * 
   * @param derInStream the stream
   * @throws IOException on io errors
   * @throws CMSParsingException if parsing fails
   */
  protected void decode(InputStream derInStream)
    throws IOException, CMSParsingException
  {
    DerInputStream in;
    // An existing DerInputStream is reused so its read position is shared with the caller.
    if (derInStream instanceof DerInputStream) {
      in = ((DerInputStream)derInStream).readSequence();
    } else {
      in = new DerInputStream(derInStream).readSequence();
    }
    
    contentType_ = in.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(in);
    decodeContent(in);
  }//decode()

  
  /**
   * Decodes (reads) the encrypted content from the given stream.
   * 
   * @param in the stream
   * @throws IOException on io errors
   * @throws CMSParsingException if parsing fails
   */
  void decodeContent(DerInputStream in)
    throws IOException, CMSParsingException
  {
    // nextTag returns -1 at the end of the enclosing SEQUENCE, which means no encryptedContent is
    // present and the mode becomes EXPLICIT.
    if (in.nextTag() != -1) { // if encryptedContent is present 
      // decode encryptedContent
      if (in.readContextSpecific(4) != 0)
        throw new IOException("Error parsing encrypted content!");
      // Only a stream over the ciphertext is kept. Nothing is decrypted until getInputStream is
      // called after setupCipher.
      contentStream = Utils.unwrapOctetStream(in);
      mode = IMPLICIT;
    } else mode = EXPLICIT;
  }//decodeContent()
 
  /**
   * Initialize the cipher for content encryption.
   * 
   * @param algID the id required content encryption algorithm
   * @param key the key to used for encryption
   * @param algParams the parameters required for the content encryption algorithm or null
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the key is not valid 
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invalid
   */
  public void setupCipher(AlgorithmID algID, Key key, AlgorithmParameters algParams)
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
    // Null parameters go to the spec overload so that default GCM parameters can be generated
    // there.
    if (algParams == null)
      setupCipher(algID, key, (AlgorithmParameterSpec)null);
    else {
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
         securityProvider = SecurityProvider.getSecurityProvider(); 
      }
      // The algorithm ID is cloned so engine setup writing parameters into it cannot change the
      // caller's object. The engine type depends on the runtime class: byte-array engines for the
      // in-memory subclass and stream engines here. The value 1 selects encryption.
      contentEncryptionAlgorithm_ = (AlgorithmID)algID.clone();
      if (this instanceof EncryptedContentInfo) {
        if (authEnveloped) {
          cipher_ = securityProvider.getByteArrayAuthCipherEngine(
            contentEncryptionAlgorithm_, 1, key, algParams, additionalAuthData);
        } else {
          cipher_ = securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, 1,
                                                              key, algParams);
        }
      } else {
        if (authEnveloped) {
          cipher_ = securityProvider.getInputStreamAuthCipherEngine(
            contentEncryptionAlgorithm_, 1, key, algParams, additionalAuthData);
        } else {
          cipher_ = securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm_, 1,
                                                                key, algParams);
        }
      }
   }
  }//setupCipher()
  
  /**
   * Initialize the cipher for content encryption.
   * 
   * @param algID the id required content encryption algorithm
   * @param key the key to used for encryption
   * @param algParams the parameters required for the content encryption algorithm or null
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the key is not valid 
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invalid
   */
  public void setupCipher(AlgorithmID algID, Key key, AlgorithmParameterSpec algParams)
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
         securityProvider = SecurityProvider.getSecurityProvider(); 
      }
      // GCM needs a nonce, so a default parameter spec is generated when none is given. This does
      // not happen for auth-enveloped content, where the auth engine receives the null parameters.
      if ((algParams == null) && !authEnveloped && SecurityProvider.isGcmAlgorithm(algID)) {
        // generate default GCM parameters
        try {
          algParams = securityProvider.generateGCMParamSpec(algID);
        } catch (InvalidAlgorithmParameterException ex) {
          // A failure to generate parameters is reported as NoSuchAlgorithmException so the
          // key-generating overloads, which declare only that exception, can pass it on.
          throw new NoSuchAlgorithmException(ex.getMessage());
        }
      }
      contentEncryptionAlgorithm_ = (AlgorithmID)algID.clone();
      if (this instanceof EncryptedContentInfo) {
        if (authEnveloped) {
          cipher_ = securityProvider.getByteArrayAuthCipherEngine(contentEncryptionAlgorithm_, 1,
                                                                  key, algParams, additionalAuthData);
        } else {
          cipher_ = securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, 1,
                                                              key, algParams);
        }
      } else {
        if (authEnveloped) {
          cipher_ = securityProvider.getInputStreamAuthCipherEngine(
              contentEncryptionAlgorithm_, 1, key, algParams, additionalAuthData);
        } else {
          cipher_ = securityProvider.getInputStreamCipherEngine(
              contentEncryptionAlgorithm_, 1, key, algParams);
        }
      }
  }//setupCipher()
  
  /**
   * Generates the content encryption key (cek) with the default key size and
   * initializes the cipher for content encryption with this key.
   * 
   * @param algID the id required content encryption algorithm
   * @return the generated cek
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   */
  public SecretKey setupCipher(AlgorithmID algID)
    throws NoSuchAlgorithmException
  {
    return setupCipher(algID, -1);
  }//setupCipher()

  /**
   * Generates the content encryption key (cek) and initializes the cipher for 
   * content encryption with this key.
   * 
   * @param algID the id required content encryption algorithm 
   * @param keySize the keysize in bits or -1 if a default size is to be used
   * @return the generated cek
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   */
  public SecretKey setupCipher(AlgorithmID algID, int keySize)
    throws NoSuchAlgorithmException
  {
    return setupCipher(algID, keySize, (AlgorithmParameterSpec)null);
  }//setupCipher()

  /**
   * Generates the content encryption key (cek) and initializes the cipher for 
   * content encryption with this key.
   * 
   * @param algID the id required content encryption algorithm 
   * @param keySize the keysize in bits or -1 if a default size is to be used
   * @param params the parameters for the content encryption algorithm or null
   * @return the generated cek
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   */
  public SecretKey setupCipher(AlgorithmID algID, int keySize, AlgorithmParameterSpec params)
    throws NoSuchAlgorithmException
  {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
       securityProvider = SecurityProvider.getSecurityProvider(); 
    }
    // A keySize of -1 asks the provider for the algorithm's default key length. The generated key
    // is returned so the caller can wrap it for the recipients.
    SecretKey cek = securityProvider.generateKey(algID, keySize);
    try {
      setupCipher(algID, cek, params);
    } catch (InvalidKeyException ex) {
      // Key and parameter errors are turned into NoSuchAlgorithmException to fit this method's
      // signature.
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
    }
    return cek;
  }//setupCipher()

  /**
   * Generates the content encryption key (cek) and initializes the cipher for 
   * content encryption with this key.
   * 
   * @param algID the id required content encryption algorithm 
   * @param keySize the keysize in bits or -1 if a default size is to be used
   * @param algParams the parameters for the content encryption algorithm or null
   * @return the generated cek
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   */
  public SecretKey setupCipher(AlgorithmID algID, int keySize, AlgorithmParameters algParams)
    throws NoSuchAlgorithmException
  {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
       securityProvider = SecurityProvider.getSecurityProvider(); 
    }
    SecretKey cek = securityProvider.generateKey(algID, keySize);
    try {
      setupCipher(algID, cek, algParams);
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
    }
    return cek;
  }//setupCipher()

  /**
   * Initialize the cipher for content de-/encryption.
   * 
   * @param key the key to used for decryption
   * @param algParams the parameters required for the content encryption algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the supplied key is not valid 
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters
   *                                            are not suitable for the specified algorithm 
   */
  public void setupCipher(Key key, AlgorithmParameterSpec algParams) 
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
    // The value 2 selects decryption, using the contentEncryptionAlgorithm_ taken from parsing. It
    // must therefore be set before this is called.
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
       securityProvider = SecurityProvider.getSecurityProvider(); 
    }
    if (this instanceof EncryptedContentInfo) {
      if (authEnveloped) {
        cipher_ = securityProvider.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams, additionalAuthData);
      } else {
        cipher_ = securityProvider.getByteArrayCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams);
      }
    } else {
      if (authEnveloped) {
        cipher_ = securityProvider.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams, additionalAuthData);
      } else {
        cipher_ = securityProvider.getInputStreamCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams);
      }
    }
  }//setupCipher()

  /**
   * Initialize the cipher for content de-/encryption.
   * 
   * @param key the key to used for decryption
   * @param algParams the parameters required for the content encryption algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the supplied key is not valid 
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters
   *                                            are not suitable for the specified algorithm 
   */
  public void setupCipher(Key key, AlgorithmParameters algParams) 
    throws NoSuchAlgorithmException, InvalidKeyException, 
           InvalidAlgorithmParameterException 
  {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
       securityProvider = SecurityProvider.getSecurityProvider(); 
    }
    // The engine kind follows authEnveloped, after the key is adjusted to the algorithm.
    if (key != null) {
      IaikProvider.applyRawAlgorithm(key, contentEncryptionAlgorithm_);
    }
    if (this instanceof EncryptedContentInfo) {
      if (authEnveloped) {
        cipher_ = securityProvider.getByteArrayAuthCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams, additionalAuthData);
      } else {
        cipher_ = securityProvider.getByteArrayCipherEngine(
            contentEncryptionAlgorithm_, 2, key, algParams);
      }
    } else {
      if (authEnveloped) {
        cipher_ = securityProvider.getInputStreamAuthCipherEngine(
          contentEncryptionAlgorithm_, 2, key, algParams, additionalAuthData);
      } else {
        cipher_ = securityProvider.getInputStreamCipherEngine(
            contentEncryptionAlgorithm_, 2, key, algParams);
      }
    }
  }//setupCipher()

  /**
   * Initialize the cipher for content de-/encryption with generated algorithm parameters.
   * @param key The key to used for decryption.
   * @throws NoSuchAlgorithmException If the specified algorithm is not available.
   * @throws InvalidKeyException If the supplied key is not valid.
   * @throws CMSException If the specified algorithm parameters
   *                                            are not suitable for the specified algorithm.
   */
  public void setupCipher(Key key)
    throws NoSuchAlgorithmException, InvalidKeyException, CMSException
  {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
       securityProvider = SecurityProvider.getSecurityProvider(); 
    }

    // If parameters cannot be derived from the algorithm ID, they stay null and the engine is
    // built without them.
    AlgorithmParameters params = null;

    try {
      params = securityProvider.getAlgorithmParameters(contentEncryptionAlgorithm_);
    } catch (Exception ex) {
      // params stay null
    }

    try {
      setupCipher(key, params);
    } catch (InvalidAlgorithmParameterException ex) {
      String s = ex.getMessage();

      throw new CMSException("Wrong algorithm parameters! " + ((s != null) ? s : ""));
    }
  }//setupCipher()
  
  /**
   * Set the block size in bytes to be used for content encryption.
   * 
   * @param blockSize the block size to use
   */
  public void setBlockSize(int blockSize) {
     blockSize_ = blockSize; 
  }//setBlockSize()
  
  /**
   * Get the currently used block size.
   * 
   * @return the current block size in bytes
   */
  public int getBlockSize() {
    return blockSize_;
  }//getBlockSize()
  
  /**
   * Get the ASN.1 representation of this EncyptedContentInfo object.
   * 
   * @return the ASN.1 representation
   * @throws CMSException on errors
   */
  public ASN1Object toASN1Object()
    throws CMSException
  {
    if (contentType_ == null)
      throw new CMSException("contentType field not set!");
    if (contentEncryptionAlgorithm_ == null)
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    // Chunked content needs indefinite length because the ciphertext length is unknown until the
    // stream is read. A non-positive block size gives definite length.
    SEQUENCE ecInfo = new SEQUENCE(blockSize_ > 0);
    ecInfo.addComponent(contentType_);
    ecInfo.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    if (mode != EXPLICIT) {
      // encryptedContent
      if (contentStream != null) {
        try {
          int padLen = blockSize_;
          // A cipher is required only when content is present. An EXPLICIT-mode or content-less
          // structure can be encoded without one.
          if (cipher_ == null) 
            throw new CMSException("Cipher not initialized!");
          // The plaintext stream is replaced by a ciphertext stream, so this method can encode the
          // content only once. A second call would encrypt already-encrypted data.
          contentStream = ((InputStreamCipherEngine)cipher_).cipher(contentStream, padLen);
          OCTET_STRING ostring = new OCTET_STRING(contentStream, padLen);
          CON_SPEC cspec = new CON_SPEC(0, ostring, true);
          ecInfo.addComponent(cspec);
        } catch (Exception ex) {
          throw new CMSException(ex.getMessage());
        }
      }
    } 
    return ecInfo;
  }//toASN1Object()

  /**
   * Write the EncryptedContentInfo object to the given output stream.
   * 
   * @param out the stream
   * @throws IOException on io errors
   * @throws CMSException on cms errors
   */
  public void writeTo(OutputStream out)
    throws IOException, CMSException
  {
    DerCoder.encodeTo(toASN1Object(), out);
  }//writeTo()
  
  /**
   * Get the content type identifier.
   * 
   * @return the content type id
   */
  public ObjectID getContentType() {
    return contentType_;
  }//getContentType()
  
  /**
   * Get the content encryption algorithm identifier.
   * 
   * @return the content encryption algorithm identifier
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }//getContentEncryptionAlgorithm()

  /**
   * Get the plaintext content stream.
   * 
   * @return the plaintext stream or null if there is no encrypted content present 
   * @throws CMSRuntimeException if the cipher has not been set up yet
   */
  public InputStream getInputStream() {
    if (contentStream == null)
      return null;
    if (cipher_ == null)
      throw new CMSRuntimeException("Cipher yet not initialized!");
    // -1 here means no chunk size, since the decrypted stream is read directly rather than
    // encoded. Each call wraps contentStream again, so the stream should be read through only one
    // of them.
    return ((InputStreamCipherEngine)cipher_).cipher(contentStream, -1);
  }//getInputStream()

  /**
   * Set the plaintext content stream.
   * 
   * @param in the input stream holding the plaintext data
   */
  public void setInputStream(InputStream in) {
    contentStream = in;
  }//setInputStream()
  
  /**
   * Checks whether this EncryptedContentInfo contains encrypted content.
   * 
   * @return true if there is encrypted content present; false otherwise
   */
  public boolean hasContent() {
    return (contentStream != null);
  }//hasContent()
  
  /**
   * Get the string representation of this object.
   * 
   * Note: the string representation does not reflect the exact ASN.1 encoding.
   * 
   * @return the string representation
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentType: "+contentType_.getName()+"\n");
    buffer.append("ContentEncryptionAlgorithm: "+contentEncryptionAlgorithm_+"\n");
    buffer.append("Content: ");
    if (contentStream != null) {
      buffer.append("supplied from an inputstream");
    }
    return buffer.toString();
  }//toString()

  /**
   * This must be set before setupCipher, because only then does it choose which engine kind is
   * built.
   */
  public void setAuthEnveloped(boolean authEnveloped) {
    this.authEnveloped = authEnveloped;
  }

  public void setAdditionalAuthData(byte[] data) {
    additionalAuthData = data;
    // Data set before the cipher exists is stored and passed in at setup. Data set afterwards is
    // given to the engine directly, and only an engine that supports additional authenticated data
    // can accept it.
    if (cipher_ != null && additionalAuthData != null) {
      if (!(cipher_ instanceof MacAADEngine)) {
        throw new IllegalArgumentException(
            "additional authenticated data only meaningful for content type auth-envelopedData!");
      }
      ((MacAADEngine) cipher_).setAdditionalAuthData(data);
    }
  }

  /**
   * This returns the authentication tag, or null when the engine computes none or fetching it
   * fails. Any such failure is swallowed and is printed only in debug mode.
   */
  byte[] getMac2() {
    byte[] mac = null;
    if (cipher_ != null && cipher_ instanceof MacEngine) {
      try {
        mac = ((MacEngine)cipher_).getMac();
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }
    return mac;
  }
  
}//EncryptedContentInfoStream
