package iaik.server.cmspdfverify;

import java.util.List;

/**
 * The default implementation of <code>CertificateValidationResult</code>.
 */
public class DefaultCertificateValidationResult implements CertificateValidationResult {

  protected List certificateChain_;

  protected Integer validationResult_;

  protected boolean qualifiedCertificate_;

  protected boolean publicAuthorityCertificate_;

  protected String publicAuthorityID_;

  /**
   * @param certificateChain the certificate chain, the signer certificate first.
   * @param validationResult one of the codes of <code>CertificateValidationResult</code>.
   * @param qualifiedCertificate whether the signer certificate is qualified.
   * @param publicAuthorityCertificate whether it is a public authority certificate.
   * @param publicAuthorityID the public authority identifier, or null.
   */
  public DefaultCertificateValidationResult(List certificateChain, Integer validationResult,
      boolean qualifiedCertificate, boolean publicAuthorityCertificate, String publicAuthorityID) {
    // Stores the caller's list itself, not a copy.
    certificateChain_ = certificateChain;
    // Not checked against the codes of CertificateValidationResult.
    validationResult_ = validationResult;
    qualifiedCertificate_ = qualifiedCertificate;
    publicAuthorityCertificate_ = publicAuthorityCertificate;
    // null when the certificate has no public authority identifier.
    publicAuthorityID_ = publicAuthorityID;
  }

  public List getCertificateChain() {
    // Returns the stored list, so changes made to it show in this result.
    return certificateChain_;
  }

  public Integer getValidationResult() {
    return validationResult_;
  }

  public boolean isQualifiedCertificate() {
    return qualifiedCertificate_;
  }

  public boolean isPublicAuthorityCertificate() {
    return publicAuthorityCertificate_;
  }

  public String getPublicAuthorityID() {
    return publicAuthorityID_;
  }
}
