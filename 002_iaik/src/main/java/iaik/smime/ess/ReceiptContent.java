package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * This class wraps a SignedData object in a CryptoContent interface and adds
 * extra methods for signing the contained signed receipt object.
 */
public class ReceiptContent implements CryptoContent {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;

  static {
    // The flag starts false, so the AND keeps it false whatever DebugCMS reports; turning
    // debugging on needs the initializer changed, not only the global setting.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The SignedData object contained by this class.
   */
  private SignedData signedData;

  /**
   * The last contentType of this CryptoContent.
   */
  private ContentType contentType;

  /**
   * The data source for our content (may be null if set in some other way).
   */
  private DataSource dataSource;

  /**
   * Our security provider.
   */
  private SecurityProvider securityProvider;

  /**
   * The signed receipt object.
   */
  private Receipt receipt;

  /**
   * The msg sig digest attribute for creating the receipt.
   */
  private MsgSigDigest msgSigDigest;

  /**
   * Flag whether content is set.
   */
  private boolean contentSet = true;

  /**
   * Package-private constructor setting the default content type.
   */
  ReceiptContent() {
    // build default content type:
    this.contentType =
      new ContentType("application", (SMimeParameters.getNewContentTypes()
        ? "pkcs7-mime" : "x-pkcs7-mime"), null);
    // Every instance starts with smime-type signed-receipt; the DataSource constructor replaces
    // the whole content type and then rejects anything whose smime-type differs.
    contentType.setParameter("smime-type", "signed-receipt");
  }

  /**
   * Constructor of the signed receipt object, using the given SignerInfo object
   * contained in the original message and the default SecurityProvider.
   * 
   * @param originalSignerInfo
   * @throws ESSException
   */
  public ReceiptContent(SignerInfo originalSignerInfo) throws ESSException {
    // A null provider is resolved to the default one only when the digest is computed, so the
    // field itself stays null.
    this(originalSignerInfo, null);
  }

  /**
   * Constructor of the signed receipt object, using the given original
   * SignerInfo object.
   * 
   * @param originalSignerInfo
   *          The SignerInfo from the signed message the receipt is generated
   *          for.
   * @param securityProvider
   *          The security provider to use (the default one if null).
   * @throws ESSException
   */
  public ReceiptContent(SignerInfo originalSignerInfo,
    SecurityProvider securityProvider) throws ESSException {
    this();

    this.securityProvider = securityProvider;

    // 1. setup receipt info:
    this.receipt = new Receipt(originalSignerInfo);

    // 2. setup content (mode 1: content included):
    byte[] receiptBytes = DerCoder.encode(receipt.toASN1Object());
    // Mode 1 embeds the DER encoded receipt inside the SignedData, so the receipt bytes travel
    // with the signature.
    this.signedData = new SignedData(receiptBytes, Receipt.oid, SignedData.IMPLICIT);

    // 3. computing the msg-sig-digest:
    try {

      // The local copy keeps a null field null while still hashing with the default provider.
      SecurityProvider sp = this.securityProvider;
      if (sp == null) {
        // use default provider:
        sp = SecurityProvider.getSecurityProvider();
      }

      // build MsgSigDigest attribute:
      Attribute[] signedAttributes =
        originalSignerInfo.getSignedAttributes();
      // The msg-sig-digest is a hash over the DER encoded SET OF the original signed attributes;
      // without them there is nothing to digest and no receipt can be built.
      if ((signedAttributes != null) && (signedAttributes.length > 0)) {
        byte[] toBeHashed =
          DerCoder.encode(ASN.createSetOf(signedAttributes));
        // The digest algorithm is taken from the original signer, so the receipt's digest matches
        // what that signer used.
        byte[] messageDigest =
          sp.getHash(originalSignerInfo.getDigestAlgorithm(),
            toBeHashed);
        this.msgSigDigest = new MsgSigDigest(messageDigest);
      } else {
        // This exception is also caught below and re-wrapped, so callers see the message prefixed
        // with "Error processing receipt".
        throw new ESSException("Cannot create signed receipt. " +
          "Missing signed attributes in original SignerInfo!");
      }

    } catch (Exception ex) {
      // Every failure, including provider and encoding errors, surfaces as ESSException carrying
      // only the text of the cause.
      throw new ESSException("Error processing receipt: " + ex.toString());
    }
  }

  /**
   * Constructor of the signed receipt object. For verifying a signed receipt
   * use the constructor ReceiptContent(DataSource) instead.
   * 
   * @param receipt
   *          The signed receipt object.
   */
  public ReceiptContent(Receipt receipt) {
    this();

    // 1. setup receipt info:
    this.receipt = receipt;

    // 2. setup content (mode 1: content included):
    byte[] receiptBytes = DerCoder.encode(this.receipt.toASN1Object());
    // This constructor leaves msgSigDigest null, so setSigner fails unless the given signer
    // attributes already hold a MsgSigDigest.
    this.signedData = new SignedData(receiptBytes, Receipt.oid, SignedData.IMPLICIT);

  }

  /**
   * Constructor of the signed receipt object for verifying an incoming receipt.
   * 
   * @param dataSource
   *          The data source containing the content.
   * @throws IOException
   */
  public ReceiptContent(DataSource dataSource) throws IOException {
    this();

    try {
      // 1. get the source stream:
      this.dataSource = dataSource;
      // The content type comes from the data source, replacing the default set by this().
      this.contentType = new ContentType(dataSource.getContentType());

      // test for correct type:
      String mimeType = contentType.getParameter("smime-type");
      // A missing smime-type parameter is rejected just like a wrong one; the comparison ignores
      // case.
      if ((mimeType == null) ||
        !mimeType.equalsIgnoreCase("signed-receipt")) {
        throw new IOException("Invalid smime type for signed receipt: " +
          mimeType);
      }

      // test content-type:
      if (contentType.match("application/x-pkcs7-mime") ||
        contentType.match("application/pkcs7-mime")) {

        // no mime boundary, simply parse signed data:
        this.signedData = new SignedData(dataSource.getInputStream());

      } else {
        throw new IOException("Unknown mime type: " +
          contentType.toString());
      }

      // 2. parse the receipt from the encapsulated content:
      InputStream receiptIn = signedData.getInputStream();
      // The receipt is read from the encapsulated content; the loop that follows drains the stream
      // to its end, which is needed before the SignedData can be verified.
      this.receipt = new Receipt(receiptIn);
      // read the receipt stream to its end:
      while (receiptIn.read() != -1) {
      }

    } catch (MessagingException ex) {
      // MessagingException and CMSException are reduced to IOException with the message text only;
      // the cause object is not kept.
      throw new IOException("Error reading message content: " +
        ex.getMessage());

    } catch (CMSException ex) {
      throw new IOException("Error parsing content: " + ex.getMessage());
    }
  }

  /**
   * Returns the content type of this content.
   */
  public String getContentType() {
    return contentType.toString();
  }

  /**
   * Verifies the signedData content with verification level 0.
   * 
   * @return the signer certificate.
   * @exception SignatureException
   *              if verification fails.
   */
  public X509Certificate verify() throws SignatureException {
    return verify(0);
  }

  /**
   * Verifies the signedData content with the given verification level.
   * 
   * @param level
   *          The verification level.
   * @return the signer certificate.
   * @exception SignatureException
   *              if verification fails.
   */
  public X509Certificate verify(int level) throws SignatureException {
    return signedData.verify(level);
  }

  /**
   * Verifies the signedData content using the given public key of the signing
   * certificate and verification level 0.
   * 
   * @param verifyKey
   *          The trusted public key of the signing certificate.
   * @exception SignatureException
   *              if verification fails.
   */
  public void verify(PublicKey verifyKey) throws SignatureException {
    this.verify(verifyKey, 0);
  }

  /**
   * Verifies the signedData content using the given public key of the signing
   * certificate.
   * 
   * @param verifyKey
   *          The trusted public key of the signing certificate.
   * @param level
   *          The verification level.
   * @exception SignatureException
   *              if verification fails.
   */
  public void verify(PublicKey verifyKey, int level)
    throws SignatureException {
    signedData.verify(verifyKey, level);
  }

  /**
   * Verifies the signedData content using the given signing certificate.
   * 
   * @param certificate
   *          the signing certificate.
   * @return the signer info of the verified signer.
   * @exception SignatureException
   *              if verification fails.
   */
  public SignerInfo verify(X509Certificate certificate)
    throws SignatureException {
    return signedData.verify(certificate);
  }

  /**
   * Returns the signed receipt object.
   */
  public Object getContent() {
    return this.receipt;
  }

  /**
   * Returns the signed receipt object contained in this content.
   * 
   * @return The signed receipt.
   */
  public Receipt getReceipt() {
    return receipt;
  }

  /**
   * Sets all certificates contained in this CryptoContent.
   * 
   * @param certificates
   *          The certificates.
   */
  public void setCertificates(Certificate[] certificates) {
    this.signedData.setCertificates(certificates);
    // Any change to the SignedData clears the data source, so writeTo encodes the modified
    // SignedData instead of copying the original input.
    this.dataSource = null; // reset data source...
  }

  /**
   * Sets the given CRLs for this CryptoContent.
   * 
   * @param crls
   *          An arra of CRLs to set.
   */
  public void setCRLs(X509CRL[] crls) {
    this.signedData.setCRLs(crls);
    this.dataSource = null; // reset data source...
  }

  /**
   * Sets the required mime headers for this smime content type to the given
   * body part. Should be called after setting the content to ensure that the
   * correct filename and encoding is set.
   * 
   * @param bodyPart
   *          The body part to write to.
   */
  public void setHeaders(Part bodyPart) {
    try {

      bodyPart.setDisposition(Part.ATTACHMENT);
      // The disposition, file name and base64 encoding are fixed for every signed receipt,
      // whatever the content.
      bodyPart.setFileName("smime.p7m");
      bodyPart.addHeader("Content-Transfer-Encoding", "base64");

    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }

  }

  /**
   * Returns the certificates of this CryptoContent.
   * 
   * @return The certificates (may be an empty array,NOT null)
   */
  public Certificate[] getCertificates() {
    // A null SignedData yields an empty array, never null.
    return ((this.signedData == null) ? new Certificate[0]
      : this.signedData.getCertificates());
  }

  /**
   * Returns the CRLs of this CryptoContent.
   * 
   * @return The CRLs (may be an empty array, NOT null)
   */
  public X509CRL[] getCRLs() {
    return ((this.signedData == null) ? new X509CRL[0] : this.signedData
      .getCRLs());
  }

  /**
   * Returns the smime type of this CryptoContent .
   * 
   * @return The smime-type.
   */
  public String getSMimeType() {
    return "signed-receipt";
  }

  /**
   * Returns the SignerInfo objects contained in this CryptoContent.
   * 
   * @return The SignerInfo objects.
   */
  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }

  /**
   * Adds a signer to this CryptoContent using the given parameters.
   * 
   * @param senderKey
   *          The sender's private key.
   * @param senderCertificate
   *          The sender's certificate.
   * @param digestAlg
   *          The digest algorithm ID.
   * @param signatureAlg
   *          The signature algorithm ID.
   * @param receivingCertificate
   *          The receiving certificate used for building the standard
   *          attributes (optional).
   * @param supportMultipleReceipts
   *          Flag whether multiple receipts must be supported.
   * @throws NoSuchAlgorithmException
   * @throws ESSException
   */
  public void setSigner(PrivateKey senderKey, X509Certificate senderCertificate,
    AlgorithmID digestAlg, AlgorithmID signatureAlg,
    X509Certificate receivingCertificate, boolean supportMultipleReceipts)
    throws NoSuchAlgorithmException, ESSException {

    this.setSigner(senderKey, senderCertificate, digestAlg, signatureAlg,
      buildAttributes(receivingCertificate, supportMultipleReceipts));
  }

  /**
   * Adds a signer to the CryptoContent object.
   * 
   * @param signerInfo
   *          A special SignerInfo to be used for signing. The signer
   *          certificate and private key to be used must already be initialized
   *          in that SignerInfo.
   * 
   * @throws NoSuchAlgorithmException
   * @throws ESSException
   */
  public void setSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException,
    ESSException {
    if (signerInfo == null) {
      throw new NullPointerException("Cannot set null signer!");
    }

    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    if ((signedAttributes == null) || (signedAttributes.length == 0)) {
      // Without signed attributes the default set is built, which requires msgSigDigest and so
      // fails for receipts built from a Receipt or DataSource.
      signedAttributes = buildAttributes(null, false);
    } else {
      // complete signing attributes:
      signedAttributes = completeAttributes(signedAttributes);
    }

    // The attributes are replaced on the caller's SignerInfo itself before it is added.
    signerInfo.setSignedAttributes(signedAttributes);

    this.signedData.addSignerInfo(signerInfo);
    this.dataSource = null; // reset data source...
  }

  /**
   * Adds a signer to this CryptoContent using the given parameters.
   * 
   * @param senderKey
   *          The senders private key.
   * @param senderCertificate
   *          The senders certificate.
   * @param digestAlg
   *          The digest algorithm ID.
   * @param signatureAlg
   *          The signature algorithm ID.
   * @param signingAttributes
   *          The signed attributes to be added.
   * 
   * @throws NoSuchAlgorithmException
   * @throws ESSException
   */
  public void setSigner(PrivateKey senderKey, X509Certificate senderCertificate,
    AlgorithmID digestAlg, AlgorithmID signatureAlg,
    Attribute[] signingAttributes) throws NoSuchAlgorithmException,
    ESSException {
    if (senderKey == null) {
      throw new NullPointerException("Cannot sign receipt with null private key!");
    }

    Attribute[] signedAttributes = null;
    if ((signingAttributes == null) || (signingAttributes.length == 0)) {
      signedAttributes = buildAttributes(null, false);
    } else {
      // complete signing attributes:
      signedAttributes = completeAttributes(signingAttributes);
    }

    // A null digest algorithm defaults to SHA-256 and a null signature algorithm to rsaEncryption;
    // the shared constants are cloned so the SignerInfo never holds the static instances.
    SignerInfo signerInfo =
      new SignerInfo(new IssuerAndSerialNumber(senderCertificate),
        (digestAlg == null) ? ((AlgorithmID) AlgorithmID.sha256.clone())
          : digestAlg, (signatureAlg == null)
          ? ((AlgorithmID) AlgorithmID.rsaEncryption.clone())
          : signatureAlg, senderKey);

    signerInfo.setSignedAttributes(signedAttributes);

    this.signedData.addSignerInfo(signerInfo);
    this.dataSource = null; // reset source...
  }

  /**
   * Writes the encoded content to an output stream. Must be called after
   * setting the content and the signer.
   * 
   * @param os
   *          The stream to write to.
   * @throws IOException
   *           If the data cannot be written on the stream.
   * @throws MessagingException
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    // A data source is only kept for an unmodified parsed receipt; its bytes are copied unchanged,
    // and nothing is written when its stream is null.
    if (dataSource != null) {
      InputStream universalIs = dataSource.getInputStream();
      if (universalIs != null) {
        try {
          Utils.copyStream(universalIs, os, null);
        } finally {
          if (universalIs != null) {
            try {
              universalIs.close();
            } catch (IOException ioEx) {
            }
          }
        }
      }
    } else {
      try {
        if (this.signedData == null) {
          throw new NullPointerException("Cannot write null SignedData!");
        }
        ContentInfo contentInfo = new ContentInfo(this.signedData);
        contentInfo.writeTo(os);
      } catch (Exception ex) {
        // All failures, including a null SignedData, reach the caller as IOException.
        throw new IOException("Error writing SignedData: " + ex.toString());
      }
    }
  }

  /**
   * Builds the default signing attributes for an outgoing signed receipt.
   * 
   * @param receivingCertificate
   *          The receiving certificate passed to the standard attributes
   *          (may be null).
   * 
   * @param supportMultipleReceipts
   *          Flag passed to the standard attributes.
   * 
   * @throws ESSException
   */
  private Attribute[] buildAttributes(X509Certificate receivingCertificate,
    boolean supportMultipleReceipts) throws ESSException {

    // The MsgSigDigest is mandatory in a signed receipt's attributes; it only exists after the
    // SignerInfo constructor.
    if (this.msgSigDigest == null) {
      throw new ESSException("Cannot create attributes for " +
        "signed receipt. MsgSigDigest attribute required!");
    }

    try {

      // Standard attributes are built with the receipt content type; a null receiving certificate
      // passes no IssuerAndSerialNumber.
      Attributes standardAttributes =
        SMimeUtil.makeStandardAttributes ((receivingCertificate==null) ? null :
          new IssuerAndSerialNumber(receivingCertificate),
          supportMultipleReceipts, ObjectID.receipt);

      // MsgSigDigest
      standardAttributes.addAttribute(new Attribute(msgSigDigest));

      return standardAttributes.toArray();

    } catch (Exception ex) {
      throw new ESSException("Error adding attributes: " + ex.getMessage());
    }
  }

  /**
   * Checks whether the MsgSigDigest attribute is present in the signed
   * attributes. If not it is added.
   * 
   * @param signedAttributes
   *          An array containig the already existing signed attributes.
   */
  private Attribute[] completeAttributes(Attribute[] signedAttributes)
    throws ESSException {

    Attributes currentAttributes = new Attributes();
    if (signedAttributes != null) {
      currentAttributes.addAttributes(signedAttributes);
    }

    // check if MsgSigDigest attribute exists...
    ObjectID attributeType = MsgSigDigest.oid;
    // An existing MsgSigDigest is left as it is; one is added only when absent, and msgSigDigest
    // is needed only in that case.
    if (currentAttributes.getAttribute(attributeType) == null) {
      // attribute does not exist, build it...
      if (msgSigDigest == null) {
        throw new ESSException("Cannot create attributes for " +
          "signed receipt. MsgSigDigest attribute required!");
      }

      try {
        currentAttributes.addAttribute(new Attribute(msgSigDigest), true);
      } catch (CodingException ex) {
        throw new ESSException("Cannot encode MsgSigDigest attribute: " +
          ex.getMessage());
      }
    }

    return currentAttributes.toArray();
  }
}
