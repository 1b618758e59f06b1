/*
 * Collects the certificates and revocation information carried in a CMS signed-data structure so
 * validation can read them through the common interface; the no-argument constructor yields the
 * same shape with both parts empty.
 */
package iaik.ades.cades;

import iaik.ades.CertificateValidationData;
import iaik.ades.RevocationData;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * CAdES certificate validation data impl
 */
public class CAdESCertificateValidationData implements CertificateValidationData {

  private Set<X509Certificate> certificates;
  private CAdESRevocationData revocationData;

  public CAdESCertificateValidationData(SignedDataStream signedData){
    // A hash set drops any certificates that compare equal.
    certificates = new HashSet<X509Certificate>(Arrays.asList(signedData.getX509Certificates()));
    try {
      this.revocationData = new CAdESRevocationData(signedData.getRevocationInfoChoices());
    } catch (CMSParsingException e){
      // Unparsable revocation info becomes empty revocation data, so revocation data is never
      // null, but callers cannot tell absent data from unreadable data.
      this.revocationData = new CAdESRevocationData();
    }
  }

  /**
   * Creates empty validation data without certificates or revocation information.
   */
  public CAdESCertificateValidationData(){
    this.certificates = new HashSet<X509Certificate>();
    this.revocationData = new CAdESRevocationData();
  }

  /**
   * @return the certificate data
   */
  public Set<X509Certificate> getCertificateData() {
    return this.certificates;
  }

  /**
   * @return the revocation data
   */
  public RevocationData getRevocationData(){
    return this.revocationData;
  }
}
