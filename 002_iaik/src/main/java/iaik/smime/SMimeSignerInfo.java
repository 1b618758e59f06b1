package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * The SignerInfo object that is used by S/MIME. It uses the standard attributes.
 * 
 */

public class SMimeSignerInfo extends SignerInfo {

  /**
   * creates a SignerInfo with standard signed attributes.
   */
  public SMimeSignerInfo() throws SMimeException {
    super();
    // The SignerInfo is created with its default values; only the standard attributes are set
    // here.
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }

  /**
   * Creates a SignerInfo with standard signed attributes.
   * 
   * @param signingCertificate
   *          the signing certificate. Only the issuer and the serial number are included in
   *          the created SignerInfo.
   * @param digestAlgorithm
   *          the digest algorithm
   * @param signerKey
   *          the signer's private key, used for signing the signer info.
   * 
   */
  public SMimeSignerInfo(X509Certificate signingCertificate, AlgorithmID digestAlgorithm,
      PrivateKey signerKey) throws SMimeException {
    super(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm, signerKey);
    // The standard attributes replace any signed attributes set before, so attributes added later
    // must be set after this constructor runs.
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }

  /**
   * Creates a SignerInfo with standard signed attributes.
   * 
   * @param signingCertificate
   *          the signing certificate. Only the issuer and the serial number are included in
   *          the created SignerInfo.
   * @param digestAlgorithm
   *          the digest algorithm
   * @param signatureAlgorithm
   *          the algorithm used to sign the signer info.
   * @param signerKey
   *          the signer's private key, used for signing the signer info.
   * 
   */
  public SMimeSignerInfo(X509Certificate signingCertificate, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, PrivateKey signerKey) throws SMimeException {
    super(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm, signatureAlgorithm,
        signerKey);
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }

  /**
   * Creates a S/MIME SignerInfo whose signed attributes identify the given identifier
   * certificate.
   * 
   * @param signingCertificate
   *          the signing certificate. Only the issuer and the serial number are included in
   *          the created SignerInfo.
   * @param digestAlgorithm
   *          the digest algorithm
   * @param signatureAlgorithm
   *          the algorithm used to sign the signer info.
   * @param signerKey
   *          the signer's private key, used for signing the signer info.
   * @param idCert
   *          the identifier certificate.
   * @param addStandardAttributes
   *          whether to add standard attributes.
   */
  public SMimeSignerInfo(X509Certificate signingCertificate, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, PrivateKey signerKey, X509Certificate idCert,
      boolean addStandardAttributes) throws SMimeException {
    super(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm, signatureAlgorithm,
        signerKey);
    // idCert must not be null, since it is wrapped without a null check.
    setSignedAttributes(SMimeUtil.createStandardAttributes(
        new IssuerAndSerialNumber(idCert), addStandardAttributes));
  }

}
