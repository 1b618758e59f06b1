package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.AuthEnvelopedDataStream;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSRuntimeException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class represents S/MIME authenticated enveloped (encrypted) content. It extends the
 * AuthEnvelopedDataStream and adds some S/MIME specific methods.
 * 
 */
public class SMimeAuthEncrypted extends AuthEnvelopedDataStream {

    private AlgorithmID algorithm;

    private AlgorithmParameters parameters;

    /**
     * Either freshly generated or passed in. It is wrapped for the recipients in toASN1Object.
     */
    private SecretKey contentKey;

    /**
     * True from setupAuthEncryption until toASN1Object has encrypted the content key for each
     * recipient. While it is true, initCipher leaves the cipher alone.
     */
    private boolean keyPendingEncryption;

    /**
     * True for AES-CCM, which needs the content length before encryption starts. Setup therefore
     * waits until setInputStream has read the whole content.
     */
    private boolean deferredContent;

    /**
     * Check if the AlgorithId denotes the CCM algorithm.
     *
     * @param encAlgorithm
     *          the AlgorithmId.
     * @return true if algorithm is AES_CCM, false otherwise.
     */
    private static final boolean isCcmAlgorithm(AlgorithmID encAlgorithm) {
        // Only these three AES-CCM identifiers count; any other algorithm is set up immediately.
        return encAlgorithm.equals(AlgorithmID.aes128_CCM) || encAlgorithm.equals(AlgorithmID.aes192_CCM) || encAlgorithm.equals(AlgorithmID.aes256_CCM);
    }

  /**
   * Dummy constructor. Must be followed by a call to
   * <code>decode(InputStream)</code> or by setting up content encryption.
   * 
   * @see #decode(InputStream)
   */
   SMimeAuthEncrypted() {
  }


  /**
   * Constructor that creates an new SMimeAuthEncrypted instance with the specified
   * encryption algorithm.
   *
   * @param inStream
   *            the input stream to DER encode and encrypt.
   * @param encAlgorithm
   *            the encryption AlgorithmId.
   * @param keySize
   *            the key size of the symmetric key used in this content.
   */
  public SMimeAuthEncrypted(InputStream inStream, AlgorithmID encAlgorithm,
      int keySize) throws NoSuchAlgorithmException {
    super(inStream, encAlgorithm, keySize);
  }

  /**
   * Decode a AuthEnvelopedDataStream in DER encoded form.
   * 
   * @param in the input
   * @exception IOException if an I/O error occurs while decoding
   */
  public SMimeAuthEncrypted(InputStream in) throws IOException {
      // The empty constructor leaves everything to decode. A CMSException from decoding becomes an
      // IOException with its text.
      this();
    try {
      decode(in);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }


  /**
   * Constructor used for none lazy evaluation.
   *
   * @param _in the input stream of the data to encrypt
   * @param _encryptedContent the encrypted content
   * @param dataLength if &gt;= 0 contains the length of the plain text input
   *          stream.
   * @throws CMSParsingException
   * @throws IOException
   *
   * @see #setInputStream(InputStream)
   */
  public SMimeAuthEncrypted(InputStream _in, byte[] _encryptedContent, long
      dataLength) throws CMSParsingException, IOException {
    super(_in, _encryptedContent, dataLength, null);
  }


  /**
   * Generate a new random key for content encryption and set it as
   * secret key in the SMimeAuthEncrypted instance. If a key is already set, it
   * is overridden.
   * 
   * @param contentEncAlg
   *            the AlgorithmId of the encryption algorithm used for the content.
   * @param keySize
   *            the size in bit of the symmetric key.
   * @param securityProvider
   *            the security provider to provide encryption and hash. If null,
   *            the default security provide will be used.
   */
  void generateContentKey(AlgorithmID contentEncAlg, int keySize,
      SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    // Provider order is the argument, then the one already on this instance, then the default. The
    // result is stored on the instance.
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = getSecurityProvider();
    }

    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    setSecurityProvider(provider);

    this.algorithm = contentEncAlg;
    this.contentKey = provider.generateKey(contentEncAlg, keySize);
    // The original argument, possibly null, is passed on. setupAuthEncryption then falls back to
    // the provider stored just above.
    setupContentEncryption(contentEncAlg, contentKey, securityProvider);
  }


  /**
   * Initialize the content encryption. For CCM algorithms the setup is deferred
   * until the content is set.
   *
   * @param contentEncAlg the encryption algorithm id.
   * @param secretKey the content encryption key.
   * @param securityProvider
   * @throws NoSuchAlgorithmException
   */
  void setupContentEncryption(AlgorithmID contentEncAlg, SecretKey secretKey,
    SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    // For CCM nothing more happens here. The content info and cipher are created in setInputStream
    // once the length is known.
    this.algorithm = contentEncAlg;
    this.contentKey = secretKey;
    deferredContent = isCcmAlgorithm(contentEncAlg);

    if (!deferredContent) {
      // Created without input. The content length is unknown here, hence the -1 below.
      encryptedContentInfo_ = new EncryptedContentStreamBase(ObjectID.cms_data, (InputStream) null);
      setupAuthEncryption(contentEncAlg, secretKey, securityProvider,
          encryptedContentInfo_, -1);
    }
  }


    void setupAuthEncryption(AlgorithmID contentEncAlg, SecretKey secretKey,
    SecurityProvider securityProvider, EncryptedContentInfoStream encryptedContent, long contentLen)
      throws NoSuchAlgorithmException {
    // Only an explicitly given provider is stored on the instance. Without one, the instance's
    // provider and then the default are used.
    if (securityProvider == null) {
      securityProvider = getSecurityProvider();
    } else {
      setSecurityProvider(securityProvider);
    }

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    this.algorithm = contentEncAlg;
    this.contentKey = secretKey;

    // The content key is wrapped for recipients only when toASN1Object runs, so recipients may
    // still be added after this point.
    keyPendingEncryption = true;

    encryptedContent.setSecurityProvider(securityProvider);
    encryptedContent.setAuthEnveloped(true);
    try {
      AlgorithmParameterSpec authAlgParams;
      byte[] algParams = null;

      Attribute[] authAttrs = this.getAuthenticatedAttributes();


      // Authenticated attributes must be set before this method runs. Their DER-encoded SET goes
      // into the additional authenticated data and the AEAD parameters, and attributes added later
      // are not covered. For CCM that means before setInputStream.
      if(authAttrs != null && authAttrs.length > 0)
      {
          // authenticated attributes are filled -> they are included in the mac calculation
          byte[] encodedAttrs = DerCoder.encode((SET) ASN.createSetOf(authAttrs, true));
         encryptedContent.setAdditionalAuthData(encodedAttrs);
            algParams = encodedAttrs;
      }

      // contentLen is the exact byte count for CCM and -1 otherwise.
      authAlgParams = securityProvider.generateAEADParamSpec(
            this.algorithm, algParams, contentLen);
            encryptedContent.setupCipher(contentEncAlg, contentKey,
              authAlgParams);
            // Kept so that initCipher can set up the cipher again with the same parameters.
            parameters = ((EncryptedContentStreamBase) encryptedContent).getCipherEngine()
            .getParameters();
    } catch (InvalidKeyException e) {
      // All setup failures, including attribute encoding, are reported as
      // NoSuchAlgorithmException.
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with generated cek: " + e.toString());
    } catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException(
          "Cannot init cipher with no parameters: " + e.toString());
    }
    catch(CodingException e)
    {
        throw new NoSuchAlgorithmException("Cannot encode authenticated attributes: " + e.toString());
    }

  }

  /**
   * Init the content encryption cipher. If keyPendingEncryption is set,
   * nothing is done because the content cipher was already initialized in
   * setupAuthEncryption.
   */
  void initCipher() throws NoSuchAlgorithmException {
    // The cipher is set up again only after toASN1Object has cleared the flag.
    if (!keyPendingEncryption) {
      if (contentKey == null) {
        throw new NullPointerException(
            "Cannot init cipher: Missing content encryption key!");
      }
      if (this.algorithm == null) {
        throw new NullPointerException(
            "Cannot init cipher: Missing content encryption algorithm id!");
      }
      if (encryptedContentInfo_ == null) {
        // CCM content has not been supplied yet, so there is no cipher to set up and this is not
        // an error.
        if (deferredContent) {
          return;
        }

        throw new NullPointerException(
            "Cannot init cipher: Missing encrypted content info!");
      }

      try {
        encryptedContentInfo_.setupCipher(algorithm, contentKey, parameters);
      } catch (InvalidKeyException e) {
        throw new NoSuchAlgorithmException(
            "Cannot init cipher with generated cek: " + e.toString());
      } catch (InvalidAlgorithmParameterException e) {
        throw new NoSuchAlgorithmException(
            "Cannot init cipher with no parameters: " + e.toString());
      }
    }
  } // initCipher


  /**
   * Sets the input stream containing the data to encrypt. For CCM algorithms
   * the whole content is read and the content encryption is set up with its length.
   *
   * @param in the input stream to CMS DER encode and encrypt.
   */
  public void setInputStream(InputStream in) {
    // Requires the algorithm and content key from generateContentKey or setupContentEncryption.
    // The whole content is read into memory to get its length.
    if (deferredContent) {
        SecurityProvider securityProvider = getSecurityProvider();
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }

        encryptedContentInfo_ = new ByteEncryptedContentStream (
            ObjectID.cms_data, (InputStream)null);
      try {
        byte[] data = Util.readStream(in);
        ((ByteEncryptedContentStream) encryptedContentInfo_).setData(data);
        setupAuthEncryption(algorithm, contentKey,
            securityProvider, encryptedContentInfo_, (data.length & 0xFFFFFFFFL));
      } catch (NoSuchAlgorithmException e) {
        // Failures become unchecked exceptions, since this method declares none.
        throw new CMSRuntimeException(e.getMessage(), e);
      } catch (IOException e) {
        throw new SMimeRuntimeException(
            "Error reading content: " + e.toString(), e);
      }
    } else {
      // Other algorithms hand the stream to the superclass unchanged.
      super.setInputStream(in);
    }
  } // setInputStream


  /**
   * Get the index of the recipient info belonging to the given certificate.
   * 
   * @param certificate the certificate of the recipient
   * @return the index, or -1 if no matching recipient info exists
   */
  public int getRecipientInfoIndex(X509Certificate certificate) {
    // The first matching recipient info wins; -1 means there was no match.
    int index = -1;
    RecipientInfo[] recipientInfos = getRecipientInfos();

    // First try to find the right recipient-info
    for (int i = 0; i < recipientInfos.length; i++) {
      if (recipientInfos[i].isRecipientInfoFor(certificate) != null) {
        // correct certificate found
        index = i;
        break;
      }
    }

    return index;
  } // getRecipientInfoIndex


  /**
   * If content is encrypted and this class already contains the recipient's
   * IssuerAndSerialNumber or KeyIdentifier, this method can be used for
   * content decryption. The content is decrypted using the given key.
   * If using issuerAndSerial or recipientKeyIdentifier for identifying the
   * recipient is not sufficient, this method can be used without creating a
   * KeyTransRecipientInfo object in advance.
   * 
   * @param recipientKey the key to decrypt the content key.
   * @param index the index of the RecipientInfo object.
   * 
   * @return the SecretKey used for content decryption.
   * @exception SMimeException if an error occurs.
   */
  public SecretKey decryptSymmetricKey(Key recipientKey, int index)
      throws SMimeException, InvalidKeyException {
    // An InvalidKeyException passes through unchanged so that a wrong key can be told apart. Any
    // other failure becomes an SMimeException carrying only the exception text.
    try {
      return super.setupCipher(recipientKey, index);
    } catch (java.security.InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new SMimeException("Key/content decryption error: " + e.toString());
    }
  } // decryptSymmetricKey


  /**
   * If content is encrypted and this class already contains the recipient's
   * IssuerAndSerialNumber or KeyIdentifier, this method can be used for
   * content decryption. The content is decrypted using the given key.
   * If using issuerAndSerial or recipientKeyIdentifier for identifying the
   * recipient is not sufficient, this method can be used without creating a
   * {@link KeyTransRecipientInfo} object in advance.
   *
   * @param recipientKey         the key to decrypt the content key.
   * @param recipientKeyIdentfier the KeyIdentifier to find the recipient.
   * @return the SecretKey used for content decryption.
   * @throws SMimeException if an error occurs.
   * @throws InvalidKeyException if the provided key was not accepted
   */
    public SecretKey decryptSymmetricKey(Key recipientKey, KeyIdentifier recipientKeyIdentfier) throws SMimeException, InvalidKeyException {
        try {
            return super.setupCipher(recipientKey, recipientKeyIdentfier);
        } catch (java.security.InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new SMimeException("Key/content decryption error: " + e.toString());
        }
  } // decryptSymmetricKey


  /**
   * If content is encrypted and this class already contains the recipient's
   * IssuerAndSerialNumber or KeyIdentifier, this method can be used for
   * content decryption. The content is decrypted using the given key.
   * If using issuerAndSerial or recipientKeyIdentifier for identifying the
   * recipient is not sufficient, this method can be used without creating a
   * KeyTransRecipientInfo object in advance.
   * 
   * @param recipientKey the key to decrypt the content key.
   * @param recipient a certificate what matches the recipient info.
   * 
   * @return the SecretKey used for content decryption.
   * @exception SMimeException if an error occurs.
   */
  public SecretKey decryptSymmetricKey(Key recipientKey,
	      X509Certificate recipient) throws SMimeException, InvalidKeyException {
    try {
      return super.setupCipher(recipientKey, recipient);
    } catch (java.security.InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new SMimeException("Key/content decryption error: " + e.toString());
    }
  } // decryptSymmetricKey



  /**
   * Add a new recipient.
   * 
   * @param recipient the certificate of the recipient.
   * @param keyEncAlg the key encryption algorithm (may be null)
   * 
   */
  public void addRecipient(X509Certificate recipient, AlgorithmID keyEncAlg)
      {
    RecipientInfo ri = new KeyTransRecipientInfo(recipient, keyEncAlg);
    addRecipientInfo(ri);
  }


  /**
   * Convenient Method to add a new recipient. The keyEncAlg can be a key agree
   * algorithm derived from Diffie Hellman.
   * 
   * 
   * @param recipient the certificate of the recipient.
   * @param keyEncAlg the key encryption algorithm (may be null)
   * @param keyWrapAlg
   * @param keyLength
   * @return the newly created key pair respective null.
   */
  public KeyPair addRecipient(X509Certificate recipient,
      AlgorithmID keyEncAlg, AlgorithmID keyWrapAlg, int keyLength) throws SMimeException {
    // Same as the full form, with no originator certificates and no originator key.
    return addRecipient(null, null, recipient, keyEncAlg, keyWrapAlg, keyLength);
  }


  /**
   * Convenient Method to add a new recipient. The keyEncAlg can be a key agree
   * algorithm derived from Diffie Hellman.
   * 
   * 
   * @param originatorCerts
   *            the common originator certificates.
   * @param originatorSecret
   *            must be passed, for originatorCerts being present. Otherwise it
   *            can be null.
   * @param recipient the certificate of the recipient.
   * @param keyEncAlg the key encryption algorithm (may be null)
   * @param keyWrapAlg
   * @param keyLength
   * @return the newly created key pair respective null.
   */
  public KeyPair addRecipient(X509Certificate[] originatorCerts,
      PrivateKey originatorSecret, X509Certificate recipient,
      AlgorithmID keyEncAlg, AlgorithmID keyWrapAlg, int keyLength)
      throws SMimeException {
    // The adapter lets the key-agreement code in SMimeEncrypted add the recipient to this
    // instance.
    AuthEncryptedAdapter adapter = new AuthEncryptedAdapter(this);
    return SMimeEncrypted.addKeyAgreeRecipient(adapter,
        originatorCerts, originatorSecret, recipient, keyEncAlg, keyWrapAlg,
        keyLength);
  }

  /**
   * Get the encrypted content encryption algorithm.
   * 
   * @return The content encryption algorithm id.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    // Needs encryptedContentInfo_; with CCM it is created only in setInputStream.
    return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

    public ASN1Object toASN1Object(int type) throws CMSException {
        // The content key is wrapped for every recipient present at the first encoding, then the
        // flag is cleared so this is done once. Recipients added afterwards do not get the key
        // this way.
        if (contentKey != null && keyPendingEncryption) {
            // key encryption was deferred until now
            RecipientInfo[] recipientInfos = this.getRecipientInfos();
            for (int i=0; i<recipientInfos.length; i++) {
                recipientInfos[i].encryptKey(contentKey);
            }
            keyPendingEncryption = false;
        }
        // As SMimeEncrypted does, the AuthEnvelopedData is wrapped in a ContentInfo.
        SEQUENCE contentInfo = new SEQUENCE(true);
        contentInfo.addComponent(getContentType());
        CON_SPEC content = new CON_SPEC(0, super.toASN1Object(type));
        content.setIndefiniteLength(true);
        contentInfo.addComponent(content);
        return contentInfo;
    }


  /**
   * Store this SMimeAuthEncrypted to the given output stream.
   * Uses a block size of 2048 for coding.
   * 
   * @param out the output stream to write the data to
   * @exception IOException if some error occurred
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, 2*1024);
  }


  /**
   * Store this SMimeAuthEncrypted to the given output stream.
   * 
   * @param out the output stream to write the data to
   * @param blockSize the block size used for DER coding
   * @exception IOException if some error occurred
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
      setBlockSize(blockSize); // store block size 
      try {
          DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

} // SMimeAuthEncrypted
