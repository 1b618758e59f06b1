/*
 * Merges the certificates and revocation data of a CMS signature with the global validation data
 * of the PDF's DSS, if one is given, into a single view. Certificates land in one set, so a
 * certificate present in both sources is kept once, and revocation data is merged the same way by
 * PAdESRevocationData.
 */
package iaik.ades.pades;

import iaik.ades.CertificateValidationData;
import iaik.ades.RevocationData;
import iaik.ades.cades.CAdESCertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PAdESCertificateValidationData implements CertificateValidationData {
  
  private Set<X509Certificate> certificateData;
  private PAdESRevocationData revocationData;
  
  public PAdESCertificateValidationData(CAdESCertificateValidationData cadesValidationData, PadesLTVParameters pAdESValidationData) {
    // A new HashSet is built here, so adding the DSS certificates below leaves the CAdES set
    // unchanged.
    this.certificateData = new HashSet<X509Certificate>(cadesValidationData.getCertificateData());
    // A null parameter object means only the CMS data is used.
    if (pAdESValidationData != null) {
      this.certificateData.addAll(Arrays.asList(pAdESValidationData.getGlobalValidationData().getCertificates()));
    }
    this.revocationData = new PAdESRevocationData(cadesValidationData.getRevocationData(), pAdESValidationData);
  }

  /**
   * {@inheritDoc}
   */
  public Set<X509Certificate> getCertificateData() {
    return certificateData;
  }

  /**
   * {@inheritDoc}
   */
  public RevocationData getRevocationData() {
    return revocationData;
  }
}
