package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The S/MIME SignedData message.
 * 
 */

public class SMimeSigned extends SignedDataStream {

  /**
   * debug flag.
   */
  private static boolean debugMode = false;
  static {
    // Always false: it is only ever ANDed with itself.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * This field is never read; getMode returns the superclass mode_.
   */
  private int signatureMode_ = 0;

  /**
   * Constructor only used by the constructor for reading an existing signedData.
   */
  private SMimeSigned() {

  }

  /**
   * Creates a S/MIME SignedData for the given content.
   * 
   * @param mode
   *          the signature mode. Valid signature modes are SignedData.IMPLICIT and
   *          SignedData.EXPLICIT.
   */
  public SMimeSigned(InputStream fileInput, int mode) {
    // The caller must pass one of the mode constants of SignedData; the value is forwarded without
    // checking.
    super(fileInput, mode);
  }

  /**
   * Creates a S/MIME SignedData for the given content with the given content type.
   * 
   * @param contentType
   *          the content type.
   * @param mode
   *          the signature mode. Valid signature modes are SignedData.IMPLICIT and
   *          SignedData.EXPLICIT.
   */
  public SMimeSigned(InputStream fileInput, ObjectID contentType, int mode) {
    super(fileInput, contentType, mode);
  }

  /**
   * Creates a SignedData using digestAlgorithms as digest algorithms. Do not add any
   * algorithm aliases (mechanism names) to this array. Use an array of length 0 if the digest
   * algorithm will be set later.
   * 
   * @param digestAlgorithms
   *          the digest algorithms.
   */
  public SMimeSigned(InputStream input, AlgorithmID[] digestAlgorithms) throws IOException {
    // An empty array means the digest algorithms must be set later, before encoding.
    super(input, digestAlgorithms);
  }

  /**
   * Creates a new SMimeSigned instance by decoding it from an input stream.
   * 
   * @param inputStream
   *          the input stream
   */
  public SMimeSigned(InputStream inputStream) throws IOException {
    // The private constructor leaves all state empty, so decode fills this instance completely.
    this();

    try {
      decode(inputStream);
    } catch (CMSException ex) {
      // The CMSException is kept only as text, inside an IOException.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Adds a standard SignerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber signerCert)
      throws NoSuchAlgorithmException {

    // No identifier and no standard attributes, with a null digest algorithm, so the choice of
    // default is left to SignerInfo.
    addSigner(signerKey, signerCert, null, false);
  }

  /**
   * Adds a standard SignerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param certId
   *          the certificate identifier.
   * @param addStandardAttributes
   *          indicates, wehther standard attributes are added.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber signerCert,
      CertificateIdentifier certId, boolean addStandardAttributes) throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, null, signerKey);
    addStandardAttributes(signerInfo, null, certId, addStandardAttributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key
   * @param signerCert
   *          the signer's certificate
   * @param certId
   *          the certificate used as identifier, or null
   * @param addStandardAttributes
   *          whether standard attributes are added; only respected if certId is not null
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCert, X509Certificate certId,
      boolean addStandardAttributes) throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, null, signerKey);
    addStandardAttributes(signerInfo, signerCert, certId == null ? null : new IssuerAndSerialNumber(
        certId), certId != null && addStandardAttributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException {

    addSigner(signerKey, signerCert, digestAlgorithm, signatureAlgorithm, null, false);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   * @param certId
   *          the certificate identifier.
   * @param addStandardAttributes
   *          whether to add standard attributes.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, CertificateIdentifier certId,
      boolean addStandardAttributes) throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, digestAlgorithm, signatureAlgorithm,
        signerKey);
    addStandardAttributes(signerInfo, null, certId, addStandardAttributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   * @param certId
   *          the certificate identifier.
   * @param addStandardAttributes
   *          whether to add standard attributes.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, CertificateIdentifier certId, boolean addStandardAttributes)
      throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, digestAlgorithm, signatureAlgorithm,
        signerKey);
    addStandardAttributes(signerInfo, signerCert, certId, addStandardAttributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate has to be
   * specified and the correct private key.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   * @param certId
   *          the certificate used to create the identifier attribute, or null.
   * @param addStandardAttributes
   *          whether to add standard attributes.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, X509Certificate certId, boolean addStandardAttributes)
      throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, digestAlgorithm, signatureAlgorithm,
        signerKey);
    // Unlike the overload with three certificate parameters, the flag here is passed through even
    // when certId is null.
    addStandardAttributes(signerInfo, signerCert, certId == null ? null : new IssuerAndSerialNumber(
        certId), addStandardAttributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to the S/MIME SignedData. Only the signer's certificate, the
   * signature algorithm, the digest algorithm and the signer's key has to be specified.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   * @param attributes
   *          the signed attributes for this SignerInfo.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Attribute[] attributes)
      throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, digestAlgorithm, signatureAlgorithm,
        signerKey);
    // These attributes are used as given; no standard attributes are merged in.
    signerInfo.setSignedAttributes(attributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Adds a standard signerInfo to this SignedData.
   * 
   * @param signerKey
   *          the signer's private key.
   * @param signerCert
   *          the signer's certificate.
   * @param digestAlgorithm
   *          the digestAlgorithm for the SignerInfo.
   * @param signatureAlgorithm
   *          the algorithm used to sign the signerInfo.
   * @param attributes
   *          the signed attributes for this SignerInfo.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, Attribute[] attributes) throws NoSuchAlgorithmException {

    SignerInfo signerInfo = new SignerInfo(signerCert, digestAlgorithm, signatureAlgorithm,
        signerKey);
    signerInfo.setSignedAttributes(attributes);
    addSignerInfo(signerInfo);
  }

  /**
   * Verifies the signature of the first signer.
   * 
   * @return the signer's certificate, if the signature is ok.
   * @exception CMSSignatureException
   *              if the signature is invalid.
   */
  public X509Certificate verify() throws CMSSignatureException {

    // Index 0 is the first SignerInfo; any other signers are not checked.
    return verify(0);
  }

  /**
   * Verifies the signature of the first signer.
   * 
   * @exception CMSSignatureException
   *              if the signature is invalid.
   */
  public void verify(PublicKey publicKey) throws CMSSignatureException {

    verify(publicKey, 0);
  }

  /**
   * Returns the actual used signature mode.
   * 
   * @return the actual used signature mode.
   */
  public int getMode() {

    return mode_;
  }

  /**
   * Returns the S/MIME message as ASN1Object, wrapped in a ContentInfo structure.
   * 
   * @param encodingLength
   *          the block size; if greater than 0, indefinite length encoding is used.
   * @return the ASN1Object.
   */
  public ASN1Object toASN1Object(int encodingLength) throws CMSException {

    // The given length also becomes the default used later by writeTo(OutputStream).
    blockSize_ = encodingLength;
    // For example, 0 gives definite-length DER, while 1024 gives indefinite length with 1024-byte
    // blocks.
    boolean indefinite = encodingLength > 0;

    SEQUENCE envelope = new SEQUENCE(indefinite);
    // This is the ContentInfo layout: the content type OID, then the signed data as [0] EXPLICIT.
    envelope.addComponent(getContentType());
    CON_SPEC signedData = new CON_SPEC(0, super.toASN1Object(blockSize_));
    signedData.setIndefiniteLength(indefinite);
    envelope.addComponent(signedData);

    return envelope;
  }

  /**
   * Encodes this content and writes the resulting encoded object to out.
   * 
   * @param out
   *          the output stream to write to
   */
  public void writeTo(OutputStream out) throws IOException {

    // The block size last set is reused, so a previous toASN1Object(n) call changes this output.
    writeTo(out, blockSize_);
  }

  /**
   * Encodes this content and writes the resulting encoded object to out.
   * 
   * @param out
   *          the output stream to write to
   * @param encodingLength
   *          sets mode of length encoding: if encodingLength is 0 a definite length is used to set
   *          the length of the entity, indefinite length otherwise.
   */
  public void writeTo(OutputStream out, int encodingLength) throws IOException {

    blockSize_ = encodingLength;
    try {
      // toASN1Object() without arguments is expected to pick up blockSize_, which was set just
      // above.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Debugging method.
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("mode: ");
    // Mode 1 is treated as implicit and every other value as explicit.
    if (mode_ == 1) {
      buffer.append("implicit\n");
    } else {
      buffer.append("explicit\n");
    }
    buffer.append(super.toString() + "\n\n");

    return buffer.toString();
  }

  /**
   * Add standard attributes.
   * 
   * @param signerInfo
   *          the SignerInfo.
   * @param signingCert
   *          the signer certificate.
   * @param certId
   *          the certificate identifier.
   * @param addStandardAttributes
   *          whether to add standard attributes.
   */
  private static void addStandardAttributes(SignerInfo signerInfo, X509Certificate signingCert,
      CertificateIdentifier certId, boolean addStandardAttributes) {
    try {
      // The content type is always cms_data, and the signer certificate is included only when one
      // is given.
      Attribute signedAttributes[] = SMimeUtil.createStandardAttributes(
          signingCert == null ? null : new X509Certificate[] { signingCert },
          signerInfo.getDigestAlgorithm(), certId, addStandardAttributes, ObjectID.cms_data);
      signerInfo.setSignedAttributes(signedAttributes);
    } catch (Exception ex) {
      // Thrown as an unchecked exception, so the callers' NoSuchAlgorithmException signature does
      // not cover attribute failures.
      throw new InternalErrorException("Error adding attribute: " + ex.getMessage(), ex);
    }
  }

}
