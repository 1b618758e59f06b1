package iaik.server.cmspdfverify;

import java.util.List;

/**
 * The result of the validation of a signer certificate for a CMS or PDF signature.
 */
public interface CertificateValidationResult {

  /** The certificate is valid and chains to a trusted root. */
  public static final Integer TRUSTED = Integer.valueOf(0);

  /** No chain to a trusted root, or the chain is not valid. */
  public static final Integer UNTRUSTED_NO_TRUSTED_ROOT = Integer.valueOf(1);

  /** The certificate is revoked. */
  public static final Integer UNTRUSTED_REVOKED = Integer.valueOf(2);

  /** The revocation status of the certificate is unknown. */
  public static final Integer UNTRUSTED_REVOCATION_STATUS_UNKOWN = Integer.valueOf(3);

  /** The certificate is on hold (suspended). */
  public static final Integer UNTRUSTED_REVOCATION_STATUS_ON_HOLD = Integer.valueOf(4);

  /** The validation time is outside the validity period of the certificate. */
  public static final Integer UNTRUSTED_OUTSIDE_VALIDITY_PERIOD = Integer.valueOf(5);

  /**
   * @return the certificate chain (iaik.x509.X509Certificate objects), the signer certificate
   *         first; holds at least the signer certificate.
   */
  public List getCertificateChain();

  /**
   * @return one of the codes of this interface.
   */
  public Integer getValidationResult();

  /**
   * @return whether the signer certificate is a qualified certificate.
   */
  public boolean isQualifiedCertificate();

  /**
   * @return whether the signer certificate is a public authority certificate.
   */
  public boolean isPublicAuthorityCertificate();

  /**
   * @return the public authority identifier of the signer certificate, or null.
   */
  public String getPublicAuthorityID();
}
