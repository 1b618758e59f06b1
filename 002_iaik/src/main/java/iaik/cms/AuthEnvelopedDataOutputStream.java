package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class supports authenticated encryption for CMS AuthEnvelopedData structures.
 * 
 * <P>
 * This class supports streaming encryption. The content is encrypted as it is written to this stream.
 */
public class AuthEnvelopedDataOutputStream extends OutputStream {

  private static boolean debug = false;

  static {
    // Debug output is enabled only if both the local flag and the global CMS debug mode are on.
    debug = DebugCMS.getDebugMode() & debug;
  }

  /** The version of the AuthEnvelopedData structure. */
  private int version = 0;

  /** The OriginatorInfo of the AuthEnvelopedData structure or null if not set. */
  private OriginatorInfo originatorInfo;

  /** Vector with the RecipientInfo objects for this AuthEnvelopedData. */
  private Vector recipientInfos = new Vector();

  /** The EncryptedContentInfo of the AuthEnvelopedData structure. */
  private EncryptedContentOutputStream contentStream;

  /** holds content encryption algorithm. */
  AlgorithmID algorithm;

  /** holds the key length of the content encryption key, if it can be variable. */
  int keyLength;

  /** length of the content to encrypt if known or -1, default is -1. */
  long inputLength;

  /**
   * Authenticated attributes if protected by the MAC, i.e. they are put into the AuthAttr of the AuthEnvelopedData
   * structure or null if no authenticated attributes are present.
   */
  private CMSAttributes authenticatedAttributes;

  /** The MAC of the encrypted content. */
  byte[] mac;

  /**
   * Unauthenticated attributes if not protected by the MAC, i.e. they are put into the UnauthAttr of the
   * AuthEnvelopedData structure or null if no unauthenticated attributes are present.
   */
  private CMSAttributes unauthenticatedAttributes;

  /** The default SecurityProvider for the crypto operations. */
  private SecurityProvider securityProvider;

  /** underlying output stream. */
  private OutputStream outputStream;

  /**
   * The header also generates the content key, so it must be written exactly once, before any
   * content bytes.
   */
  private boolean headerWritten;

  /**
   * Closing passes through to the wrapped stream by default; setPassThroughClose(false) turns this
   * off.
   */
  private boolean passThroughClose = true;

  private boolean closed;

  /**
   * Default Constructor.
   */
  private AuthEnvelopedDataOutputStream() {
    this.inputLength = -1;
  }

  /**
   * Constructor for encryption. This method creates a new AuthEnvelopedDataOutputStream with given output stream and
   * content encryption algorithm. The content type identifier will be the OID for DATA.
   * 
   * @param out
   *          the data is written to.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out, AlgorithmID contentEncryptionAlgorithm) {
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, -1, null);
  }

  /**
   * Constructor for encryption. This method creates a new AuthEnvelopedDataOutputStream with given content-type and
   * content encryption algorithm.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param out
   *          the data is written.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out,
      AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, out, contentEncryptionAlgorithm, -1, null);
  }

  /**
   * Constructor for encryption with given key length. The content type identifier will be the OID for DATA.
   * 
   * @param out
   *          the data is written to.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out, AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Constructor for encryption with given content-type, content encryption algorithm and key length.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param out
   *          the data is written to.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) {
    this(contentType, out, contentEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Constructor for encryption with given content-type, content encryption algorithm, key length and security
   * provider.
   * 
   * @param contentType
   *          the type of the content to be enveloped.
   * @param out
   *          the data is written to.
   * @param contentEncryptionAlgorithm
   *          the content encryption algorithm.
   * @param keyLength
   *          the key length for the content encryption key.
   * @param securityProvider
   *          the provider for crypto operations, or null for the default one.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out, AlgorithmID contentEncryptionAlgorithm,
      int keyLength, SecurityProvider securityProvider) {

    this();
    this.outputStream = out;
    this.securityProvider = securityProvider;

    this.contentStream = new EncryptedContentOutputStream(contentType, outputStream);
    // The inner content stream must not close the shared output, since the MAC and attributes are
    // still written after it.
    this.contentStream.setCloseOutput(false);
    this.contentStream.setSecurityProvider(this.securityProvider);
    // Auth mode makes the content stream run AEAD encryption, which produces the MAC read in
    // close().
    this.contentStream.setAuthMode(true);

    // save the encryption algorithm used
    this.algorithm = contentEncryptionAlgorithm;
    this.keyLength = keyLength;

  }

  /**
   * Writes len bytes from specified byte array starting at offset off to this stream and encrypts and writes them to
   * the underlying OutputStream.
   * 
   * @param data
   *          Array with data to be written.
   * @param offset
   *          Start position.
   * @param length
   *          Number of bytes to encrypt.
   * @exception IOException
   *              If I/O error occurs.
   */
  public void write(byte[] data, int offset, int length) throws IOException {
    this.checkNotClosed();
    // The header is written lazily on first write, so recipients, attributes and input length can
    // be set until then.
    this.writeHeader();

    this.contentStream.write(data, offset, length);
  }

  /**
   * Writes all bytes from the specified byte array to this stream.
   * 
   * @param data
   *          Array with data to be encrypted.
   * @exception IOException
   *              If I/O error occurs.
   */
  public void write(byte[] data) throws IOException {
    this.write(data, 0, data.length);
  }

  /**
   * Writes a byte.
   * 
   * @param b
   *          Byte to be encrypted.
   * @exception IOException
   *              If I/O error occurs.
   */
  public void write(int b) throws IOException {
    this.checkNotClosed();

    byte[] array = new byte[1];
    array[0] = (byte) (b & 0xFF);
    this.write(array, 0, 1);
  }

  /**
   * Writes the header if not yet done and flushes the encrypted content stream.
   * 
   * @throws IOException
   *           in case the cryptographial operation or the I/O access to the underlying OutputStreams fails.
   */
  public void flush() throws IOException {
    this.checkNotClosed();

    this.writeHeader();
    this.contentStream.flush();
  }

  /**
   * Finishes the AuthEnvelopedData structure on the underlying OutputStream. Additionally the underlying OutputStream
   * is closed if this is not disabled. This method throws IOExceptions from the underlying OutputStream.
   * 
   * @throws IOException
   *           in case the cryptographial operation or the I/O access to the underlying OutputStreams fails.
   */
  public void close() throws IOException {
    this.checkNotClosed();

    // The closed flag is set first, so a second close fails even if this one throws partway
    // through.
    this.closed = true;
    // An empty message still gets a full header and key generation, because close writes the
    // header when no write happened.
    this.writeHeader();

    // Closing the content stream finishes encryption, which must happen before the MAC can be
    // read.
    this.contentStream.close();

    // The authenticated attributes go after the encrypted content as context tag 1, and are the
    // same DER SET fed to the cipher as additional data.
    if (this.authenticatedAttributes != null && this.authenticatedAttributes.size() > 0) {
      try {
        SET authSet = this.authenticatedAttributes.toAsn1SET(true);
        this.outputStream.write(DerCoder.encode(new CON_SPEC(1, authSet, true)));
      } catch (CodingException ce) {
        throw new IOException("Error encoding authenticated attributes: " + ce.toString());
      }
    }

    // A MAC set beforehand wins; otherwise the tag from the finished AEAD cipher is used.
    if (this.mac == null) {
      this.mac = this.contentStream.getMac();
    }

    // A missing MAC is written as an empty OCTET STRING so the mandatory field is still present.
    OCTET_STRING macEnc = this.mac == null ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(this.mac);

    this.outputStream.write(DerCoder.encode(macEnc));

    // Unauthenticated attributes go last as context tag 2 and are not covered by the MAC.
    if (this.unauthenticatedAttributes != null && this.unauthenticatedAttributes.size() > 0) {
      try {
        SET unauthSet = this.unauthenticatedAttributes.toAsn1SET(true);
        this.outputStream.write(DerCoder.encode(new CON_SPEC(2, unauthSet, true)));
      } catch (CodingException ce) {
        throw new IOException("Error encoding unauthenticated attributes: " + ce.toString());
      }
    }
    // Two zero bytes are the end-of-contents marker closing the indefinite-length outer SEQUENCE
    // opened in writeHeader.
    this.outputStream.write(new byte[] { 0, 0 });
    if (this.passThroughClose) {
      this.outputStream.close();
    }

  }

  private void writeHeader() throws IOException {
    if (!this.headerWritten) {
      try {

        // write the sequence header
        this.outputStream.write(new byte[] { (byte) 48, (byte) 128 });
        this.outputStream.write(DerCoder.encode(new INTEGER(this.version)));

        if (this.originatorInfo != null && !this.originatorInfo.isEmpty()) {
          this.outputStream.write(DerCoder.encode(new CON_SPEC(0, this.originatorInfo.toASN1Object(), true)));
        }

        // authenticated attributes
        try {
          byte[] encodedAD = null;
          // The attributes must be DER encoded with the same bytes that close() writes, otherwise
          // a receiver's MAC check fails.
          if (this.authenticatedAttributes != null && this.authenticatedAttributes.size() > 0) {
            encodedAD = DerCoder.encode(this.authenticatedAttributes.toAsn1SET(true));
            this.contentStream.setAdditionalAuthData(encodedAD);
          }

          SecurityProvider provider = this.getSecurityProvider();
          // Without a provider set here, the global default provider is used for the AEAD
          // parameters.
          if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
          }

          // The AEAD parameters may depend on the additional data and the input length, so both
          // must be final before the header.
          AlgorithmParameterSpec params = provider.generateAEADParamSpec(this.algorithm, encodedAD, this.inputLength);

          // A fresh content key is generated for each stream and used for the content and for
          // every recipient.
          SecretKey cek = this.contentStream.generateContentKey(this.algorithm, this.keyLength, params);

          Enumeration en = this.recipientInfos.elements();

          while (en.hasMoreElements()) {
            RecipientInfo recipientInfo = (RecipientInfo) en.nextElement();
            // Recipients that already carry an encrypted key are skipped, so a key set beforehand
            // is not overwritten.
            if (recipientInfo.getEncryptedKey(null) == null) {
              recipientInfo.encryptKey(cek);
            }
          }
        } catch (CMSException ce) {
          // CMSExceptions are rethrown unchanged so the generic catch below does not wrap them
          // again.
          throw ce;
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException(("Cannot setup cipher for encryption: " + ex.toString()));
        } catch (Exception ex) {
          throw new CMSException(ex.toString());
        }

        // RecipientInfos are encoded after all keys are encrypted, since each encoding includes
        // its encrypted key.
        this.outputStream.write(DerCoder.encode(RecipientInfo.createRecipientInfos(this.recipientInfos)));

        // The flag is set only on success, so after a failure the next call tries to write the
        // header again.
        this.headerWritten = true;
      } catch (CMSException ce) {
        // CMS errors are turned into IOExceptions, since the OutputStream methods may only throw
        // those.
        throw new IOException(ce.toString());
      }
    }
  }

  /**
   * Gets whether closing is passed through to the underlying OutputStream.
   * 
   * @return true if passing closing is enabled.
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }

  /**
   * Configure whether closing is passed through to the underlying OutputStream.
   * 
   * @param passThrough
   *          set false to disable passing through.
   */
  public void setPassThroughClose(boolean passThrough) {
    this.passThroughClose = passThrough;
  }

  /**
   * Set the security provider used for the crypto operations. It might be useful to set this value if you work with a
   * PKCS11 or other HSM.
   * 
   * @param securityProvider
   *          the security provider to be used for the crypto operations.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (this.recipientInfos != null) {
      Object[] recipientArray = Util.toArray(this.recipientInfos);
      for (int i = 0; i < recipientArray.length; i++) {
        RecipientInfo rInfo = (RecipientInfo) recipientArray[i];
        // Only recipients without a provider get the new one; recipients with their own provider
        // keep it.
        if (rInfo.getSecurityProvider() == null) {
          rInfo.setSecurityProvider(this.securityProvider);
        }
      }
    }
    if (this.contentStream != null && this.contentStream.getSecurityProvider() == null) {
      this.contentStream.setSecurityProvider(securityProvider);
    }

  }

  /**
   * Get the SecurityProvider used for the crypto operations or null if the default provider is used.
   * 
   * @return the security provider used for the crypto operations or null if the default provider should be used.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Set the OriginatorInfo for this AuthEnvelopedData structure.
   * 
   * @param originatorInfo
   *          the optional originatorInfo for this AuthEnvelopedData structure, can be null.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }

  /**
   * Set the RecipientInfo objects, replacing any already added ones.
   * 
   * @param recipientInfos
   *          the RecipientInfos for this AuthEnvelopedData structure.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Recipients added earlier are dropped; recipients added after the header is written get no
    // encrypted key.
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      this.addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Adds a RecipientInfo object to this AuthEnvelopedData structure. The content encryption key is encrypted for it
   * when the header is written.
   * 
   * @param recipientInfo
   *          the recipientInfo for this AuthEnvelopedData structure.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(this.securityProvider);
    }
    this.recipientInfos.addElement(recipientInfo);
  }

  /**
   * Set the authenticated attributes. They are passed to the content encryption as additional authenticated data and
   * are thus protected by the MAC.
   * 
   * @param authenticatedAttributes
   *          the authenticated attributes of this AuthEnvelopedData structure, or null for none.
   */
  public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
    // Null clears the attributes, so nothing is written and no additional data goes to the cipher.
    this.authenticatedAttributes = authenticatedAttributes == null ? null : new CMSAttributes(authenticatedAttributes);
  }

  /**
   * Set the unauthenticated attributes. The unauthenticated attributes can be added for information only. They are NOT
   * protected by the MAC of this AuthEnvelopedData structure.
   * 
   * @param unauthenticatedAttributes
   *          the unauthenticated attributes of this AuthEnvelopedData structure, or null for none.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
    this.unauthenticatedAttributes = unauthenticatedAttributes == null ? null : new CMSAttributes(
        unauthenticatedAttributes);
  }

  /**
   * Set the expected length of the input data. This method should be called before the header is written to the
   * underlying Stream.
   * 
   * @param inputLength
   *          expected length of the input, must not be negative.
   */
  public void setInputLength(long inputLength) throws IllegalArgumentException {
    // Negative values are refused here, even though -1 is the internal value for an unknown
    // length.
    if (inputLength < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    // The length only takes effect if set before the header is written, when the AEAD parameters
    // are built.
    this.inputLength = inputLength;
  }

  /**
   * Returns the CMS version of this AuthEnvelopedData.
   * 
   * @return the CMS version of this AuthEnvelopedData.
   */
  public int getVersion() {
    return this.version;
  }

  private void checkNotClosed() throws IOException {
    if (this.closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Get string representation of this AuthEnvelopedData
   * 
   * @return the string representation of this AuthEnvelopedData.
   * @see Object#toString()
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get string representation of this AuthEnvelopedData
   * 
   * @param decrypted
   *          indicates if each RecipientInfo is printed in detail.
   * 
   * @return the string representation of this AuthEnvelopedData.
   * @see Object#toString()
   */
  public String toString(boolean decrypted) {
    StringBuffer str = new StringBuffer();
    str.append("Version: " + this.version + "\n");
    if (this.originatorInfo != null && !this.originatorInfo.isEmpty()) {
      str.append("originatorInfo: " + this.originatorInfo + "\n");
    }
    if (decrypted) {
      for (int i = 0; i < this.recipientInfos.size(); i++) {
        str.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo) this.recipientInfos.elementAt(i)).toString(), true, str);
        str.append("\n}\n");
      }
    } else {
      str.append("RecipientInfos: " + this.recipientInfos.size() + "\n");
    }
    str.append("EncryptedContentInfo: {\n");
    Utils.printIndented(this.contentStream.toString(), true, str);
    str.append("\n}");
    str.append("\n}");

    if (this.authenticatedAttributes != null && this.authenticatedAttributes.size() > 0) {
      str.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(this.authenticatedAttributes.toString(), false, str);
      str.append("\n}");
    }
    // The label is always added, but the MAC value only once it exists, normally after close().
    str.append("Mac: ");
    if (this.mac != null) {
      str.append(this.mac.length + " bytes [" + Util.toString(this.mac, 0, 5) + "...]\n");
    }

    if (this.unauthenticatedAttributes != null && this.unauthenticatedAttributes.size() > 0) {
      str.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(this.unauthenticatedAttributes.toString(), false, str);
      str.append("\n}");
    }
    return str.toString();
  }
}
