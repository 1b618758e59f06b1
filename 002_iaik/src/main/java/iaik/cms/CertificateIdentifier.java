package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A KeyIdentifier that identifies a certificate (IssuerAndSerialNumber, SubjectKeyID,
 * RecipientKeyIdentifier).
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Tells whether the given certificate is identified by this identifier.
   *
   * @param cert the certificate to check
   * @return true if this identifier identifies the certificate
   */
  public boolean identifiesCert(X509Certificate cert);
}
