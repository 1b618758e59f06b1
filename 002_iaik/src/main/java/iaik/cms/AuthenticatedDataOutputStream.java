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
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataOutputStream extends OutputStream {

  private static boolean debugMode = false;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * implicit mode, i.e. the content is included in the encapsulated content info
   */
  public static final int IMPLICIT = 1;

  /**
   * explicit mode, i.e. the content is not included in the encapsulated content info
   */
  public static final int EXPLICIT = 2;

  /**
   * the mode this stream uses (implicit or explicit)
   */
  private int mode;

  /**
   * the version
   */
  private int version = 0;

  /**
   * the used originator info
   */
  private OriginatorInfo originatorInfo;

  /**
   * the recipient infos
   */
  private Vector recipientInfos = new Vector();

  /**
   * the used mac algorithm
   */
  private AlgorithmID macAlgorithm;

  /**
   * the mac parameters
   */
  private AlgorithmParameterSpec macParameters;

  /**
   * the Mac engine
   */
  private OutputStreamMacEngine macEngine;

  /**
   * the key size
   */
  private int keySize;

  /**
   * the digest algorithm (optional)
   */
  private AlgorithmID digestAlgorithm;

  /**
   * the digest engine
   */
  private OutputStreamHashEngine digestEngine;

  /**
   * the content type
   */
  private ObjectID contentType;

  /**
   * the output stream the encoded data is written to
   */
  private OutputStream outputStream;

  /**
   * the encapsulated content stream
   */
  private OutputStream contentStream;

  /**
   * flag indicating whether the header has been written
   */
  private boolean headerWritten;

  /**
   * flag indicating whether close on this stream closes also the underlying stream
   */
  private boolean passThroughClose;

  /**
   * the authenticated attributes (optional)
   */
  private CMSAttributes authenticatedAttributes = new CMSAttributes();

  /**
   * the mac
   */
  private byte[] mac;

  /**
   * the unauthenticated attributes (optional)
   */
  private CMSAttributes unauthenticatedAttributes = new CMSAttributes();

  /**
   * the secret MAC key
   */
  private SecretKey secretKey;

  /**
   * the security provider to use for various operations
   */
  private SecurityProvider securityProvider;

  /**
   * true, if the secret key has been generated, false otherwise
   */
  boolean keyGenerated;

  /**
   * flag, indicating whether the Mac was present at setup
   */
  boolean macPrecomputed = false;

  /**
   * flag indicating whether this stream is closed
   */
  private boolean closed;

  /**
   * empty constructor
   */
  private AuthenticatedDataOutputStream() {
    mode = IMPLICIT;
    passThroughClose = true;
  }

  /**
   * Create a new authenticated data stream with default security provider.
   * Generates a random secret key for Mac creating.
   *
   * @param contentType   the content type
   * @param outputStream  the output stream to write the output data to
   * @param macAlgorithm  the MAC algorithm
   * @param keySize       the size of the generated key
   * @param macParameters the MAC parameters
   * @param mode          the mode, implicit or explicit
   * @throws NoSuchAlgorithmException if the MAC algorithm is unknown
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, OutputStream outputStream,
                                       AlgorithmID macAlgorithm, int keySize, AlgorithmParameterSpec macParameters, int mode) throws NoSuchAlgorithmException {
    this(contentType, outputStream, macAlgorithm, keySize, macParameters, null, mode, null);
  }

  /**
   * Create a new authenticated data stream with given security provider
   * Generates a random secret key for Mac creating.
   *
   * @param contentType      the content type
   * @param outputStream     the output stream to write the output data to
   * @param macAlgorithm     the MAC algorithm
   * @param keySize          the size of the generated key
   * @param macParameters    the MAC parameters
   * @param mode             the mode, implicit or explicit
   * @param securityProvider the security provider to use
   * @throws NoSuchAlgorithmException if the MAC algorithm is unknown
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, OutputStream outputStream,
                                       AlgorithmID macAlgorithm, int keySize, AlgorithmParameterSpec macParameters, int mode, SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    this(contentType, outputStream, macAlgorithm, keySize, macParameters, null, mode, securityProvider);
  }

  /**
   * Create a new authenticated data stream with default security provider
   * Generates a random secret key for Mac creating.
   *
   * @param contentType   the content type
   * @param outputStream  the output stream to write the output data to
   * @param macAlgorithm  the MAC algorithm
   * @param keySize       the size of the generated key
   * @param macParameters the MAC parameters
   * @param digestAlgorithm the digest algorithm for content digest calculation
   * @param mode          the mode, implicit or explicit
   * @throws NoSuchAlgorithmException if the MAC algorithm or digest algorithm is unknown
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, OutputStream outputStream,
                                       AlgorithmID macAlgorithm, int keySize, AlgorithmParameterSpec macParameters,
                                       AlgorithmID digestAlgorithm, int mode) throws NoSuchAlgorithmException {
    this(contentType, outputStream, macAlgorithm, keySize, macParameters, digestAlgorithm, mode, null);
  }

  /**
   * Create a new authenticated data stream with given security provider
   * Generates a random secret key for Mac creating.
   *
   * @param contentType   the content type
   * @param outputStream  the output stream to write the output data to
   * @param macAlgorithm  the MAC algorithm
   * @param keySize       the size of the generated key
   * @param macParameters the MAC parameters
   * @param digestAlgorithm the digest algorithm for content digest calculation
   * @param mode          the mode, implicit or explicit
   * @param securityProvider the security provider to use
   * @throws NoSuchAlgorithmException if the MAC algorithm or digest algorithm is unknown
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, OutputStream outputStream,
                                       AlgorithmID macAlgorithm, int keySize, AlgorithmParameterSpec macParameters,
                                       AlgorithmID digestAlgorithm, int mode, SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    this();

    // The content type is always encoded in the header, and the MAC algorithm is used for key
    // generation and encoding, so neither may be null.
    if (contentType == null) {
      throw new NullPointerException("Encapsulated content type must not be null!");
    }

    if (macAlgorithm == null) {
      throw new NullPointerException("Mac algorithm must not be null!");
    }

    // Only the IMPLICIT (1) and EXPLICIT (2) modes are accepted.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    this.contentType = contentType;
    this.outputStream = outputStream;
    this.macAlgorithm = macAlgorithm;
    this.keySize = keySize;
    this.macParameters = macParameters;
    this.digestAlgorithm = digestAlgorithm;
    this.securityProvider = securityProvider;
    this.mode = mode;

    // key generation and mac engine creation only take place if an output stream is given
    if (this.outputStream != null) {
      initMac(true);
    }
  }

  /**
   * Create a new authenticated data stream with default security provider
   *
   * @param contentType   the content type
   * @param outputStream  the output stream to write the output data to
   * @param macAlgorithm  the MAC algorithm
   * @param mac           the MAC
   * @param digestAlgorithm the digest algorithm
   * @param mode          the mode, implicit or explicit
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, OutputStream outputStream,
                                       AlgorithmID macAlgorithm, byte[] mac, AlgorithmID digestAlgorithm, int mode) {
    this();

    if (contentType == null) {
      throw new NullPointerException("Encapsulated content type must not be null!");
    }

    if (macAlgorithm == null) {
      throw new NullPointerException("Mac algorithm must not be null!");
    }

    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    this.contentType = contentType;
    this.outputStream = outputStream;
    // if implicit mode, prepend data output stream that writes a DER wrapper around the data to the content stream
    contentStream = (mode == IMPLICIT)
        ? (OutputStream) new DataOutputStream(this.outputStream, false)
        : (OutputStream) new NullOutputStream();
    this.macAlgorithm = macAlgorithm;
    this.mac = mac;
    this.digestAlgorithm = digestAlgorithm;
    this.keyGenerated = false;
    this.mode = mode;
    // This marks the MAC as fixed so that later attribute changes do not clear it.
    macPrecomputed = true;
  }

  /**
   * Write bytes from the given array to this stream.
   *
   * @param b   the array containing the input data
   * @param off the offset within the given array
   * @param len the number of bytes to write
   */
  public void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    writeHeader();
    contentStream.write(b, off, len);
  }

  /**
   * Write bytes from the given array to this stream.
   *
   * @param b the array containing the input data
   */
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Write one byte to this stream
   *
   * @param b the byte to write to this stream
   */
  public void write(int b) throws IOException {
    checkOpen();
    // Only the low eight bits of the int are written, as OutputStream requires.
    write(new byte[]{(byte) (b & 0xFF)}, 0, 1);
  }

  /**
   * send all buffered data through the pipe
   */
  public void flush() throws IOException {
    checkOpen();
    writeHeader();
    contentStream.flush();
  }

  /**
   * close this output stream, writing the trailing fields and all unauthenticated attributes to the output if available
   * and closing the underlying stream if pass through close is set
   */
  public void close() throws IOException {
    checkOpen();
    // The flag is set before anything is written, so a second close, or a write after a failed
    // close, throws instead of appending a second trailer.
    closed = true;
    writeHeader();
    // Closing the content stream completes the DER wrapper in implicit mode and ends input to the
    // digest or MAC engine. This must happen before their results are read below.
    contentStream.close();

    // Only implicit mode opened the [0] tag in the header, so only implicit mode closes it here.
    if (mode == IMPLICIT) {
      // end of the explicit content tag
      outputStream.write(new byte[]{ 0x0, 0x0 });
    }

    // end of the encapsulated content info
    outputStream.write(new byte[]{ 0x0, 0x0 });

    try {
      SET derAuthenticatedAttrs = null;
      if (authenticatedAttributes.size() > 0) {

        // the digest of the content is included as message digest attribute
        if (digestAlgorithm == null) {
          throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
        }
        // A messageDigest attribute already supplied by the caller is kept. Otherwise the digest
        // of the streamed content is added, so the digest must be complete (content stream closed)
        // before this point.
        if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
          if (digestEngine == null) {
            throw new NullPointerException("Cannot calculate MessageDigest attribute! Digest engine not set!");
          }
          byte[] digest = digestEngine.getHash();
          authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
        }

        // The SET is DER-encoded as [2] and is also the exact input the MAC is computed over
        // below. Both must come from the same object so the receiver can verify the MAC.
        derAuthenticatedAttrs = authenticatedAttributes.toAsn1SET(true);

        // write only if attributes are available
        outputStream.write(DerCoder.encode(new CON_SPEC(2, derAuthenticatedAttrs, true)));
      }
      // A MAC that was precomputed, or given in the constructor, is written unchanged;
      // setAuthenticatedAttributes clears it only when it was not precomputed.
      if (mac == null) {
        try {
          // Without a digest algorithm the MAC engine has seen the content directly. With one, the
          // MAC is computed over the encoded authenticated attributes instead, which requires the
          // generated key and non-empty attributes.
          if (macEngine != null && digestAlgorithm == null) {
            mac = macEngine.getMac();
          }
          else
          {
            SecurityProvider securityProvider = this.securityProvider;
            if (securityProvider == null) {
              securityProvider = SecurityProvider.getSecurityProvider();
            }
            if (secretKey == null) {
              throw new NullPointerException("Cannot create MAC with null key!");
            }

            // mac over  encoded auth attrs
            if (derAuthenticatedAttrs == null) {
              throw new NullPointerException("Auth attributes have to be set if digest algorithm is present!");
            }
            byte[] encodedDigested = DerCoder.encode(derAuthenticatedAttrs);
            mac = securityProvider.calculateMac(macAlgorithm, secretKey, null, encodedDigested);
          }

        } catch (Exception e) {
          // Any failure in MAC calculation is reported as a coding error and then surfaces as an
          // IOException from close.
          throw new CodingException("Mac calculation error: " + e.toString());
        }
      }

      outputStream.write(DerCoder.encode(new OCTET_STRING(mac)));

      if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
        try {
          // unauthenticated attributes are written with context-specific tag 3
          SET derUnprotectedAttrs = unauthenticatedAttributes.toAsn1SET();
          // Tagged [3]; written only when at least one attribute is present, because the field is
          // optional.
          outputStream.write(DerCoder.encode(new CON_SPEC(3, derUnprotectedAttrs, true)));
        }
        catch (CodingException ce) {
          throw new IOException(ce.toString());
        }
      }

      // end of the outer sequence
      outputStream.write(new byte[] { 0x0, 0x0 });

      // When pass-through close is off, the caller keeps the underlying stream open, for example
      // to append further data.
      if (passThroughClose) {
        outputStream.close();
      }
    } catch (CodingException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * write the header
   */
  private void writeHeader() throws IOException {
    // The header is written only once, on the first write, flush or close. Originator info,
    // recipient infos and the version must therefore be set before any content is written, or they
    // are not included.
    if (!headerWritten) {
      try {
        // The outer SEQUENCE uses indefinite length (0x30 0x80) so the content can be streamed
        // without knowing its size. Each indefinite-length element is later ended by the two zero
        // bytes written in close.
        outputStream.write(new byte[] { 0x30, (byte) 0x80 }); // SEQUENCE
        // encode the contentVersion
        outputStream.write(DerCoder.encode(new INTEGER(version)));
        // encode the originatorInfo
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
          outputStream.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
        }

// encode the recipientInfos
        if (secretKey != null) {
          // Every recipient info must wrap the MAC key before the recipient infos are encoded,
          // because the encrypted key is part of their encoding. When no key was generated
          // (precomputed MAC), nothing is encrypted here.
          Enumeration en = recipientInfos.elements();
          while (en.hasMoreElements()) {
            ((RecipientInfo) en.nextElement()).encryptKey(secretKey);
          }
        }

        outputStream.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));

// encode the MAC algorithm
        outputStream.write(DerCoder.encode(macAlgorithm.toASN1Object()));

// optionally encode the digest algorithm
        if (digestAlgorithm != null) {
          outputStream.write(DerCoder.encode(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true)));
        }

// now write encapsulated content info
        outputStream.write(new byte[] { 0x30, (byte) 0x80 }); // SEQUENCE
        outputStream.write(DerCoder.encode(contentType));

        if (mode == IMPLICIT) {
          // Context-specific [0], constructed, indefinite length: the explicit tag around the
          // content in implicit mode. It is ended by the first pair of zero bytes in close.
          outputStream.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
        }

        headerWritten = true;
      } catch (CMSException e) {
        throw new IOException(e.toString());
      }
    }
  }

  /**
   * return whether close of this stream closes also the underlying stream
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * if set to true, close of this stream closes also the underlying stream
   */
  public void setPassThroughClose(boolean passThrough) {
    passThroughClose = passThrough;
  }

  /**
   * set the security provider to be used for various operations (e.g. random number generation, key creation, signing)
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;

    if (recipientInfos != null) {
      // also set for all recipient infos that have no provider yet
      Object[] tmpInfos = Util.toArray(recipientInfos);
      for (int i = 0; i < tmpInfos.length; i++) {
        RecipientInfo ri = (RecipientInfo) tmpInfos[i];
        if (ri.getSecurityProvider() == null) {
          ri.setSecurityProvider(this.securityProvider);
        }
      }
    }
  }

  /**
   * get the security provider used for various operations
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * set the originator info
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    // The version is recomputed on every call: 3 if other revocation infos or other certificates
    // are present, 1 if attribute certificates of type 2 are present, otherwise 0. Passing null
    // resets it to 0.
    this.version = 0;
    this.originatorInfo = originatorInfo;

    if (this.originatorInfo != null) {
      if (this.originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        this.version = 3;
      }
      else {
        CertificateSet cs = this.originatorInfo.getCertificateSet();
        if (cs.containsOtherCertificates()) {
          this.version = 3;
        }
        else if (cs.getAttributeCertificateType() == 2) {
          this.version = 1;
        }
      }
    }
  }

  /**
   * Set the recipients information
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // The previous recipients are dropped first, so the result holds exactly the given array. A
    // null array throws a NullPointerException after the old entries are already cleared.
    this.recipientInfos.removeAllElements();

    for (int i=0; i<recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * add recipient info
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A recipient without its own provider gets this stream's provider at the time it is added. A
    // later setSecurityProvider fills in only those that are still unset.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(recipientInfo);
  }

  /**
   * set the authenticated attributes
   */
  public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {

    // A non-empty array replaces the current attributes after the content type attribute has been
    // checked against contentType. A null or empty array clears them.
    if (authenticatedAttributes != null && authenticatedAttributes.length > 0) {
      // authenticated attributes require a digest algorithm
      if (digestAlgorithm == null) {
        throw new NullPointerException("Cannot set authenticated attributes. Digest algorithm is null!");
      }
      CMSAttributes tmpAuthAttrs = new CMSAttributes(authenticatedAttributes);
      try {
        Utils.ensureContentType(tmpAuthAttrs, mac, contentType);
      }
      catch (CMSException x) {
        throw new CMSRuntimeException(x.getMessage());
      }
      catch (Throwable th) {
        throw new CMSRuntimeException("Error checking ContentType attribute: " + th.toString());
      }
      this.authenticatedAttributes = tmpAuthAttrs;
    } else {
      this.authenticatedAttributes.clearAll();
    }

    // Any MAC computed earlier no longer covers the new attributes, so it is cleared and
    // recomputed in close.
    if (!macPrecomputed) {
      // mac is over authenticated attributes (digest)
      mac = null;
    }
  }

  /**
   * set unauthenticated attributes
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
    this.unauthenticatedAttributes = new CMSAttributes(unauthenticatedAttributes);
  }

  /**
   * get the message digest from authenticated attributes
   *
   * @return the message digest from authenticated attributes
   * @throws CMSException if no messageDigest was included in authenticated attributes
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    byte[] digest = null;
    Attribute attr = authenticatedAttributes.getAttribute(CMSMessageDigest.oid);
    if (attr != null) {
      try {
        AttributeValue attValue = attr.getAttributeValue();
        if (attValue != null) {
          // The attribute value may still be in its generic ASN.1 form, for example after parsing,
          // so it is converted to a CMSMessageDigest before reading the digest.
          CMSMessageDigest msgDigest = (attValue instanceof CMSMessageDigest)
              ? (CMSMessageDigest) attValue
              : new CMSMessageDigest(attValue.toASN1Object());
          digest = msgDigest.getDigest();
        }
      }
      catch (CodingException ce) {
        throw new CMSException("Error parsing MessageDigest attribute: " + ce.getMessage());
      }
    }
    // Both a missing attribute and an attribute without a value end here.
    if (digest == null) {
      throw new CMSException("Message digest not included in signed attributes!");
    }
    return digest;
  }

  /**
   * get the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * get the authenticated attributes
   */
  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes.toArray();
  }

  /**
   * get the unauthenticated attributes
   */
  public Attribute[] getUnauthenticatedAttributes() {
    return unauthenticatedAttributes.toArray();
  }

  /**
   * get an authenticated attribute with specified oid
   */
  public Attribute getAuthenticatedAttribute(ObjectID oid) {
    return authenticatedAttributes.getAttribute(oid);
  }

  /**
   * get the MAC
   */
  public byte[] getMac() {
    return mac;
  }

  /**
   * get unauthenticated attribute with specified oid
   */
  public Attribute getUnauthenticatedAttribute(ObjectID oid) {
    return unauthenticatedAttributes.getAttribute(oid);
  }

  /**
   * check whether this stream is open, otherwise throw an IOException ("Stream already closed")
   */
  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * return string representation of this object
   */
  public String toString() {
    return toString(false);
  }

  /**
   * return string representation of this object
   */
  public String toString(boolean includeRecipientInfos) {
    StringBuffer strBuff  = new StringBuffer();
    strBuff.append("Version: " + version + "\n");
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      strBuff.append("OriginatorInfo: " + originatorInfo + "\n");
    }

    strBuff.append("RecipientInfos: " + recipientInfos.size() + "\n");
    if (includeRecipientInfos) {
      for (int i = 0; i < recipientInfos.size(); i++) {
        strBuff.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, strBuff);
        strBuff.append("\n}\n");
      }
    }

    strBuff.append("MacAlgorithm: " + macAlgorithm + "\n");
    if (digestAlgorithm != null) {
      strBuff.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    }

    strBuff.append("EncapsulatedContentInfo: {\n");
    strBuff.append("EncapsulatedContentInfo: {\n");

    Utils.printIndented("ContentType: " + contentType.getName()
        + (mode == IMPLICIT ? ", content included" : ", no content") + "\n", true, strBuff);

    if (authenticatedAttributes.size() > 0) {
      strBuff.append("Authenticated Attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), true, strBuff);
      strBuff.append("\n}\n");
    }

    strBuff.append("Mac: ");
    if (mac != null) {
      // Only the first five bytes of the MAC are shown.
      strBuff.append("" + mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
    }

    if (unauthenticatedAttributes.size() > 0) {
      strBuff.append("Unauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), true, strBuff);
      strBuff.append("\n}");
    }

    return strBuff.toString();
  }

  /**
   * inits the mac calculation
   */
  private void initMac(boolean generateKey) throws NoSuchAlgorithmException {

    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");
    }
    if (outputStream == null) {
      throw new NullPointerException("Cannot init Mac computation for null content data!");
    }

    SecurityProvider securityProvider = this.securityProvider;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // The key size is passed as given to the provider's key generation. The generated key is kept
    // only in memory and reaches recipients only through encryptKey in writeHeader.
    if (generateKey) {
      secretKey = securityProvider.generateKey(macAlgorithm, keySize);
      keyGenerated = true;
    }

    // The content stream is created only if it is not already set, so the engine streams below are
    // layered on top of it. Content written here therefore passes through the engine first and
    // then to the wrapper.
    if (contentStream == null) {
      // if implicit mode, prepend data output stream that writes a DER wrapper around the data to the content stream
      contentStream = (mode == IMPLICIT)
          ? (OutputStream) new DataOutputStream(outputStream, false)
          : (OutputStream) new NullOutputStream();
    }
    // With a digest algorithm, the content is hashed for the messageDigest attribute and the MAC
    // is computed later, over the attributes. Without one, the MAC is computed directly over the
    // content.
    if (digestAlgorithm != null) {
      digestEngine = securityProvider.getOutputStreamHashEngine(digestAlgorithm, contentStream);
      contentStream = digestEngine.getOutputStream();
    }
    else {
      try {
        macEngine = securityProvider.getOutputStreamMacEngine(macAlgorithm, secretKey, macParameters, contentStream);
        contentStream = macEngine.getOutputStream();
      } catch (InvalidKeyException e) {
        throw new NoSuchAlgorithmException("Invalid Mac key: "+e.getMessage());
      }
      catch (InvalidAlgorithmParameterException e) {
        throw new NoSuchAlgorithmException("Invalid Mac parameters: "+e.getMessage());
      }
    }
  }


}
