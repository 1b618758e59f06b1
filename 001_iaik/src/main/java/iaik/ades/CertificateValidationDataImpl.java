package iaik.ades;

import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * A simple and generic implementation of CertificateValidationData
 */
public class CertificateValidationDataImpl implements CertificateValidationData {

  /**
   * The set is kept as given, without a copy, so callers share it with whoever built it; it may be
   * null.
   */
  private Set<X509Certificate> certificates;

  private RevocationData revocationData;

  /**
   * Both arguments are stored as passed; neither is checked for null.
   */
  public CertificateValidationDataImpl(Set<X509Certificate> certs, RevocationData rev){
    this.certificates = certs;
    this.revocationData = rev;
  }

  /**
   * @return the certificate data
   */
  public Set<X509Certificate> getCertificateData(){
    return this.certificates;
  }

  /**
   * @return the revocation data
   */
  public RevocationData getRevocationData(){
    return this.revocationData;
  }
}
