package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**  
 *  Represents the SignedData content type.
 *  
 *  @see  <a target="_blank" href="http://www.ietf.org/rfc/rfc5652.txt">RFC 5652</a>
 */
public class SignedData extends SignedDataStream implements Content {

  /**
   *  Default Constructor.
   */
  protected SignedData() {
    // With -1, toASN1Object(int) falls back to this value and creates a definite-length SEQUENCE,
    // because only a block size above 0 selects indefinite-length encoding.
    blockSize_ = -1;
  }  
  
  /**
   *  Creates a SignedData object from the specified content type identifier of the encapsulated content.
   *  
   *  @param  contentType  The content type identifier of the encapsulated content.
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
    blockSize_ = -1;
  }

  /**
   *  Creates a SignedData object from the specified content.
   *  
   *  @param  content  The content to be signed.
   *  @param  mode    IMPLICIT (1) or EXPLICIT (2) according to whether the content is encapsulated or not.
   */
  public SignedData(byte[] content, int mode) {
    this();
    
    // Only IMPLICIT (content encapsulated) and EXPLICIT (content detached) are accepted. Any other
    // value fails here before any field is set.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) "
                                         + "or " + EXPLICIT + " (explicit)");
    }
    
    this.content = content;
    mode_ = mode;
    contentType_ = ObjectID.cms_data;
  }

  /**
   *  Creates a SignedData object from the specified content and content type identifier.
   *  
   *  @param  content  The content to be signed.
   *  @param  contentType  The content type identifier of the encapsulated content.
   *  @param  mode    IMPLICIT (1) or EXPLICIT (2) according to whether the content is encapsulated or not.
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();
    
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) "
                                         + "or " + EXPLICIT + " (explicit)");
    }
    
    this.content = content;
    mode_ = mode;
    contentType_ = contentType;
    
    // content types other than data require version 3
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   *  Creates a SignedData object from the specified <code>InputStream</code>.
   *  
   *  @param  is  An <code>InputStream</code> containing the ASN.1 encoded <code>SignedData</code>.
   *  @throws CMSParsingException
   *  @throws IOException
   */
  public SignedData(InputStream is) throws CMSParsingException, IOException {
    this(is, null);
  }

  /**
   *  Creates a SignedData object from the specified <code>InputStream</code>.
   *  
   *  @param  is  An <code>InputStream</code> containing the ASN.1 encoded <code>SignedData</code>.
   *  @param  securityProvider  The SecurityProvider to be used.
   *  @throws CMSParsingException
   *  @throws IOException
   */
  public SignedData(InputStream is, SecurityProvider securityProvider) throws CMSParsingException, IOException {
    this();
    
    securityProvider_ = securityProvider;
    decode(is);
  }

  /**
   *  Creates a SignedData object from the specified ASN.1 encoded <code>SignedData</code>.
   * 
   *  @param asn The SignedData object in ASN.1 representation.
   *  @throws CMSParsingException
   */
  public SignedData(ASN1Object asn) throws CMSParsingException {
    this(asn, null);
  }

  /**
   *  Creates a SignedData object from the specified ASN.1 encoded <code>SignedData</code>.
   * 
   *  @param asn The SignedData object in ASN.1 representation.
   *  @param securityProvider The SecurityProvider to be used.
   *  
   *  @throws CMSParsingException
   */
  public SignedData(ASN1Object asn, SecurityProvider securityProvider) throws CMSParsingException {
    this();
    
    securityProvider_ = securityProvider;
    decode(asn);
  }

  /**
   *  Creates an explicit SignedData object from the specified content and digest algorithms.
   * 
   *  @param content  The content to be signed.
   *  @param digestAlgorithms The digest algorithms to be used.
   */  
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) throws NoSuchAlgorithmException {
    this(content, digestAlgorithms, null);
  }

  /**
   *  Creates an explicit SignedData object from the specified content and digest algorithms.
   * 
   *  @param content  The content to be signed.
   *  @param digestAlgorithms The digest algorithms to be used.
   *  @param securityProvider The SecurityProvider.
   */  
 public SignedData(byte[] content, AlgorithmID[] digdestAlgorithms, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException {
    this();
    
    securityProvider_ = securityProvider;
    this.content = content;
    mode_ = EXPLICIT;
    digests.addAlgorithms(digdestAlgorithms);
    updateVersion();
  }
  /**
   * Adds the specified SignerInfo. If the signer's digest algorithm has not yet been included, it is added, too.
   * 
   * @param signerInfo The SignerInfo to be included.
   *  
   * @throws NoSuchAlgorithmException
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    try {
      // The method only declares NoSuchAlgorithmException, so a CMSException from this step is
      // rethrown as that type with the same message.
      signerInfo.countersignWithMode(contentType_, false);
    } catch (CMSException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }

    // The signer is linked to this SignedData and given a provider before any signature is
    // computed further below.
    signerInfo.setSignedContent(this);
    // set the SecurityProvider if none set
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }

    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
    CMSAttributes signedAttributes = signerInfo.getSignedAttrs();
    boolean calculateSignature = false;

    // An algorithm that is already listed keeps its stored hash. Only a new digest algorithm
    // causes hashing here.
    if (!digests.containsAlgorithm(digestAlgorithm)) {
      // add digest algorithm
      if ((content != null) && (signerInfo.getSignatureValue() == null)) {
        SecurityProvider securityProvider = securityProvider_;
        if (securityProvider == null) {
          securityProvider = SecurityProvider.getSecurityProvider();
        }

        // Ed448 and Ed25519 with no or empty signed attributes set calculateSignature. The content
        // bytes are then handed to signSignedAttributes below instead of ensureSignature.
        if ((signatureAlgorithm.equals(AlgorithmID.ed448) || signatureAlgorithm.equals(AlgorithmID.ed25519))
            && ((signedAttributes == null) || (signedAttributes.size() == 0))) {
          // EdDSA without signed attributes signs the content itself
          calculateSignature = true;
          digests.addAlgorithm(digestAlgorithm, false);
        }

        // When no provider was given, the default SecurityProvider computes the hash.
        byte[] hash = securityProvider.getHash(digestAlgorithm, content);
        digests.addAlgorithmWithHash(digestAlgorithm, hash);
      } else {
        digests.addAlgorithm(digestAlgorithm, false);
      }
    }

    // Without content bytes, as in a parsed detached SignedData, no signature is computed or
    // checked here. The SignerInfo is added as it is.
    if (content != null) {
      try {
        if (calculateSignature) {
          signerInfo.signSignedAttributes(content);
        } else {
          signerInfo.ensureSignature();
        }
      } catch (CMSException ex) {
        throw new NoSuchAlgorithmException("Error computing signature value: " + ex.toString());
      }
    }

    signerInfos_.addElement(signerInfo);

    // The version is only ever raised to 3 by a version 3 SignerInfo, never lowered. A SignedData
    // already at 3 stays at 3.
    if (version_ < 3) {
      int signerInfoVersion = signerInfo.getVersion();
      if ((signerInfoVersion == 3) && (version_ < 3)) {
        version_ = 3;
      }
    }
  }

  /**
   * Adds the specified digest algorithm, if not yet contained. If content is set, its hash is calculated with
   * this algorithm.
   * 
   * @param digestAlgorithm The digest algorithm to be added.
   */
  public void addDigestAlgorithm(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    // Adding an algorithm that is already present does nothing. With content set, its hash is
    // computed at once; without content, only the algorithm is recorded.
    if (!digests.containsAlgorithm(digestAlgorithm)) {
      // explicitly compute digest if message is present
      if (content != null) {
        SecurityProvider securityProvider = securityProvider_;
        if (securityProvider == null) {
          securityProvider = SecurityProvider.getSecurityProvider();
        }
        byte[] messageDigest = securityProvider.getHash(digestAlgorithm, content);
        digests.addAlgorithmWithHash(digestAlgorithm, messageDigest);
      } else {
        digests.addAlgorithm(digestAlgorithm, false);
      }
    }
  }

  /**
   *  Computes the digests of the current content.
   *  @exception NoSuchAlgorithmException If an attached digest algorithm is not supported.
   */
  private void updateVersion() throws NoSuchAlgorithmException {    
    // This method only recomputes the digests of the current content for all listed algorithms.
    // version_ is not touched.
    digests.computeHashes(content, true);
  }

  
  public void decode(ASN1Object asn) throws CMSParsingException {
    try {
      // The ASN.1 object is re-encoded to DER and parsed by the stream decoder, so both inputs
      // share one parser. Its IOException becomes a CMSParsingException.
      decode(new ByteArrayInputStream(DerCoder.encode(asn)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  public void decode(InputStream is) throws IOException, CMSParsingException {
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }
    DerInputStream dis = ((DerInputStream) is).readSequence();
    
    // tag 6: OBJECT IDENTIFIER, i.e. a ContentInfo wrapper is present
    if (dis.nextTag() == 6) {
    
      if (!dis.readObjectID().equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
    
      // Inside a ContentInfo, the SignedData SEQUENCE is nested in the [0] context-specific
      // wrapper.
      thisObject_ = dis.readContextSpecific().readSequence();
    
    } else {
      // Without a leading OBJECT IDENTIFIER, the input is taken as a bare SignedData SEQUENCE.
      thisObject_ = dis;
    }
    
    // The version is taken as read from the encoding. No range is enforced here.
    version_ = thisObject_.readInteger().intValue();

    try {
      // The AlgorithmID class is looked up once and cached in algorithmIDClass for later decodes.
      digests.addAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_), algorithmIDClass == null
                              ? (algorithmIDClass = classForName("iaik.asn1.structures.AlgorithmID"))
                              : algorithmIDClass));
    } catch (CodingException ce) {
      throw new IOException("Error parsing digest algorithms!");
    }

    encapsulatedContentInfo = new EncapsulatedContentInfo(thisObject_);
    contentType_ = encapsulatedContentInfo.getContentType();
    // Without eContent the data is detached. The mode switches to EXPLICIT and no hashes are
    // computed, since there are no bytes to hash.
    if (!encapsulatedContentInfo.hasContent()) {
      mode_ = EXPLICIT;
      notifyEOF();
      return;
    }
    content = encapsulatedContentInfo.getContent();
    try {
      // Digests for every parsed algorithm are computed from the encapsulated content. An
      // unsupported algorithm fails the parse as a CMSParsingException.
      updateVersion();
    } catch (NoSuchAlgorithmException nsae) {
      throw new CMSParsingException(nsae.getMessage());
    }
    notifyEOF();
  }
  
  /**
   * The whole stream is read into memory and becomes the content. A read failure is thrown as an
   * unchecked InternalErrorException.
   */
  public void setInputStream(InputStream is) {
    super.setInputStream(is);
    if (is != null) {
      try {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Utils.copyStream(inputStream_, os, null);
        content = os.toByteArray();
      } catch (Exception ex) {
        throw new InternalErrorException("Error reading from stream!", ex);
      }
    }
  }

  /**
   * Sets the content.
   * 
   * @param content The content.
   */
  public void setContent(byte[] content) {
    this.content = content;
    try {
      digests.computeHashes(content, true);
    } catch (Exception e) {
      // ignored
    }
  }

  /**
   * Returns an <code>InputStream</code> providing access to the content, or <code>null</code> if no content is set.
   *
   * @return The content.
   */
  public InputStream getInputStream() {
    if( content == null ) {
      return null;
    } else {
      return new ByteArrayInputStream(content);
    }
  }

  /**
   * Returns the content, or <code>null</code> if no content is set.
   *
   * @return The content.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Returns the ASN.1 encoded CMS SignedData.
   *
   * @return The ASN.1 encoding.
   * @exception CMSException
   *              If an error occurs while encoding SignedData.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    
    // A negative argument means "use the block size stored in this object".
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    // The content bytes are embedded only in IMPLICIT mode. In EXPLICIT mode, or with no content,
    // only the content type is written.
    if (mode_ == IMPLICIT && content != null) {
      encapsulatedContentInfo = new EncapsulatedContentInfo(content, contentType_);
      encapsulatedContentInfo.setBlockSize(blockSize);
    } else {
      encapsulatedContentInfo = new EncapsulatedContentInfo(contentType_);
    }

    // A block size above 0 gives an indefinite-length SEQUENCE; otherwise the SEQUENCE is
    // definite-length.
    SEQUENCE sequence = new SEQUENCE(blockSize > 0);
    try {
      sequence.addComponent(new INTEGER(version_));
      sequence.addComponent(ASN.createSetOf(digests.getAlgorithms()));
      sequence.addComponent(encapsulatedContentInfo.toASN1Object());
      // The component order is fixed by RFC 5652: version, digestAlgorithms, encapContentInfo, [0]
      // certificates, [1] crls, signerInfos. Empty certificate and CRL sets are left out.
      if ((certSet_ != null) && !certSet_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if ((crls_ != null) && !crls_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      sequence.addComponent(ASN.createSetOf(signerInfos_));
    } catch (CodingException ce) {
      throw new CMSException(ce.toString());
    }
    return sequence;
  }

  /**
   * Return the DER encoding of this object.
   *
   * @return The DER encoding.
   * @exception CMSException
   *              If an error occurs while encoding SignedData.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    } catch (IOException ioe) {
      throw new CMSException(ioe.getMessage());
    }
  }

  /**
   * Get the string representation.
   * 
   * @param detailed If set to <code>true</code> the SignerInfos are included in detail.
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version_ + "\n");
    AlgorithmID[] da = digests.getAlgorithms();
    if (da.length > 0) {
      buffer.append("DigestAlgorithms: ");
      for (int i = 0; i < da.length; i++) {
        buffer.append(da[i].getName() + ",");
      }
      // This drops the trailing comma. It is reached only when at least one algorithm was
      // appended, so the length never goes below zero.
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    }
    buffer.append("EncapsulatedContentInfo: {\n");
    if (encapsulatedContentInfo != null) {
      Utils.printIndented(encapsulatedContentInfo.toString(detailed), true, buffer);
    }
    buffer.append("\n}\n");
    if ((certSet_ != null) && !certSet_.isEmpty()) {
      buffer.append(certSet_);
    }
    if ((crls_ != null) && !crls_.isEmpty()) {
      buffer.append(crls_);
    }
    buffer.append("SignerInfos: " + signerInfos_.size() + "\n");
    if (detailed) {
      int count = 1;
      for (Enumeration en = signerInfos_.elements(); en.hasMoreElements();) {
        buffer.append("SignerInfo " + (count++) + ": {\n");
        Utils.printIndented(((SignerInfo) en.nextElement()).toString(detailed), true, buffer);
        buffer.append("\n}\n");
      }
    }
    return buffer.toString();
  }
  
  byte[] content;

  private EncapsulatedContentInfo encapsulatedContentInfo;

  /**
   * AlgorithmID class from iaik.asn1.structures.
   */
  static Class algorithmIDClass;

  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error rather than a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  
}
