package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

/**
 * A store of certificates, asked for the certificate of a signer that a signed message does not
 * carry.
 */
public interface CertificateDatabase {

  /**
   * Returns the certificate identified by the given identifier, or null if there is none.
   *
   * @exception CertificateDatabaseException if the database cannot be searched
   */
  public X509Certificate getCertificate(CertificateIdentifier certID)
      throws CertificateDatabaseException;
}
