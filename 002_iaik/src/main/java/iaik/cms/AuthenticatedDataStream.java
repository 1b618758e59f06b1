/*
 * Builds and parses a CMS AuthenticatedData structure as a stream, where content is never held in
 * memory but passed through a MAC engine or a hash engine while it is read. When creating,
 * toASN1Object emits the fields up to the encapsulated content and registers this object as encode
 * listener; encodeCalled then appends authenticated attributes, the MAC and unauthenticated
 * attributes once the content has gone through the engine. When parsing, decode reads up to the
 * encapsulated content and wraps the content so that reaching its end calls notifyEOF, which reads
 * the trailing fields from the shared derReader. A recipient must call setupMac before reading
 * getInputStream to its end, and only then call verifyMac.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataStream implements EncodeListener, ContentStream, EOFListener {

  /**
   * Starts false, so the static block below leaves it true only if this initializer is changed and
   * DebugCMS also reports debug mode.
   */
  private static boolean debug = false;

  static { debug = DebugCMS.getDebugMode() && debug; }

  /**
   * Encodings in this mode carry the content inside the structure (see toASN1Object).
   */
  public static final int IMPLICIT = 1;

  /**
   * Encodings in this mode carry only the content type, not the content.
   */
  public static final int EXPLICIT = 2;

  /**
   * Chosen by the constructor; decode forces EXPLICIT when the parsed structure has no content.
   */
  int mode;


  /**
   * Recomputed by setOriginatorInfo as 0, 1 or 3; decode overwrites it with the parsed value.
   */
  int version;

  OriginatorInfo originatorInfo;

  Vector recipientInfos;

  AlgorithmID macAlgorithm;

  AlgorithmParameterSpec macParameterSpec;

  /**
   * Set only when no digest algorithm is used; it wraps the content stream so the MAC covers the
   * content bytes as they are read.
   */
  private InputStreamMacEngine macEngine;

  /**
   * Passed to provider.generateKey when initEngines creates a fresh MAC key.
   */
  int keySize;

  AlgorithmID digestAlgorithm;

  /**
   * Used instead of macEngine when a digest algorithm is set; its hash becomes the messageDigest
   * attribute, and the MAC is then taken over the DER-encoded authenticated attributes.
   */
  private InputStreamHashEngine hashEngine;

  /**
   * Hash cached by verifyMac; cleared when content or authenticated attributes change.
   */
  private byte[] digest;

  ObjectID encapsulatedContentType;

  /**
   * After initEngines this is the engine-wrapped stream, so reading it drives the MAC or hash;
   * after decode it also sits inside a NotifyEOFInputStream.
   */
  private InputStream contentStream;

  EncapsulatedContentInfoStream encapsulatedContent;

  CMSAttributes authenticatedAttributes;

  /**
   * When supplied to the constructor or parsed, encodeCalled emits it as is instead of computing a
   * new one.
   */
  byte[] mac;

  /**
   * MAC taken from macEngine and cached by verifyMac on the path without authenticated attributes.
   */
  private byte[] computedMac;

  CMSAttributes unauthenticatedAttributes;


  SecretKey macKey;

  /**
   * Default chunk size for the encapsulated content when toASN1Object is given a size of zero or
   * less.
   */
  int blockSize = 2048;

  /**
   * True from key generation until toASN1Object has encrypted the key for each recipient, so
   * recipients added after construction still receive it.
   */
  boolean keyPending;

  /**
   * Set by decode; it keeps setInputStream from generating a new key and makes verifyMac encode
   * the attributes with toAsn1SET(false).
   */
  boolean decoding;

  /**
   * Set only by the constructor taking a ready MAC, so that setAuthenticatedAttributes does not
   * discard that MAC.
   */
  boolean macKnown;

  SecurityProvider securityProvider;


  /**
   * Left positioned just after the encapsulated content by decode; notifyEOF continues reading
   * from it.
   */
  DerInputStream derReader;

  /**
   * Empty defaults shared by every other constructor: version 0, IMPLICIT mode, no recipients and
   * no attributes.
   */
  protected AuthenticatedDataStream() {
    recipientInfos = new Vector();
    authenticatedAttributes = new CMSAttributes();
    unauthenticatedAttributes = new CMSAttributes();

    version = 0;

    mode = IMPLICIT;

    decoding = false;
    macKnown = false;
  }

  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlg, int keySize,
                                 AlgorithmParameterSpec macParam, int mode)
  throws NoSuchAlgorithmException {
    this(contentType, content, macAlg, keySize, macParam, null, mode, null);
  }

  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlg, int keySize,
                                 AlgorithmParameterSpec macParam, int mode, SecurityProvider securityProvider)
  throws NoSuchAlgorithmException {
    this(contentType, content, macAlg, keySize, macParam, null, mode, securityProvider);
  }

  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlg, int keySize,
                                 AlgorithmParameterSpec macParam, AlgorithmID digestAlg, int mode)
  throws NoSuchAlgorithmException {
    this(contentType, content, macAlg, keySize, macParam, digestAlg, mode, null);
  }

  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlg, int keySize,
                                 AlgorithmParameterSpec macParam, AlgorithmID digestAlg, int mode,
                                 SecurityProvider securityProvider) throws NoSuchAlgorithmException {
    // With content present, a fresh MAC key is generated and the engine is installed at once; with
    // null content this waits until setInputStream, which generates the key because no MAC is
    // known yet.
    this();
    if (contentType == null)
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    if (macAlg == null)
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    if (mode != IMPLICIT && mode != EXPLICIT)
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! " + "Expected " + IMPLICIT +
                                         " (implicit) or " + EXPLICIT + " (explicit)");

    this.encapsulatedContentType = contentType;
    this.contentStream = content;

    this.macAlgorithm = macAlg;
    this.keySize = keySize;
    this.macParameterSpec = macParam;
    this.digestAlgorithm = digestAlg;
    this.securityProvider = securityProvider;

    this.mode = mode;


    if (contentStream != null) {
      initEngines(true);
    }
  }

  /**
   * Uses a MAC computed elsewhere: no key is generated, no engine is installed and keyPending
   * stays false, so toASN1Object encrypts no key and encodeCalled writes this MAC unchanged.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream encapsulatedContent,
                                 AlgorithmID macAlgorithm, byte[] mac, AlgorithmID digestAlgorithm, int mode) {
    this();
    if (encapsulatedContentType == null)
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    if (macAlgorithm == null)
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    if (mode != IMPLICIT && mode != EXPLICIT)
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! " + "Expected " + IMPLICIT +
                                         " (implicit) or " + EXPLICIT + " (explicit)");

    this.encapsulatedContentType = encapsulatedContentType;
    this.contentStream = encapsulatedContent;
    this.macAlgorithm = macAlgorithm;
    this.mac = mac;
    this.digestAlgorithm = digestAlgorithm;

    keyPending = false;
    this.mode = mode;

    macKnown = true;
  }

  public AuthenticatedDataStream(InputStream in) throws CMSParsingException, IOException {
    this(in, (SecurityProvider)null);
  }

  /**
   * Parsing constructor; the provider is set first because decode hands it to the parsed recipient
   * infos.
   */
  public AuthenticatedDataStream(InputStream input, SecurityProvider securityProvider)
  throws CMSParsingException, IOException {
    this();
    this.securityProvider = securityProvider;
    decode(input);
  }

  /**
   * Recipient infos that already have their own provider keep it; only those without one receive
   * this provider.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (recipientInfos != null) {
      RecipientInfo info;
      Object[] infos = Util.toArray(recipientInfos);
      for (int i=0; i<infos.length; i++) {
        info = (RecipientInfo)infos[i];

        if (info.getSecurityProvider() == null)
          info.setSecurityProvider(this.securityProvider);
      }
    }
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Reads the fields up to and including the encapsulated content; the MAC and the attributes
   * after it are read by notifyEOF once the content has been consumed.
   */
  public void decode(InputStream input) throws IOException, CMSParsingException {
    decoding = true;
    if (!(input instanceof DerInputStream))
      input = new DerInputStream(input);

    DerInputStream reader = ((DerInputStream)input).readSequence();
    int tag;

    // a leading OBJECT IDENTIFIER (tag 6) means the data is wrapped in a ContentInfo
    boolean isContentInfo = reader.nextTag() == 6;
    if (isContentInfo) {
      if (!reader.readObjectID().equals(ObjectID.cms_authData))
        throw new CMSParsingException("Content type not AutheticatedData!");
      // The ContentInfo case steps into the explicit [0] wrapper and its inner SEQUENCE; otherwise
      // the outer sequence is the AuthenticatedData itself.
      derReader = reader.readContextSpecific().readSequence();
    }
    else
      derReader = reader;

    version = derReader.readInteger().intValue();

    // The optional originator info must carry tag 0; any other context-specific tag here is
    // rejected.
    if (derReader.nextIsContextSpecific()) {
      tag = derReader.readContextSpecific(16);
      if (tag == 0)
        originatorInfo = new OriginatorInfo(derReader);
      else
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
    }

    RecipientInfo[] rInfos = RecipientInfo.parseRecipientInfos(derReader, securityProvider);
    recipientInfos = Util.getVector(rInfos);


    // For key-agree recipients (type 1) whose originator key identifier is not of type 4, the
    // originator's public key is taken from a certificate in OriginatorInfo; any lookup failure is
    // ignored and leaves that recipient as parsed.
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      for (int i=0; i<rInfos.length; i++) {
        if (rInfos[i].getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo keyAgreeRecipientInfo = (KeyAgreeRecipientInfo)rInfos[i];
          KeyIdentifier originator = keyAgreeRecipientInfo.getOriginator();
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate cert = originatorInfo.getCertificate((CertificateIdentifier)originator);
              if (cert != null)
                keyAgreeRecipientInfo.setOriginatorKeys(cert.getPublicKey(), null);
            }
            catch (Exception ex) {}
          }
        }
      }
    }

    macAlgorithm = new AlgorithmID(derReader);

    // The optional digest algorithm must carry tag 1.
    if (derReader.nextIsContextSpecific()) {
      tag = derReader.readContextSpecific(16);
      if (tag == 1)
        digestAlgorithm = new AlgorithmID(derReader);
      else
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
    }

    encapsulatedContent = new EncapsulatedContentInfoStream(derReader);

    encapsulatedContentType = encapsulatedContent.getContentType();

    // With no content, no end of stream will ever fire, so the trailing fields are read
    // immediately.
    if (!encapsulatedContent.hasContent()) {
      mode = EXPLICIT;
      notifyEOF();
    }
    else {
      contentStream = encapsulatedContent.getContentInputStream();

      // Reaching the end of this stream calls notifyEOF; engines that setupMac adds later wrap
      // this stream, so the caller's reading to the end triggers it.
      contentStream = new NotifyEOFInputStream(contentStream);
      ((NotifyEOFInputStream)contentStream).addEOFListener(this);
    }
  }

  public ObjectID getContentType() {
    return ObjectID.cms_authData;
  }

  public ObjectID getEncapsulatedContentType() {
    return encapsulatedContentType;
  }

  /**
   * Starts from 0 on every call: other revocation infos or other certificates give 3, attribute
   * certificates of type 2 give 1, and null info leaves 0.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    version = 0;

    this.originatorInfo = originatorInfo;
    if (this.originatorInfo != null) {
      if (this.originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos())
        version = 3;
      else {
        CertificateSet certificates = this.originatorInfo.getCertificateSet();
        if (certificates.containsOtherCertificates())
          version = 3;
        else if (certificates.getAttributeCertificateType() == 2)
          version = 1;
      }
    }
  }

  /**
   * Replaces the current list; each entry goes through addRecipientInfo so it inherits this
   * provider when it has none.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos.removeAllElements();
    for (int i=0; i<recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null)
      recipientInfo.setSecurityProvider(this.securityProvider);

    recipientInfos.addElement(recipientInfo);
  }

  /**
   * Null or empty input clears the attributes; any other input requires a digest algorithm and
   * must pass Utils.ensureContentType, whose failures come back as CMSRuntimeException.
   */
  public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
    if (authenticatedAttributes == null || authenticatedAttributes.length <= 0)
      this.authenticatedAttributes.clearAll();
    else {
      if (this.digestAlgorithm == null)
        throw new NullPointerException("Cannot set authenticated attributes. Digest algorithm is null!");
      CMSAttributes authAttributes = new CMSAttributes(authenticatedAttributes);
      try {
        Utils.ensureContentType(authAttributes, mac, encapsulatedContentType);
      } catch(CMSException ex1) {
          throw new CMSRuntimeException(ex1.getMessage());
      } catch(Throwable th) {
          throw new CMSRuntimeException("Error checking ContentType attribute: " + th.toString());
      }
      this.authenticatedAttributes = authAttributes;
    }

    // Without an externally supplied MAC, the cached values are dropped so the next encode or
    // verify recomputes them over the new attributes.
    if (!macKnown) {
      mac = null;
      digest = null;
      computedMac = null;
    }
  }

  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
    this.unauthenticatedAttributes = new CMSAttributes(unauthenticatedAttributes);
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Checks the index against the current recipient list, decrypts the MAC key from that recipient
   * with no key identifier, then wires the engines through setupMac(SecretKey).
   */
  public SecretKey setupMac(Key recipientKey, int index)
  throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    if (index < 0 || index >= recipientInfos.size())
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");

    RecipientInfo recipientInfo = (RecipientInfo)recipientInfos.elementAt(index);

    macKey = recipientInfo.decryptKey(recipientKey, null, macAlgorithm.getImplementationName());
    setupMac(macKey);
    return macKey;
  }

  public SecretKey setupMac(Key recipientKey, KeyIdentifier recipientKeyIdentifier)
  throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    // The first recipient info whose isRecipientInfoFor accepts the identifier is used; the
    // identifier is also passed on to decryptKey.
    RecipientInfo recipientInfo = getRecipientInfo(recipientKeyIdentifier);
    if (recipientInfo == null)
      throw new CMSException("No recipient for the given recipient identifier included!");

    macKey = recipientInfo.decryptKey(recipientKey, recipientKeyIdentifier, macAlgorithm.getImplementationName());
    setupMac(macKey);
    return macKey;
  }

  public SecretKey setupMac(Key recipientKey, X509Certificate recipientCertificate)
  throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipientInfo = null;
    CertificateIdentifier recipientIdentifier = null;

    // Stops at the first recipient that yields a certificate identifier; that identifier, not the
    // certificate, goes to decryptKey.
    Enumeration recipientInfos = this.recipientInfos.elements();
    while (recipientInfos.hasMoreElements()) {
      recipientInfo = (RecipientInfo)recipientInfos.nextElement();
      recipientIdentifier = recipientInfo.isRecipientInfoFor(recipientCertificate);
      if (recipientIdentifier != null)
        break;
    }

    // Also reached when the recipient list is empty, because the identifier then stays null.
    if (recipientIdentifier == null)
      throw new CMSException("No recipient for the given recipient identifier included!");

    macKey =
      recipientInfo.decryptKey(recipientKey, recipientIdentifier, macAlgorithm.getImplementationName());

    setupMac(macKey);
    return macKey;
  }

  /**
   * With no content yet, as in EXPLICIT mode, the engine is installed later by setInputStream.
   */
  public void setupMac(SecretKey macKey)
  throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    this.macKey = macKey;

    if (contentStream != null) {
      initEngines(false);
    }
  }

  /**
   * A value that is not already a CMSMessageDigest is parsed into one from its ASN.1 form; a
   * missing attribute or value ends in a CMSException.
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    byte[] messageDigest = null;
    ObjectID attributeType = CMSMessageDigest.oid;
    Attribute messageDigestAttribute = authenticatedAttributes.getAttribute(attributeType);
    if (messageDigestAttribute != null) {
      try {
        AttributeValue attributeValue = messageDigestAttribute.getAttributeValue();
        if(attributeValue != null)
          messageDigest = (attributeValue instanceof CMSMessageDigest)
                          ? ((CMSMessageDigest) attributeValue).getDigest()
                            : new CMSMessageDigest(attributeValue.toASN1Object()).getDigest();
      }
      catch (CodingException ex) {
        throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
      }
    }
    if (messageDigest == null)
      throw new CMSException("Message digest not included in signed attributes!");
    return messageDigest;
  }

  public int getMode() {
    return mode;
  }

  /**
   * With authenticated attributes, it checks the content type, then the digest against the
   * messageDigest attribute, then the MAC over the encoded attributes; without them, it compares
   * the engine's MAC with the stored one. Either way the content must first be read through
   * getInputStream.
   */
  public boolean verifyMac() throws CMSMacException {
    SecurityProvider provider =
      (this.securityProvider != null) ? this.securityProvider : SecurityProvider.getSecurityProvider();

    if (macAlgorithm == null)
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    if (macKey == null)
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");

    try {
      // A parameter spec from the provider replaces the stored one; if the lookup fails, the
      // stored one is kept.
      macParameterSpec = provider.getAlgorithmParameterSpec(macAlgorithm);
    } catch (Exception e) {
      // ignore
    }

    try {
      if (authenticatedAttributes.size() > 0) {

        AttributeValue attributeValue = null;
        ObjectID attributeType = CMSContentType.oid;
        Attribute contentTypeAttribute = authenticatedAttributes.getAttribute(attributeType);
        if (contentTypeAttribute != null) {
          attributeValue = contentTypeAttribute.getAttributeValue();
          if (attributeValue != null) {
            CMSContentType cmsContentType = (attributeValue instanceof CMSContentType)
                         ? (CMSContentType)attributeValue
                           : new CMSContentType((ASN1Object)attributeValue.toASN1Object());
            if (! cmsContentType.get().equals(encapsulatedContentType))
              throw new InvalidContentTypeException();
          }
        }
        // Also reached when the attribute exists but has a null value.
        if (attributeValue == null)
          throw new InvalidContentTypeException("Missing ContentType attribute!");

        if (digestAlgorithm == null)
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth " +
                                         "attributes are present!");

        // Cached so that a repeated call does not ask the hash engine again.
        if (digest == null) {
          if (hashEngine == null)
            throw new NullPointerException("Cannot verify Mac. Digest engine not initialized!");
          digest = hashEngine.getHash();
        }
        if (!CryptoUtils.equalsBlock(digest, getAuthenticatedDigest()))
            throw new InvalidContentHashException();

        // The received MAC is compared with a fresh MAC over the DER encoding of the authenticated
        // attributes.
        return CryptoUtils.equalsBlock(mac,
                 provider.calculateMac(macAlgorithm, macKey, macParameterSpec, DerCoder.encode(
                   authenticatedAttributes.toAsn1SET(!decoding)
                 ))
               );
      } // attributes
      else {

        if (computedMac == null) {
          if (macEngine == null)
            throw new NullPointerException("Cannot verify Mac. Mac engine not initialized!");
          computedMac = macEngine.getMac();
        }
        return CryptoUtils.equalsBlock(computedMac, mac);

      }
    } catch (CodingException e) {
      throw new CMSMacException("Error encoding authenticated attributes: " + e.toString());
    } catch (Exception e) {
      throw new CMSMacException(e.toString());
    }
  }

  /**
   * Returns the engine-wrapped stream when engines are installed; reading this one, rather than
   * the original, is what feeds the MAC or hash.
   */
  public InputStream getInputStream() {
    return contentStream;
  }

  public void setInputStream(InputStream content) {
    this.contentStream = content;
    if (contentStream != null) {
      // New content resets the cached digest and MAC when a MAC still has to be produced or when
      // verifying parsed data; engines are rebuilt in both cases, and a fresh key is
      // generated only when not decoding.
      if (mac == null || decoding) {
        digest = null;
        computedMac = null;
        if (mac == null || decoding) {
          try {
            initEngines(!decoding);
          } catch (Exception ex) { this.contentStream = content; }
        }
      }
    }
  }

  public int getVersion() {
    return version;
  }

  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  /**
   * The RecipientInfo class is resolved once and cached in a static field to type the returned
   * array.
   */
  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[]) Util.toArray(recipientInfos, (recipientInfoClass == null ?
                                                           (recipientInfoClass = resolveClass("iaik.cms.RecipientInfo"))
                                                           : recipientInfoClass));
  }

  /**
   * Keeps the list order; with no entry of that type the result is an empty array.
   */
  public RecipientInfo[] getRecipientInfos(int recipientType) {
    Enumeration e = recipientInfos.elements();
    Vector recInfos = new Vector();
    while(e.hasMoreElements()){
      RecipientInfo ri = (RecipientInfo)e.nextElement();
      if (ri.getRecipientInfoType() == recipientType)
        recInfos.addElement(ri);
    }
    RecipientInfo[] result = new RecipientInfo[recInfos.size()];
    recInfos.copyInto(result);
    return result;

  }


  /**
   * Returns the first recipient info matching the certificate, or null.
   */
  public RecipientInfo getRecipientInfo(X509Certificate cert) {
    Enumeration e = recipientInfos.elements();
    while(e.hasMoreElements()){
      RecipientInfo ri = (RecipientInfo)e.nextElement();
      if (ri.isRecipientInfoFor(cert) != null)
        return ri;
    }
    return null;
  }

  /**
   * Returns the first recipient info matching the key identifier, or null.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier ski) {
    Enumeration e = recipientInfos.elements();
    while(e.hasMoreElements()){
      RecipientInfo ri = (RecipientInfo)e.nextElement();
      if (ri.isRecipientInfoFor(ski))
        return ri;
    }
    return null;
  }

  public AlgorithmID getMacAlgorithm() {
    return macAlgorithm;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes.toArray();
  }

  public Attribute[] getUnauthenticatedAttributes() {
    return unauthenticatedAttributes.toArray();
  }

  public Attribute getAuthenticatedAttribute(ObjectID attributeType) {
    return authenticatedAttributes.getAttribute(attributeType);
  }

  public byte[] getMac() {
    return mac;
  }

  public Attribute getUnauthenticatedAttribute(ObjectID attributeType) {
    return unauthenticatedAttributes.getAttribute(attributeType);
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Builds the fields up to the encapsulated content; the remaining fields are added by
   * encodeCalled while the structure is being encoded.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0)
      blockSize = this.blockSize;

    if (encapsulatedContentType == null)
      throw new NullPointerException("Encapsulated content type not set.");
    if (recipientInfos == null || recipientInfos.size() == 0)
      throw new NullPointerException("No recipients specified.");
    if (macAlgorithm == null)
      throw new NullPointerException("No Mac algorithm specified.");

    // A generated key is encrypted for every recipient on the first encoding only; keyPending then
    // stops a second round.
    if (macKey != null && keyPending) {
      Enumeration recipients = recipientInfos.elements();
      while (recipients.hasMoreElements()) {
        RecipientInfo recipientInfo = (RecipientInfo)recipients.nextElement();
        recipientInfo.encryptKey(macKey);
      }
      keyPending = false;
    }

    SEQUENCE structure = new SEQUENCE(true);

    structure.addComponent(new INTEGER(version));

    if (originatorInfo != null && !originatorInfo.isEmpty()){
      structure.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
    }

    SET rinfos = RecipientInfo.createRecipientInfos(recipientInfos);
    structure.addComponent(rinfos);

    // Absent MAC parameters are omitted rather than encoded as NULL.
    if(macAlgorithm.getParameter() == null)
      macAlgorithm.encodeAbsentParametersAsNull(false);
    structure.addComponent(macAlgorithm.toASN1Object());

    if (digestAlgorithm != null) {
      structure.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
    }

    // The content is included only in IMPLICIT mode with a stream present; otherwise only its type
    // is written.
    if (mode == IMPLICIT && contentStream != null) {
      encapsulatedContent = new EncapsulatedContentInfoStream(contentStream, encapsulatedContentType);
      encapsulatedContent.setBlockSize(blockSize);
    }
    else {
      encapsulatedContent = new EncapsulatedContentInfoStream(encapsulatedContentType);
    }
    structure.addComponent(encapsulatedContent.toASN1Object());

    // The index passed is that of the encapsulated content, the last component added so far, so
    // the trailing fields are built after the content has been streamed through the engine.
    structure.addEncodeListener(this, 1, structure.countComponents() - 1);

    return structure;
  }

  /**
   * Appends [2] authenticated attributes, the MAC and [3] unauthenticated attributes. Without a
   * digest algorithm the MAC comes from the MAC engine; with one, it is computed over the
   * DER-encoded attribute set, with no parameter spec.
   */
  public void encodeCalled(ASN1Object object, int computationType) throws CodingException {
    SET authenticatedAttributes = null;
    if (this.authenticatedAttributes.size() > 0) {

      if (digestAlgorithm == null)
        throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
      // The messageDigest attribute is added to the stored attributes, so a later encoding reuses
      // it rather than hashing again.
      if (this.authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
        if (hashEngine == null)
          throw new NullPointerException("Cannot calculate MessageDigest attribute! Digest engine not set!");
        byte[] digest = hashEngine.getHash();
        Attribute th = new Attribute(new CMSMessageDigest(digest));
        this.authenticatedAttributes.addAttribute(th);
      }

      authenticatedAttributes = this.authenticatedAttributes.toAsn1SET(true);
      object.addComponent(new CON_SPEC(2, authenticatedAttributes, true));
    }

    // A MAC that was supplied, parsed or computed by an earlier encoding is reused unchanged.
    if (mac == null) {
      try {
        if (this.macEngine != null && digestAlgorithm == null) {
          mac = macEngine.getMac();
        }
        else {
          SecurityProvider provider =
            (this.securityProvider != null) ? this.securityProvider : SecurityProvider.getSecurityProvider();

          if (macKey == null)
            throw new NullPointerException("Cannot create MAC with null key!");

          // Reached when a digest algorithm is set but no authenticated attributes exist.
          if (authenticatedAttributes == null)
            throw new NullPointerException("Auth attributes have to be set if digest algorithm is present!");

          byte[] encodedAuthAttributes = DerCoder.encode(authenticatedAttributes);
          mac = provider.calculateMac(macAlgorithm, macKey, null, encodedAuthAttributes);
        }
      } catch (Exception e) {
        throw new CodingException("Mac calculation error: " + e.toString());
      }
    }

    object.addComponent(new OCTET_STRING(mac));

    if (unauthenticatedAttributes.size() > 0) {
      SET unauthenticatedAttributesSet = unauthenticatedAttributes.toAsn1SET();
      object.addComponent(new CON_SPEC(3, unauthenticatedAttributesSet, true));
    }
  }

  /**
   * Encoding reads the content stream, so a second call cannot stream the same content again;
   * CMSException is turned into IOException.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * As writeTo above, but with the given block size for the content; zero or less falls back to
   * the stored block size.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  // from EOFListener
  public void notifyEOF() throws IOException {
    // Reads, in order, the optional [2] authenticated attributes, the MAC octet string and the
    // optional [3] unauthenticated attributes, all from derReader at the point where decode
    // stopped.
    boolean authAttribute = derReader.nextIsContextSpecific();
    if (authAttribute) {
      try {
        int attributeTag = derReader.readContextSpecific(17);
        if (attributeTag == 2) {
          authenticatedAttributes = new CMSAttributes(derReader);

          // A digest algorithm must have been parsed earlier whenever authenticated attributes
          // appear.
          if (digestAlgorithm == null)
            throw new NullPointerException("Parsing error: Digest algorithm not allowed to be null when auth " +
                                           "attributes are present!");
        } else
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + attributeTag +
                                " (Expected 2).");
      } catch (CodingException ex) {
        throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
      }
    }

    mac = derReader.readOctetStringByteArray();

    boolean unauthAttributes = derReader.nextIsContextSpecific();
    if (unauthAttributes) {
      try {
        int attributeTag = derReader.readContextSpecific(17);
        if (attributeTag == 3) {
          unauthenticatedAttributes = new CMSAttributes(derReader);
        } else
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + attributeTag +
                                " (Expected 3).");
      } catch (CodingException ex) {
        throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
      }
    }

    // The end-of-contents marker is consumed only when the provider reports version 3.16 or later.
    if (Utils.getIaikProviderVersion() >= 3.16)
      derReader.readEOC();
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Verbose output lists every recipient info; the MAC is shown only as its length and its first
   * bytes through Util.toString(mac, 0, 5).
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();

    result.append("Version: " + version + "\n");

    if (originatorInfo != null && !originatorInfo.isEmpty())
      result.append("OriginatorInfo: " + originatorInfo + "\n");
    result.append("RecipientInfos: " + recipientInfos.size() + "\n");
    if (verbose) {
      for (int i=0; i<recipientInfos.size(); i++) {
        result.append("RecipientInfo " + (i+1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos.elementAt(i)).toString(), true, result);
        result.append("\n}\n");
      }
    }

    result.append("MacAlgorithm: " + macAlgorithm + "\n");

    if (digestAlgorithm != null)
      result.append("DigestAlgorithm: " + digestAlgorithm + "\n");

    result.append("EncapsulatedContentInfo: {\n");
    if (encapsulatedContent != null)
      Utils.printIndented(encapsulatedContent.toString(verbose), true, result);
    result.append("\n}\n");

    if (authenticatedAttributes.size() > 0) {
      result.append("Authenticated Attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), true, result);
      result.append("\n}\n");
    }

    result.append("Mac: ");
    if (mac != null)
      result.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");

    if (unauthenticatedAttributes.size() > 0) {
      result.append("Unauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), true, result);
      result.append("\n}");
    }

    return result.toString();
  }

  /**
   * Generates a new key first when asked, then wraps contentStream in either the hash engine (when
   * a digest algorithm is set) or the MAC engine, replacing contentStream with the wrapper. Key
   * and parameter errors from the MAC engine are rethrown as NoSuchAlgorithmException.
   */
  private void initEngines(boolean generateKey) throws NoSuchAlgorithmException {
    if (this.macAlgorithm == null)
      throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");
    if (this.contentStream == null)
      throw new NullPointerException("Cannot init Mac computation for null content data!");


    SecurityProvider provider =
      (this.securityProvider != null) ? this.securityProvider : SecurityProvider.getSecurityProvider();

    if (generateKey) {
      macKey = provider.generateKey(macAlgorithm, keySize);
      keyPending = true;
    }

    if (digestAlgorithm != null) {
      hashEngine = provider.getInputStreamHashEngine(digestAlgorithm, contentStream);
      contentStream = hashEngine.getInputStream();
    }
    else {
      try {
        macEngine = provider.getInputStreamMacEngine(macAlgorithm, macKey, macParameterSpec, contentStream);
        contentStream = macEngine.getInputStream();
      } catch (InvalidKeyException ex) {
        throw new NoSuchAlgorithmException("Invalid Mac key: " + ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Invalid Mac parameters: " + ex.getMessage());
      }
    }
  }

  /**
   * Filled lazily by getRecipientInfos.
   */
  private static Class recipientInfoClass;

  /**
   * A missing class surfaces as NoClassDefFoundError carrying the ClassNotFoundException message.
   */
  static Class resolveClass(String name) {
    Class resolved = null;
    try {
      resolved = Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return resolved;
  }
}
