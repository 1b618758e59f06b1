package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of the CMS SignedData type for stream processing.
 * The content data to be signed can be specified via an InputStream. Only the
 * message digest value of the content is used in the signature. In implicit
 * mode the content is included in the encoding returned by the toASN1Object()
 * method, in explicit mode it is omitted.
 * 
 * <p><b>Remark:</b>
 * This implementation is intended for larger amounts of data to sign. 
 * For signing large data (e.g. the contents of a file) use this class instead
 * of the {@link SignedData SignedData} class.</p>
 */
public class SignedDataStream implements EncodeListener, ContentStream,
		PassThroughCloseable, EOFListener {

  private static boolean debug = false;
  
  static {
    // Debug output stays disabled unless this flag and the global CMS debug mode are both set.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Constant for implicit mode. If the SignedData is in implicit mode, the 
   * content data is included.
   */
  public static final int IMPLICIT = 1;

  /**
   * Constant for explicit mode. If the SignedData is in explicit mode, the 
   * content data is omitted.
   */
  public static final int EXPLICIT = 2;
  
  /**
   *  The version of the SignedData.
   */
  protected int version_ = 1;
  
  /**
   * Vector of digest entries.
   */
  DigestVector digests = new DigestVector();

  /**
   *  Object identifier of the content type.
   */
  protected ObjectID contentType_;

  /**
   *  The encapsulated content info.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * The set of optional certificates.
   */
  protected CertificateSet certSet_;
  
  /**
   * The set of optional revocation informations.
   */
  protected RevocationInfoChoices crls_;

  /**
   *  The vector of signer infos.
   *  @see SignerInfo
   *  @see #getSignerInfos()
   *  @see #getSignerInfo(CertificateIdentifier)
   *  @see #getSignerInfo(X509Certificate)
   */
  protected Vector signerInfos_;

  /**
   * For decoding an existing SignedData, this object holds the remaining 
   * information after the encapsulated content info.
   */
  protected DerInputStream thisObject_;

  /**
   *  The InputStream providing the content data.
   */
  protected InputStream inputStream_;

  /**
   *  The current mode of this SignedData (implicit or explicit).
   */
  protected int mode_ = IMPLICIT;
  
  
  /**
   * The blocksize to be used for DER encoding.
   */
  protected int blockSize_;
  
  /**
   * The SecurityProvider used by this SignedDataStream.
   */
  protected SecurityProvider securityProvider_;
  
  /**
   * The SDSEncodeListeners added to this SignedData.
   */
  private ArrayList sdsEncodeListeners;
  
  /**
   * For streaming the SignedData to an OutputStream.
   */
  OutputStream outputStream;
  
  /**
   * Flag: flag, if the first part of the signed data (version and digest 
   * algorithms) are already written to the output stream?
   */
  private boolean headerWritten;
  
  /**
   * Creates a new SignedDataStream object.
   * Initializes the vectors of certificates, crls, and SignerInfos.
   */
  protected SignedDataStream() {
    certSet_ = new CertificateSet();
    crls_ = new RevocationInfoChoices();
    
    signerInfos_ = new Vector();
    blockSize_ = 2048;
  }

  /**
   * Creates a new SignedDataStream object with the specified content type
   * in explicit mode.
   *
   * @param contentType the object identifier of the content type.
   */
  public SignedDataStream(ObjectID contentType) {
    // Any content type other than cms-data sets version 3.
    this();
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    mode_ = EXPLICIT;
    contentType_ = contentType;
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 3;
    }
  }

  /**
   * Creates a new SignedDataStream object with the specified data as content,
   * in the given mode, using the cms-data OID as content type.
   *
   * @param  inputStream_ the data to be signed.
   * @param mode the SignedData mode. Use {@link #IMPLICIT implicit} or 
   * {@link #EXPLICIT explicit} in the respective field. 
   */
  public SignedDataStream(InputStream inputStream_, int mode) {
    this(); 
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
       throw new IllegalArgumentException(
           "Illegal mode specification: " + mode +
          "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    contentType_ = ObjectID.cms_data;
    this.inputStream_ = inputStream_;
    mode_ = mode;
  }

  /**
   * Creates a new SignedDataStream object with the specified content type
   * and data as content, in the given mode.
   *
   * @param  inputStream_ the data to be signed.
   * @param  contentType the object identifier of the content type.
   * @param mode the SignedData mode. Use {@link #IMPLICIT implicit} or 
   * {@link #EXPLICIT explicit} in the respective field. 
   */
  public SignedDataStream(InputStream inputStream_, ObjectID contentType, int mode) {
    this();
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
       throw new IllegalArgumentException(
           "Illegal mode specification: " + mode +
          "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
     }
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    contentType_ = contentType;
    this.inputStream_ = inputStream_;
    mode_ = mode;
    
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 3;
    }
  }

  /**
   * Creates a new SignedDataStream as decoding of the given DER-encoded 
   * InputStream containing a CMS SignedData value.
   *
   * @param inputStream the input stream providing the DER encoded data.
   *
   * @exception IOException if an input/output error occurs.
   * @exception CMSParsingException if the data could not be succesfully parsed.
   */
  public SignedDataStream(InputStream inputStream)
    throws CMSParsingException, IOException {
    this(inputStream, (SecurityProvider) null);
  }
  
  /**
   * Creates a new SignedDataStream as decoding of the given DER-encoded 
   * InputStream containing a CMS SignedData value.
   *
   * @param inputStream the input stream providing the DER encoded data.
   * @param sp the SecurityProvider to be used for signing and verifying the 
   * signatures.
   *
   * @exception IOException if an input/output error occurs.
   * @exception CMSParsingException if the data could not be succesfully parsed.
   */
  public SignedDataStream(InputStream inputStream, SecurityProvider sp)
    throws CMSParsingException, IOException {
    this();
    securityProvider_ = sp;
    decode(inputStream);
  }

  /**
   * Creates a new SignedDataStream in explicit mode for the content data
   * provided by the given InputStream, which is hashed with the specified
   * message digest algorithms.
   *
   * @param inputStream the input stream providing the content data.
   * @param digestAlgorithms the AlgorithmIDs of the message digest algorithms
   * to be used.
   *
   * @exception IOException if no implementation of a hash algorithm is
   * available.
   */
  public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgorithms) 
	throws IOException {
	  this(inputStream, digestAlgorithms, null);
  }
  
  /**
   * Creates a new SignedDataStream in explicit mode for the content data
   * provided by the given InputStream, which is hashed with the specified
   * message digest algorithms.
   *
   * @param inputStream the input stream providing the content data.
   * @param digestAlgorithms the AlgorithmIDs of the message digest algorithms
   * to be used.
   * @param sp the SecurityProvider to be used for signing and verifying the 
   * signatures.
   *
   * @exception IOException if no implementation of a hash algorithm is
   * available.
   */
  public SignedDataStream(InputStream inputStream, 
		                  AlgorithmID[] digestAlgorithms,
		                  SecurityProvider sp) 
    throws IOException {
	  this();
	  securityProvider_ = sp;
	  this.inputStream_ = inputStream;
	  // 2 is EXPLICIT: the content is hashed while the caller reads it but is not included in the
	  // encoding.
	  mode_ = 2;
	  digests = new DigestVector(digestAlgorithms); 
	  // wrap the InputStream with HashEngine wrappers
	  try {
	    // Passing true makes every enabled digest entry wrap the stream, even if it already has a
	    // hash engine.
	    this.inputStream_ = digests.wrapWithHashEngines(this.inputStream_, true);
	  } catch (NoSuchAlgorithmException ex) {
	    throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
	  }
  }

  /**
   * Sets the SecurityProvider to be used for signing and verifying signatures.
   * By default the one registered as the default SecurityProvider will be used.
   * @param sp the SecurityProvider.
   */
  public void setSecurityProvider(SecurityProvider sp) {
	  securityProvider_ = sp;
	  // set the SecurityProvider in any SignerInfos
	  if (signerInfos_ != null) {
		  Object[] s = Util.toArray(signerInfos_);
		  for (int i = 0; i < s.length; i++) {
			  SignerInfo si = (SignerInfo)s[i];
			  if (si.getSecurityProvider() == null) {
			    si.setSecurityProvider(securityProvider_);
			  }
		  }
	  }
  }
  
  /**
   * Returns the SecurityProvider used for signing and verifying signatures.
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
	  return securityProvider_;
  }
  
  /**
   * Decodes SignedData's ASN1 representation from the given DER-encoded
   * InputStream.
   *
   * @param inputStream the input stream providing the DER encoded data.
   *
   * @exception IOException if an input/output error occurs.
   * @exception CMSParsingException if the data could not be succesfully parsed.
   */
  public void decode(InputStream inputStream)
    throws IOException, CMSParsingException
  {
    if (!(inputStream instanceof DerInputStream)) {
        inputStream = new DerInputStream(inputStream);
    }
    // Accepts both an outer ContentInfo (OID then explicit [0] wrapper) and a bare SignedData
    // SEQUENCE; the tag peek below decides which.
    DerInputStream derInput = ((DerInputStream)inputStream).readSequence();
    // 6: OBJECT IDENTIFIER
    if (derInput.nextTag() == 6) {
      ObjectID oid = derInput.readObjectID();
      if (!oid.equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      // The context-specific [0] wrapper is stepped into, so thisObject_ afterwards reads from
      // inside the SignedData SEQUENCE in both cases.
      thisObject_ = derInput.readContextSpecific().readSequence();
    } else {
      thisObject_ = derInput;
    }
    // read version
    version_ = thisObject_.readInteger().intValue();
    
    // get the digest algorithms
    try {
      ASN1Object o = DerCoder.decode(thisObject_);
      AlgorithmID[] digestAlg = (AlgorithmID[])ASN.parseSequenceOf(o, 
    		  algorithmIDClass == null ? algorithmIDClass = classForName("iaik.asn1.structures.AlgorithmID") : algorithmIDClass);
      digests.addAlgorithms(digestAlg);
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms: " + ex.toString());
    }
    // When an output stream is set, the header is written before the encapsulated content is
    // parsed, and everything read from here on is copied to the output, so the written bytes keep
    // the input's order.
    InputStream stream = thisObject_;
    if (outputStream != null) {
      this.writeHeader();
      stream = new TeeInputStream(thisObject_, outputStream);
    }
    encapContentInfo_ = new EncapsulatedContentInfoStream(stream, this instanceof SignedDataInOutStream);
    contentType_ = encapContentInfo_.getContentType();
    boolean hasContent = encapContentInfo_.hasContent();
    // Only implicit-mode content is hashed while read; the rest of the structure (certificates,
    // CRLs, SignerInfos) is parsed by notifyEOF once the caller has read the content to its end.
    if (hasContent && (mode_ != EXPLICIT)) {
      // wrap the eContent InputStream with HashEngines for the digest algorithms
      inputStream_ = encapContentInfo_.getContentInputStream();
      try {
    	inputStream_ = digests.wrapWithHashEngines(inputStream_, true);
      } catch (NoSuchAlgorithmException ex) {
    	throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
      }
      // The EOF notifier must wrap the hashing streams so that notifyEOF runs only after every
      // byte has passed through all hash engines.
      inputStream_ = new NotifyEOFInputStream(inputStream_);
      ((NotifyEOFInputStream)inputStream_).addEOFListener(this);  
	} else {
      // Content that is present but not hashed here is left readable; reading one byte and pushing
      // it back forces the content header to be consumed without losing data.
      if (hasContent) {
        // peek at the first content byte and push it back
        inputStream_ = encapContentInfo_.getContentInputStream();
        inputStream_ = new PushbackInputStream(inputStream_);
        int read = inputStream_.read();
        if (read != -1) {
          ((PushbackInputStream)inputStream_).unread(read);
        }
      }
      // Without content to hash, the object switches to explicit mode, and the trailing fields are
      // parsed at once because no EOF event will come.
      mode_ = EXPLICIT;
      if (outputStream != null) {
    	this.writeHeader();
      }
      notifyEOF();
    }
  }
  
  
  /**
   * Triggered when the input stream of this object indicates EOF.
   * This is the case after all contents of input stream passed to the 
   * constructor have been read.
   * Decodes the rest of the received encoded CMS SignedData type from the
   * parameter Stream. 
   *
   * @exception IOException if an i/o error occurs.
   */
  public void notifyEOF() throws IOException {
    boolean concurrentModeSupported = false;
    if (this instanceof SignedDataInOutStream) {
      concurrentModeSupported = SignedDataInOutStream.isConcurrentModeSupported();
    }
    try {
      while (thisObject_.nextIsContextSpecific()) {
        // The implicit tags are read with SET (17) as the underlying type; only 0 and 1 are valid
        // and any other tag fails parsing.
        int implicitTag = thisObject_.readContextSpecific(17);
        switch (implicitTag) {
          case 0: {
            CertificateSet certSet = new CertificateSet(thisObject_, concurrentModeSupported);
            CertificateChoices[] c = certSet.getCertificateChoices();
            // Decoded entries are added to the sets created in the constructor rather than
            // replacing them, so repeated [0] or [1] fields all end up in the same set.
            for (int i = 0; i < c.length; i++) {
              certSet_.addCertificateChoices(c[i]);
            }
            break;
          }
          case 1: {
            RevocationInfoChoices crlSet = new RevocationInfoChoices(thisObject_,concurrentModeSupported);
            RevocationInfoChoice[] r = crlSet.getRevocationInfoChoices();
            for (int i = 0; i < r.length; i++) {
              crls_.addRevocationInfoChoice(r[i]);
            }
            break;
          }
          default: {
            throw new CMSParsingException("Invalid implicit tag " + implicitTag + "!");
          }
        }
      }
      // The provider version picks between decoding the whole SignerInfos SET at once and reading
      // the SignerInfos one by one; the final EOC read below follows the same rule.
      if (Utils.getIaikProviderVersion() < 3.16) {
        signerInfos_  = Util.getVector(
            ASN.parseSequenceOf(DerCoder.decode(thisObject_),
            signerInfoClass == null ? signerInfoClass = classForName("iaik.cms.SignerInfo") : signerInfoClass));
      } else {
        DerInputStream signerInfos = thisObject_.readSet();
        SignerInfo tmpSignerInfo;
        
        // Reads SignerInfos until the SET has no next tag; outside debug mode a read error leaves
        // peekTag at -1 and ends the list quietly with the SignerInfos read so far.
        while (true) {
          int peekTag = -1;
          try {
            peekTag = signerInfos.nextTag();
          } catch(IOException e) {
            // a read error ends the SignerInfo list unless in debug mode
            if (debug) {
              System.err.println("Error reading SignerInfo: " + e.toString());
              throw e;
            }
          }
          if (peekTag == -1) {
            break;
          }
          tmpSignerInfo = new SignerInfo(signerInfos.readSequence(), concurrentModeSupported);
           signerInfos_.add(tmpSignerInfo);
        }
      }
      // Each decoded SignerInfo is linked to this object so it can get the content digests, and
      // gets this object's SecurityProvider, even when that is null.
      Object[] s = Util.toArray(signerInfos_);
      for (int i = 0; i < s.length; i++) {
        SignerInfo si = (SignerInfo)s[i];
        si.setSignedContent(this);
        si.setSecurityProvider(securityProvider_);
      }
      if (Utils.getIaikProviderVersion() >= 3.16) {
        // the EOC is only read for provider versions 3.16 and above
        thisObject_.readEOC();
      }
      
    } catch (iaik.asn1.CodingException ce) {
      throw new IOException("Error parsing Object! " + ce.getMessage());
    } catch (CMSParsingException cpe) {
      throw new IOException("Error parsing Object! " + cpe.getMessage());
    }
  }

  public void encodeCalled(ASN1Object dos, int encodingState) throws CodingException {
    try {
      if (sdsEncodeListeners != null) {
        for (SDSEncodeListener sdsEncodeListener : (ArrayList<SDSEncodeListener>) sdsEncodeListeners) {
          sdsEncodeListener.beforeComputeSignature(this);
        }
      }
    	
      // compute the signature values in the SignerInfos
      Enumeration en = signerInfos_.elements();
      while (en.hasMoreElements()) {
        ((SignerInfo)en.nextElement()).ensureSignature();
      }
      
      if (sdsEncodeListeners != null) {
        for (SDSEncodeListener sdsEncodeListener : (ArrayList<SDSEncodeListener>) sdsEncodeListeners) {
          sdsEncodeListener.afterComputeSignature(this);
        }
      }
      
      // add the certificates CON_SPEC
      if (certSet_ != null && !certSet_.isEmpty()) {
        dos.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      
      // add the crls CON_SPEC
      if (crls_ != null && !crls_.isEmpty()) {
        dos.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      
      // add SignerInfos SET
      dos.addComponent(ASN.createSetOf(signerInfos_));
      
    } catch (CMSException ex) {
        throw new CodingException("Error encoding SignedData: " + ex.getMessage());
    }
  }
  
  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#getMode()
   */
  public int getMode() {
    return mode_;
  }

  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#getMessageDigest(iaik.asn1.structures.AlgorithmID)
   */
  public byte[] getMessageDigest(AlgorithmID digestAlg)
      throws NoSuchAlgorithmException, CMSRuntimeException {
    return digests.getMessageDigest2(digestAlg);
  }
  
  /* (non-Javadoc)
   * @see iaik.cms.ContentStream#setMessageDigest(iaik.asn1.structures.AlgorithmID, byte[])
   */
  public void setMessageDigest(AlgorithmID digestAlg, byte[] md)
      throws NoSuchAlgorithmException {
    digests.setMessageDigest2(digestAlg, md);
  }
  
  /**
   * Removes the given message digest and message digest value from this SignedDataStream.
   * @param digestAlg the AlgorithmID specifying the message digest.
   * @return <code>true</code> if the message digest could be removed, 
   * <code>false</code> otherwise.
   */
  public boolean removeMessageDigest(AlgorithmID digestAlg) {
	return digests.removeAlgorithm(digestAlg);
  }

  /**
   * Sets the blocksize to be used for DER encoding.
   * Default value is 2048 bytes.
   * @param blockSize the length of the blocks in which the content data is encoded.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  /**
   * Gets the blocksize used for DER encoding. Default value is 2048 bytes.
   * @return the blocksize.
   */
  public int getBlockSize() {
    return blockSize_;
  }
  
  /**
   * Sets the InputStream providing the data to encode.
   * @param inputStream the input stream providing the data to encode.
   */
  public void setInputStream(InputStream inputStream) {
    // If wrapping fails (for example an unknown digest algorithm), the stream is used unwrapped
    // and no digest is computed over it.
    try {
      inputStream_ = digests.wrapWithHashEngines(inputStream, true);
    } catch (Exception ex) {
      inputStream_ = inputStream;
    }
  }
  
  /**
   * Gets the InputStream providing the data to encode.
   * @return the InputStream providing the data to encode.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }
  
  /**
   * Get the object identifier of the content type of this SignedDataStream.
   *
   * @return The object identifier identifying SignedData.
   */
  public ObjectID getContentType() {
    // Always the SignedData OID; the inner content type comes from getEncapsulatedContentType.
    return ObjectID.cms_signedData;
  }

  /**
   * Get the object identifier of the content type of the encapsulated content info.
   *
   * @return  The object identifier of the content type of this message.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }
  
  /**
   * Sets the certificates. The version of this SignedData is updated
   * according to the certificates set.
   *
   * <p>If the certificates array is <code>null</code> or empty, any
   * previously set certificates are removed.
   *
   * @param certificates the collection of certificates that should be encoded
   * into this SignedData.
   */
  public void setCertificates(Certificate[] certificates) {
    if ((certificates == null) || (certificates.length == 0)) {
      certSet_.removeAllCertificates();
    } else {
      certSet_.setCertificates(certificates);
    }
    updateVersion();
  }  

 /**
   * Add all the certificates in the specified array to the certificates in
   * this SignedData. The version of this SignedData is updated according to
   * the certificates added.
   *
   * <p>If the certificates array is <code>null</code> or empty, the
   *  certificates of this SignedData remain unchanged.
   *
   * @param certificates the collection of certificates that should be added
   * to those of this SignedData.
   */
  public void addCertificates(Certificate[] certificates) {
    if ((certificates != null) && (certificates.length > 0)) {
      certSet_.addCertificates(certificates);
      updateVersion();
    }
  }  

 /**
   * Sets the CertificateSet. The version of this SignedData 
   * is set according to the set specified, V5 for other certificates or 
   * revocation informations, V4 for version 2 attribute certificates,
   * V3 for version 1 attribute certificates.
   *
   * <p>If the specified certificate set is <code>null</code>, any
   * previously set certificates are removed.
   *
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    // A null set clears the current set, while a non-null set replaces the reference, so a
    // caller's later changes to that set affect this object.
    if (certificateSet == null) {
      certSet_.removeAllCertificates();
    } else {
      certSet_ = certificateSet;
    }
    updateVersion();
  }  
  
  /**
   * Computes the version again from scratch: 5 for other certificates or revocation infos;
   * otherwise 3 or 4 for version 1 or 2 attribute certificates, and at least 3 when there is a
   * version 3 SignerInfo or the content type is not cms-data; 1 in all other cases.
   */
  private void updateVersion() {
    // Starting at 1 lets the version go down again once the fields that raised it are removed.
    version_ = 1;
    if (certSet_.containsOtherCertificates() || crls_.containsOtherRevocationInfos()) {
      version_ = 5;
    } else {
      // 1: version 1 attribute certificates, 2: version 2 attribute certificates
      int attCertType = certSet_.getAttributeCertificateType();
      if (attCertType == 1) {
        version_ = 3;
      } else if (attCertType == 2) {
        version_ = 4;
      }
      // any version 3 SignerInfo raises the version to 3
      if (version_ < 3) {
        Enumeration en = signerInfos_.elements();
        while (en.hasMoreElements()) {
          SignerInfo signerInfo = (SignerInfo)en.nextElement();
          if (signerInfo.getVersion() == 3) {
            version_ = 3;
            break;
          }
        }
      }
      if ((version_ < 3) && !(contentType_.equals(ObjectID.cms_data))) {
        version_ = 3;
      }
    }
  }
  
  /**
   * Sets the revocation informations.
   * The version of this SignedData is set according to the revocation 
   * infos to be set, V5 for other revocation infos.
   *
   * <p>If the specified revocation infos are <code>null</code>, any
   * previously set revocation infos are removed.
   *
   * @param revocationInfos the revocation infos that should be encoded
   * into this SignedData.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revocationInfos) {
    if (revocationInfos == null) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_ = revocationInfos;
    }
    updateVersion();
  }  
  
  
  /**
   * Sets the X509CRLs in this SignedData. If the CRLs array is <code>null</code>
   *  or empty, any previously set CRLs are removed.
   * The version of this SignedData is updated afterwards.
   *
   * @param  crls The X509CRLs in this SignedData.
   */
  public void setCRLs(X509CRL[] crls) {
    if ((crls == null) || (crls.length == 0)) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_.setRevocationInfos(crls);
    }
    updateVersion();
  }

 /**
   * Add all the crls in the specified array to the crls in
   * this SignedData. 
   * The version of this SignedData is updated afterwards.
   *
   * <p>If the crls array is <code>null</code> or empty, the
   *  crls of this SignedData remain unchanged.
   *
   * @param crls the collection of crls that should be added
   * to those of this SignedData.
   */
  public void addCRLs(X509CRL[] crls) {
    if ((crls != null) && (crls.length > 0)) {
      crls_.addRevocationInfos(crls);
      updateVersion();
    }
  }  
  
  /**
   * Sets the specified SignerInfos in this SignedDataStream.
   * Any SignerInfos and their signatures currently set are replaced.
   * The signer certificates may be of any certificate format.
   * The digest algorithms of the specified SignerInfos are used for calculating
   * the message digests. 
   *
   * @param  signerInfos the SignerInfos to be set in this SignedDataStream.
   * @exception NoSuchAlgorithmException if an implementation of an algorithm 
   * needed for a SignerInfo is not available. 
   */
  public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
    signerInfos_.removeAllElements();
    if (signerInfos != null) {
      for (int i = 0; i < signerInfos.length; i++) {
        if (signerInfos[i] != null) {
           addSignerInfo(signerInfos[i]);
        }
      }
    }
    updateVersion();
  }
 
  /**
   * Adds the specified SignerInfo to the ones currently stored in this SignedDataStream.
   * The signer certificates may be of any certificate format.
   * The digest algorithm of the specified SignerInfo is used for calculating
   * the message digests if the SignerInfo is not yet signed. A version 3
   * SignerInfo raises the version of this SignedData to 3.
   *
   * @param  signerInfo the SignerInfo to be added in this SignedDataStream.
   * @exception NoSuchAlgorithmException if an implementation of an algorithm 
   * needed for the SignerInfo is not available. 
   */
  public void addSignerInfo(SignerInfo signerInfo) 
  throws NoSuchAlgorithmException {
    try {
      // Passes the content type to the SignerInfo before it is linked; a CMSException here is
      // reported as NoSuchAlgorithmException.
      signerInfo.countersign(contentType_);
    } catch (CMSException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    signerInfo.setSignedContent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }
    AlgorithmID digestAlgorithmID = signerInfo.getDigestAlgorithm();
    // digest algorithms only necessary if signerInfo is not yet signed
    boolean addAlg = signerInfo.getSignatureValue() == null;
    boolean algAdded = digests.addAlgorithm(digestAlgorithmID, addAlg);
    // In explicit mode the stream is wrapped at once for a newly enabled algorithm, so the digest
    // covers the content the caller reads later; implicit mode wraps in toASN1Object.
    if (algAdded && addAlg && (mode_ == EXPLICIT)) {
        inputStream_ = digests.wrapWithHashEngines(inputStream_, false);
    }
    signerInfos_.addElement(signerInfo);
    // a version 3 SignerInfo raises the version to 3
    if (version_ < 3 && (signerInfo.getVersion() == 3)) {
      version_ = 3;
    }
  }

  /**
   * Adds the specified AlgorithmID as given message digest algorithm.
   * If this message digest algorithm is already set and enabled, the
   * InputStream is not wrapped again.
   * 
   * @param digestAlg the AlgorithmID to be added.
   * @throws NoSuchAlgorithmException if no implementation of the digest
   * algorithm can be found.
   */
  public void addDigestAlgorithm(AlgorithmID digestAlg) 
  throws NoSuchAlgorithmException {
    // Wraps only when the algorithm is new or was disabled before, so an algorithm is never hashed
    // twice.
    if (digests.addAlgorithm(digestAlg, true)) {
      inputStream_ = digests.wrapWithHashEngines(inputStream_, false);
    }
  }  

  /**
   * Removes all signerInfos having the certificate with given signerIdentifier
   * as signer certificate.
   *
   * @param signerIdentifier the CertificateIdentifier specifying the signer
   * certificate.
   * @return {@code true} if one or more SignerInfos have been removed,
   * {@code false} otherwise.
   */
  public boolean removeSignerInfo(CertificateIdentifier signerIdentifier) {
	  boolean result = false;
	  if (findAndRemoveSignerInfo(signerIdentifier) != null) {
		  result = true;
		  // remove all other SignerInfos belonging to same signer certificate
		  while(findAndRemoveSignerInfo(signerIdentifier) != null) {
			  continue;
		  }
	  }
	  return result;
  }

  /**
   * Removes SignerInfos with the given signer identifier from the ones
   * currently stored for this SignedDataStream.
   * 
   * @param signerIdentifier the CertificateIdentifier specifying the signer
   * certificate.
   * @return the last removed SignerInfo or {@code null} if no SignerInfo with
   * this signer certificate could be found.
   */
  private SignerInfo findAndRemoveSignerInfo(CertificateIdentifier signerIdentifier) {
    SignerInfo toRemove = null;
    if (signerIdentifier != null) {
      Enumeration en = signerInfos_.elements();
      while (en.hasMoreElements()) {
        SignerInfo si = (SignerInfo)en.nextElement();
        if (si.getSignerIdentifier().equals(signerIdentifier)) {
          // After a removal the enumeration keeps running over the changed Vector, so the element
          // after a removed one can be skipped; the outer loop in removeSignerInfo scans again
          // until none is left.
          if (signerInfos_.removeElement(si)) {
            toRemove = si;
            // update version and digest algorithms if necessary
            AlgorithmID digestAlg = si.getDigestAlgorithm();
            boolean remove = true;
            Enumeration en2 = signerInfos_.elements();
            while (en2.hasMoreElements()) {
              si = (SignerInfo)en2.nextElement();
              // The digest algorithm is dropped only when no remaining SignerInfo still uses it.
              if (si.getDigestAlgorithm().equals(digestAlg)) {
                remove = false;
              }
            }
            if (remove) {
              removeMessageDigest(digestAlg);
            }
            updateVersion();
          }
        }
      }
    }
    return toRemove;
  }
  
  /**
   * Sets the SDSEncodeListener to be called before and after the signature
   * computation, replacing any SDSEncodeListeners added before.
   * The digest algorithms of the SDSEncodeListener are used in the message
   * digest generation. 
   * 
   * @param sdsEncodeListener the SDSEncodeListener to be set.
   * @throws NoSuchAlgorithmException if no implementation of the digest
   * algorithm can be found.
   */
  public void setSDSEncodeListener(SDSEncodeListener sdsEncodeListener) 
        throws NoSuchAlgorithmException {
    // Clearing and then adding means a null listener is stored as the only entry; encodeCalled
    // would then fail when it calls it.
    if (sdsEncodeListeners == null) {
      sdsEncodeListeners = new ArrayList();
    }
    sdsEncodeListeners.clear();
    addSDSEncodeListener(sdsEncodeListener);
  }

  /**
   * Adds an SDSEncodeListener to be called before and after the signature
   * computation. The digest algorithms of the SDSEncodeListener are used in
   * the message digest generation. If the listener provides an OutputStream,
   * the content data is also written to it.
   * 
   * @param sdsEncodeListener the SDSEncodeListener to be added.
   * @throws NoSuchAlgorithmException if no implementation of the digest
   * algorithm can be found.
   */
  public void addSDSEncodeListener(SDSEncodeListener sdsEncodeListener) 
        throws NoSuchAlgorithmException
  {
    if (sdsEncodeListeners == null) {
      sdsEncodeListeners = new ArrayList();
    }
    sdsEncodeListeners.add(sdsEncodeListener);
    if (sdsEncodeListener != null) {
      AlgorithmID[] algs = sdsEncodeListener.getDigestAlgorithms();
      if (algs != null) {
        boolean algAdded = false;
        for (int i = 0; i < algs.length; i++) {
          if (digests.addAlgorithm(algs[i])) {
            algAdded = true;
          }
        }
        if (algAdded) {
          // Newly added algorithms wrap the current stream; with false, entries that already have
          // an engine keep it.
          inputStream_ = digests.wrapWithHashEngines(inputStream_, false);
        }
      }
      // wrap the inputStream with a TeeInputStream and set OutputStream 
      OutputStream os = sdsEncodeListener.getOutputStream();
      if (os != null) {
        // The tee is the outermost wrapper, so the listener's stream gets the content bytes
        // exactly as the reader reads them.
        inputStream_ = new TeeInputStream(inputStream_, os);
      }
    }
  }
  
  /**
   * Get the version number of this SignedData.
   *
   * @return This SignedData's version number.
   */
  public int getVersion() {
    return version_;
  }  

  /**
   * Get the digest algorithms in this SignedDataStream.
   *
   * @return The digest algorithms in this SignedDataStream.
   */
  public AlgorithmID[] getDigestAlgorithms() {
	return digests.getAlgorithms(); 
  }
  
  /**
   * Get the optional set of certificates carried in this SignedDataStream.
   * The returned array may contain a mixture of X.509 certificates (elements
   * of type <code>iaik.x509.X509Certificate</code>, and elements of
   * type <code>iaik.x509.attr.v1.AttributeCertificate</code> or
   * <code>iaik.x509.attr.v2.AttributeCertificate<code>.
   *
   * @return  A set of certificates, or <code>null</code> if the set is empty.
   * @see iaik.x509.X509Certificate
   * @see iaik.x509.attr.AttributeCertificate
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Get the optional set of X509 certificates carried in this SignedDataStream.
   *
   * @return  A set of x509 certificates, or <code>null</code> if the set is empty.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Get the optional set of Attribute certificates carried in this SignedDataStream.
   *
   * @return  A set of attribute certificates, or <code>null</code> if the set is empty.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }
  
  /**
   * Get the complete certificate set of this SignedDataStream.
   * 
   * @return the certificate set.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }


  /**
   * Verify the signature of the SignerInfo at the given index, using the
   * given public key.
   *
   * @param  signerCertificatePublicKey the signer's verification public key.
   * @param  signerInfoIndex the index of a SignerInfo in this SignedData.
   * Note: SignerInfos are listed in the order of addition.
   *
   * @exception InvalidSignatureValueException if the signature verification
   * fails due to an invalid signature value.
   * @exception CMSSignatureException if no SignerInfo exists at the given
   * index, or if no more specific exception can be thrown.
   */
  public void verify(PublicKey signerCertificatePublicKey,
                     int signerInfoIndex)
       throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }
    SignerInfo tmpSignerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    boolean signatureVerified = tmpSignerInfo.verifySignature(signerCertificatePublicKey);
    if (!signatureVerified) {
      throw new InvalidSignatureValueException(
          "Signature verification error: wrong signature value!",
          tmpSignerInfo.getSignerIdentifier());
    }
  }

  /**
   * Verify the signature of this SignedData, using the public key contained in
   * the signer certificate identified by the SignerInfo at the given index.
   *
   * @param  signerInfoIndex the index of a SignerInfo in this SignedData.
   * Note: SignerInfos are listed in the order of addition.
   *
   * @return The signer certificate used for verification.
   *
   * @exception CertificateNotFoundException if the signer certificate
   * cannot be found in this SignedDataStream.
   * @exception InvalidSignatureValueException if the signature verification
   * fails due to an invalid signature value.
   * @exception CMSSignatureException if no more specific exception can be 
   * thrown.
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
	if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
	}
    SignerInfo tmpSignerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    CertificateIdentifier ci = tmpSignerInfo.getSignerIdentifier();
    X509Certificate cert = null;
    // Any lookup failure, including a null identifier, is reported as
    // CertificateNotFoundException.
    try {
      cert = getCertificate(ci);
    } catch(Exception ex){
      throw new CertificateNotFoundException(
		"Certificate for verifying the signature not found!", ci);
    }
    verify(cert.getPublicKey(), signerInfoIndex);
    return cert;
  }
  
  /**
   * Verify the signature of this SignedData, using the public key contained in
   * a signer certificate specified by the certificate provided.
   *
   * @param  signerCert the signer certificate to be verified. 
   * Only the public key contained in this certificate is used for verifying.
   *
   * @return The SignerInfo belonging to the specified signer certificate.
   *
   * @exception InvalidSignatureValueException if the signature verification
   * fails due to an invalid signature value.
   * @exception CMSSignatureException if no SignerInfo exists for the given
   * certificate, or if no more specific exception can be thrown.
   */
  public SignerInfo verify(X509Certificate signerCert) 
         throws CMSSignatureException {
	int index = getSignerInfoIndex(signerCert);
	if (index == -1) {
      throw new CMSSignatureException("Cannot do verification. No signer for this certificate!");		 
	}
    verify(signerCert.getPublicKey(), index);
    return (SignerInfo)signerInfos_.elementAt(index);
  }
  
  /**
   * Get the signed digest of the SignerInfo at the given index of this
   * SignedDataStream.
   * 
   * @param  signerInfoIndex the index of a SignerInfo in this SignedData.
   * Note: SignerInfos are listed in the order of addition.
   *
   * @return The signed digest of the SignerInfo.
   *
   * @exception CMSException if the signed digest cannot be extracted.
   */
  public byte[] getSignedDigest(int signerInfoIndex) throws CMSException {
    // elementAt throws for an index that is out of range, so the null check below only covers null
    // elements.
    SignerInfo tmpSignerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (tmpSignerInfo == null) {
      throw new ArrayIndexOutOfBoundsException(
        "Wrong signerInfoIndex: " + signerInfoIndex);
    }
    return tmpSignerInfo.getSignedDigest();
  }

  /**
   * Get the signer certificate specified by the given CertificateIdentifier.
   *
   * @param  signerIdentifier the CertificateIdentifier identifying the
   * signer certificate.
   *
   * @return The signer certificate.
   *
   * @exception  CMSException if no such certificate exists.
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier)
    throws CMSException {
    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    if (signerIdentifier == null) {
      throw new NullPointerException(
         "Cannot search certificate for null signerIdentifier!");
    }
    X509Certificate certificate = certSet_.getX509Certificate(signerIdentifier);
    if (certificate == null) {
      throw new CMSException("Certificate not found!");
    }
    return certificate;
  }

  /**
   * Get the certificate path specified by the given CertificateIdentifier.
   *
   * @param  signerIdentifier the CertificateIdentifier identifying the
   * signer certificate.
   *
   * @return the certificate chain, or only the signer certificate if no
   * chain can be built.
   *
   * @exception CMSException if the signer certificate cannot be found.
   */
  public X509Certificate[] getCertificates(CertificateIdentifier signerIdentifier)
      throws CMSException {
    X509Certificate signer = getCertificate(signerIdentifier);
    X509Certificate [] path;
    try {
      // If no chain can be built, only the signer certificate is returned.
      path = Utils.buildCertificateChain(signer, certSet_.getX509Certificates());
    } catch (CertificateException ex) {
      path = new X509Certificate[] { signer };
    }
    return path;
  }
  
  /**
   * Get the CRLs in this SignedData.
   *
   * @return  The CRLs in this SignedData.
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }
  
  /**
   * Get the revocation informations in this SignedData.
   *
   * @return  The revocation informations in this SignedData.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return crls_;
  }

  /**
   * Get the SignerInfos present in this SignedDataStream.
   *
   * @return  The array of SignerInfos.
   *
   * @see SignerInfo
   */
  public SignerInfo[] getSignerInfos() {
    // Returns a copy; changing the array does not change the SignerInfos stored here.
    SignerInfo[] si = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(si);
    return si;
  }

  /**
   * Get the index of the first SignerInfo identifying the given signer
   * certificate.
   *
   * @return  The index of the SignerInfo, or -1 if none is found.
   *
   * @see SignerInfo
   */
  public int getSignerInfoIndex(X509Certificate signerCertificate) {
    Enumeration e = signerInfos_.elements();
    int index = 0;
    while (e.hasMoreElements()) {
      SignerInfo tmpSignerInfo = (SignerInfo) e.nextElement();
      CertificateIdentifier certId = tmpSignerInfo.getSignerIdentifier();
      if (certId.identifiesCert(signerCertificate)) {
        return index;
      }
      index++;
    }
    // signer certificate not found
    return -1;
  }  

  /**
   * Get the specified SignerInfo present in this SignedDataStream. If there
   * are multiple SignerInfos for one given certificate, only the first one
   * is returned.
   *
   * @return  The specified SignerInfos, or <code>null</code> if the SignerInfo 
   * does not exist.
   *
   * @see SignerInfo
   */
  public SignerInfo getSignerInfo(X509Certificate signerCertificate) {
    Enumeration e = signerInfos_.elements();
    if (signerCertificate != null) {
      while (e.hasMoreElements()) {
        SignerInfo tmpSignerInfo = (SignerInfo) e.nextElement();
        if (tmpSignerInfo.getSignerIdentifier().identifiesCert(signerCertificate)) {
          return tmpSignerInfo;
        }
      }
    }
    // signer certificate not found
    return null;
  }  
  
  /**
   * Get the specified SignerInfo present in this SignedDataStream. If there
   * are multiple SignerInfos for the same signer certificate, only the first
   * one is returned.
   *
   * @return  The specified SignerInfos, or <code>null</code> if the SignerInfo 
   * does not exist.
   *
   * @see SignerInfo
   */
  public SignerInfo getSignerInfo(CertificateIdentifier signerIdentifier) {
    Enumeration e = signerInfos_.elements();
    if (signerIdentifier != null) {
      while (e.hasMoreElements()) {
        SignerInfo si = (SignerInfo)e.nextElement();
        if (si.getSignerIdentifier().equals(signerIdentifier)) {
          return si;
        }
      }
    }
    // signer certificate not found
    return null;
  }
  
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }    
  
  /**
   * Produces an ASN.1 representation of this CMS 
   * SignedData type. 
   *
   * @param blockSize the size of the blocks in which the content data is
   * encoded. If 0 a single OCTET STRING is written; if negative the
   * blocksize set by {@link #setBlockSize(int)} is used.
   * @return the ASN.1 representation of this SignedData.
   *
   * @exception CMSException if the ASN.1 structure cannot be produced.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A negative block size means the configured one; 0 means a single in-memory OCTET STRING with
    // definite-length encoding.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    if (mode_ == IMPLICIT) {
        // wrap the inputStream with hashEngines
        try {
          // With false, only entries without a hash engine wrap the stream, so a second call does
          // not stack duplicate engines.
          inputStream_ = digests.wrapWithHashEngines(inputStream_, false);
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("No implementation for hash algorithm: " + ex.getMessage());
        }
    }
    boolean blockEncoding = blockSize > 0;
    if ((mode_ == IMPLICIT) && inputStream_ != null) {
      if (blockEncoding) {
        encapContentInfo_ = new EncapsulatedContentInfoStream(
               inputStream_, contentType_);
      } else {  
        // read content data into memory: 
        byte[] contentData;
        try {
          // Without block encoding the whole content is read into memory, which passes it through
          // the hash engines.
          contentData = Util.readStream(inputStream_);
          encapContentInfo_ = new EncapsulatedContentInfo(
                contentData, contentType_);
        } catch (IOException ex) {
          throw new CMSException("Error encoding content data: " + ex.toString());
        }
      }  
    } else {
      // Explicit mode, or a missing input stream, encodes only the content type with no eContent.
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }
    encapContentInfo_.setBlockSize(blockSize);
    // create SignedData SEQUENCE
    SEQUENCE dos = new SEQUENCE(blockEncoding);
    try {
      // add version component
      dos.addComponent(new INTEGER(version_));
  
      // add DigestAlgorithmIdentifiers SET
      dos.addComponent(ASN.createSetOf(digests.getAlgorithms()));
  
      // add EncapsulatedContentInfo SEQUENCE
      dos.addComponent(encapContentInfo_.toASN1Object());
      
      // certificates, crls and SignerInfos are added by encodeCalled
      if (blockEncoding) {
        // With block encoding the signatures cannot be computed yet because the content has not
        // been read; the listener adds the trailing fields while encoding, after the content has
        // streamed. Otherwise the content is already read and they are added now.
        dos.addEncodeListener(this, 1, 2);
      } else {
        this.encodeCalled(dos, 1);
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return dos;    
  }

  public void writeTo(OutputStream outputStream) throws IOException {
	try {
	  DerCoder.encodeTo(toASN1Object(), outputStream);
	} catch (CMSException ex) {
	  throw new IOException(ex.toString());
	}
  }
  
  public void writeTo(OutputStream outputStream, int blockSize) throws IOException {
	try {
	  DerCoder.encodeTo(toASN1Object(blockSize), outputStream);
	} catch (CMSException ex) {
	  throw new IOException(ex.toString());
	}
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return toString(false);
  }
  
/* (non-Javadoc)
 * @see iaik.cms.ContentStream#toString(boolean)
 */
public String toString(boolean full) {
    
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");

    AlgorithmID[] algs = digests.getAlgorithms();
    if (algs.length > 0) {
      // information about digest message algorithms
      sb.append("DigestAlgorithms: ");
      for (int i = 0; i < algs.length; i++) {
    	sb.append(algs[i].getName() + ",");
      }
      // Removes the trailing comma after the last algorithm name.
      sb.setLength(sb.length() - 1);
      sb.append("\n");
    }
    
    // encapsulatedContentInfo
    sb.append("EncapsulatedContentInfo: {\n");
    if (encapContentInfo_ != null) {
      Utils.printIndented(encapContentInfo_.toString(full), true, sb);
    }
    sb.append("\n}\n");
    
    // certificateSet
    if (certSet_ != null && !certSet_.isEmpty()) {
      sb.append(certSet_);
    }
    
    // revocationInfoChoices
    if (crls_ != null && !crls_.isEmpty()) {
      sb.append(crls_);
    }
    
    // signerInfos
    sb.append("SignerInfos: " + signerInfos_.size() + "\n");
    if (full) {
      int index = 1;
      Enumeration en = signerInfos_.elements();
      while (en.hasMoreElements()) {
        sb.append("SignerInfo " + index + ": {\n");
        Utils.printIndented(((SignerInfo)en.nextElement()).toString(full), true, sb);
        sb.append("\n}\n");
        index++;
      }
    }
    return sb.toString();
  }

  /**
   * Clears the signature values of the SignerInfos of this SignedDataStream.
   * If a SignerInfo already is signed (i.e. a signature value exists),
   * its signature is not cleared if <code>clearAll</code> is <code>false</code>.
   * 
   * @param clearAll set this flag true, to clear also SignerInfos whose
   *                 signature is already set.
   * @param removeDigestAttribute set this flag to <code>true</code>, to remove the messageDigest signed attribute from the cleared <code>SignerInfo</code>s.
   */
  public void clearSignatures(boolean clearAll, boolean removeDigestAttribute) {
    Enumeration en = signerInfos_.elements();
    while (en.hasMoreElements()) {
      SignerInfo signerInfo = (SignerInfo)en.nextElement();
      // Without clearAll, only SignerInfos whose signature was not set explicitly are cleared.
      if (clearAll || !signerInfo.isSignatureSet()) {
        signerInfo.setSignatureValue(null);
      	if (removeDigestAttribute) {
      	  signerInfo.removeSignedAttribute(ObjectID.messageDigest);
      	}
      }
    }
  }

  /**
   * Internal class to characterize an AlgorithmID with some additional information.
   *
   */
  class DigestEntry {
	  
	// the message digest algorithm specified by this DigestEntry
	AlgorithmID algorithmId;
	// the message digest value
	byte[] hash;
	// is this algorithm enabled (i.e. has to be included in the DigestAlgorithms
	// SET of the SignedDataStream)
	boolean enabled;
	
    // the hash engine wrapping the InputStream
    InputStreamHashEngine hashEngine;
	
    DigestEntry() {
      this.enabled = true;
    }
    
    DigestEntry(AlgorithmID algId) {
      this();
      this.algorithmId = algId;
    }

    /**
     * An entry with a known hash is created disabled, so it is never wrapped around a stream or
     * listed in the DigestAlgorithms SET.
     */
    DigestEntry(AlgorithmID algId, byte[] hash) {
      this();
      this.algorithmId = algId;
      this.hash = hash;
      this.enabled = false;
    }
    
    void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    boolean isEnabled() {
      return this.enabled;
    }
    
    /**
     * Returns a hash set earlier or already computed; otherwise finishes the engine's digest, so
     * it must only be called after the content has been read completely.
     */
    byte[] computeHash() throws CMSRuntimeException {
      if (hash == null) {
    	// compute message digest hash
    	if (hashEngine == null) {
          throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
    	}
    	InputStream is = hashEngine.getInputStream();
        if (is == null) {
          throw new CMSRuntimeException("Cannot calculate message digest value. " +
                                   "InputStream not set yet!");
        } else {
          // SHAKE algorithms need an explicit output length
          int len = Utils.getShakeOutputLen(algorithmId);
          if (len == -1) {
			hash = hashEngine.getHash();
          } else {
            try {
              // perform the final digest
              hash = hashEngine.getHash(len);
            } catch (DigestException ex) {
              throw new CMSRuntimeException("Error calculating hash value: " +
                         ex.toString(), ex);
            }
            if (hash.length != len) {
              throw new CMSRuntimeException("Invalid length (" + hash.length + 
                       ") of hash value. Must be " + len + "!");
            }
          }
        }
      }
      return hash;
    }
	
    void setHash(byte[] hash) {
      this.hash = hash;
    }

    /**
     * Entries compare by implementation name, so AlgorithmIDs that differ only in their parameters
     * match; any exception counts as not equal.
     */
    public boolean equals(Object obj) {
      try {
        if (obj instanceof DigestEntry) {
          return this.algorithmId.getImplementationName().equals(
            ((DigestEntry)obj).algorithmId.getImplementationName());
        } else if (obj instanceof AlgorithmID) {
          return this.algorithmId.getImplementationName().equals(
            ((AlgorithmID)obj).getImplementationName());
        }
      } catch (Exception ex) {
        // ignore
      }
      return false;
    }
    
    /**
     * The hash code uses the algorithm OID while equals uses the implementation name, so two equal
     * entries could have different hash codes.
     */
    public int hashCode() {
      return algorithmId.getAlgorithm().hashCode();
    }
  }
  
  /**
   * Internal class to store and handle the message digests.
   * This is a vector of DigestEntries to keep track of the single message 
   * digests and the underlying hash engines when processing the InputStream.
   * <p>This is a non-public class. It can only be instantiated from within 
   * the SignedDataStream class.
   */
  class DigestVector extends Vector {

	DigestVector() {
	  super();
	}
	
	DigestVector(AlgorithmID[] algorithms) {
	  super();
      this.addAlgorithms(algorithms);
	}
    
	void addAlgorithms(AlgorithmID[] algorithms) {
      for (int i = 0; i < algorithms.length; i++) {
    	this.addAlgorithm(algorithms[i]);
      }		
	}
	
	boolean addAlgorithm(AlgorithmID algorithm) {
	  return this.addAlgorithm(algorithm, true);
	}
	
	boolean addAlgorithm(AlgorithmID algorithm, boolean enable) {
      boolean added = false;
      // A known algorithm is not added twice; with enable it is only switched on again, and that
      // counts as added so that callers wrap the stream.
      if (!containsAlgorithm(algorithm)) {
        DigestEntry entry = new DigestEntry(algorithm);
        entry.setEnabled(enable);
        this.addElement(entry);
        added = true;
      } else if (enable) {
        // enable the DigestEntry if it was disabled before
        try {
          DigestEntry entry = this.findEntry(algorithm);
          if (!entry.isEnabled()) {
            entry.setEnabled(enable);
            added = true;
          }
        } catch (NoSuchAlgorithmException ex) {
          // should not occur
        }
      }
      return added;
    }

	void addAlgorithmWithHash(AlgorithmID algorithm, byte[] hash) {
	  DigestEntry entry = new DigestEntry(algorithm, hash);
	  // insert the hash entry at the position of an existing entry for the algorithm
	  int index = indexOfEntry(algorithm);
      if (index == -1) {
		this.addElement(entry);
      } else {
    	this.insertElementAt(entry, index);
      }
	}
	
    boolean removeAlgorithm(AlgorithmID algorithm) {
      boolean removed = false;
      try {
        DigestEntry entry = findEntry(algorithm);
        if (entry != null) {
          removed = this.removeElement(entry);
        }
      } catch (NoSuchAlgorithmException ex) {
        // should not occur
      }
      return removed;
    }
	
    /**
     * Wrap the InputStream with hash engines. If no SecurityProvider has been
     * set, the default one is used.
     * @param inputStream the InputStream to be wrapped.
     * @param byDefault wrap also entries that already have a hash engine.
     * @throws NoSuchAlgorithmException if one of the algorithms is not 
     * supported.
     */
    InputStream wrapWithHashEngines(InputStream inputStream, boolean byDefault) 
           throws NoSuchAlgorithmException {
      if (inputStream != null) {
    	// get hashEngines for the given AlgorithmIDs
        SecurityProvider sp = securityProvider_;
        if (sp == null) {
          sp = SecurityProvider.getSecurityProvider();
        }
        // Each engine wraps the stream returned by the one before it, so reading the outermost
        // stream feeds every enabled digest.
        for (int i = 0; i < elementCount; i++) { 
          DigestEntry de = (DigestEntry)elementData[i];
          if (de.isEnabled() && (byDefault || (de.hashEngine == null))) {
            // let InputStreamHashEngine wrap the stream
            try {
              de.hashEngine = sp.getInputStreamHashEngine(de.algorithmId, inputStream);
              inputStream = de.hashEngine.getInputStream();
            } catch (Exception ex) {
              throw new NoSuchAlgorithmException(ex.toString());
            }
          }
        }
      }
      return inputStream;
    }
    
    /**
     * Computes the hashes for the given content.
     */
    void computeHashes(byte[] content, boolean byDefault)
           throws NoSuchAlgorithmException {
      if (content != null) {
        SecurityProvider sp = securityProvider_;
        if (sp == null) {
          sp = SecurityProvider.getSecurityProvider();
        }
        for (int i = 0; i < elementCount; i++) {
          DigestEntry de = (DigestEntry)elementData[i];
          // Uses the same selection as wrapWithHashEngines but hashes a byte array in one step
          // instead of wrapping a stream.
          if (de.isEnabled() && (byDefault || (de.hashEngine == null))) {
            // compute the hash
            try {
              de.hash = sp.getHash(de.algorithmId, content);
            } catch (Exception ex) {
              throw new NoSuchAlgorithmException("No MessageDigest implementation for " + 
                                                 de.algorithmId.getAlgorithm().getName());
            }
          }
        }
      }
    }
    
    /**
     * @return the AlgorithmIDs of all DigestEntries
     */
    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] algs = new AlgorithmID[elementCount];
      for (int i = 0; i < elementCount; i++) { 
        algs[i] = ((DigestEntry)elementData[i]).algorithmId;
      }
      return algs;
    }
    
    byte[] getMessageDigest2(AlgorithmID digestAlgorithm) 
           throws NoSuchAlgorithmException, CMSRuntimeException {
      DigestEntry entry = findEntry(digestAlgorithm);
      return entry.computeHash();
    }
    
    void setMessageDigest2(AlgorithmID digestAlgorithm, byte[] messageDigest) 
           throws NoSuchAlgorithmException {
      DigestEntry entry = findEntry(digestAlgorithm);
      entry.setHash(messageDigest);
    }
    
    private DigestEntry findEntry(AlgorithmID digestAlgorithm) 
            throws NoSuchAlgorithmException {
      for (int i = 0; i < elementCount; i++) { 
        DigestEntry entry = (DigestEntry)elementData[i];
        // use only the implementationname as comparison for AlgorithmID,
        // since the AlgorithmParameters can make them different
        if (entry.equals(digestAlgorithm)) {
          return entry;
        }
      }
      // An unknown algorithm is an exception, never a null return.
      throw new NoSuchAlgorithmException("No such MessageDigest: " + 
    		                             digestAlgorithm.getName());
    }
    
    private int indexOfEntry(AlgorithmID digestAlgorithm) {
      for (int i = 0; i < elementCount; i++) { 
        DigestEntry entry = (DigestEntry)elementData[i];
        // use only the implementationname as comparison for AlgorithmID,
        // since the AlgorithmParameters can make them different
        if (entry.equals(digestAlgorithm)) {
          return i;
        }
      }
      return -1;
    }
    
    boolean containsAlgorithm(AlgorithmID digestAlgorithm) {
      try {
        findEntry(digestAlgorithm);
      } catch (Exception ex) {
    	// entry not found or problems determining the algorithm name
        return false;
      }
      return true;
    }

  }
 
  /**
   * Writes the indefinite-length ContentInfo and SignedData openings, the version and the
   * DigestAlgorithms SET only once. The version and algorithms are the ones known at this moment,
   * so later changes to them are not reflected.
   */
  void writeHeader() throws IOException {
    if (!headerWritten) {
      try {
        // write Sequence with indefinite length
        outputStream.write(new byte[] { 0x30, (byte)0x80 });
        // write signedData tag and explicit context specific wrapper
        outputStream.write(DerCoder.encode(ObjectID.cms_signedData));
        // The explicit [0] wrapper is constructed, indefinite length.
        outputStream.write(new byte[] { (byte)0xA0, (byte)0x80 });
        
        // write the SignedData info with indefinite length
        outputStream.write(new byte[] { 0x30, (byte)0x80 });
        outputStream.write(DerCoder.encode(new INTEGER(version_)));
        
        // add DigestAlgorithmIdentifiers SET
        outputStream.write(DerCoder.encode(
                          ASN.createSetOf(digests.getAlgorithms())));

        headerWritten = true;
        
      } catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
      
    }
  }

  //---------------------------------------------------------
  
  /**
   * Cached classes used for parsing.
   */
  static Class algorithmIDClass;
  static Class signerInfoClass;
  
  /**
   * Return the class named by the given class name, inititalize it.
   *
   * @param className the class name.
   *
   * @return the class with the given name.
   */
  static Class classForName(String className) {
    // Kept as a cached Class for ASN.parseSequenceOf; a missing class becomes
    // NoClassDefFoundError.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
