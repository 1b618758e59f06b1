package iaik.ades;

import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * The certificates and revocation information carried with a signature or time-stamp.
 */
public interface CertificateValidationData {

  /**
   * @return the certificate data
   */
  public Set<X509Certificate> getCertificateData();

  /**
   * @return the revocation data
   */
  public RevocationData getRevocationData();
}
