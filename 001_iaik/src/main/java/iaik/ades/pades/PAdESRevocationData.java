/*
 * Holds CRLs and OCSP responses in maps built by AdESUtil, filled either from plain arrays or from
 * CAdES revocation data merged with the DSS global data. The getters hand out new sets of the map
 * values.
 */
package iaik.ades.pades;

import iaik.ades.RevocationData;
import iaik.ades.util.AdESUtil;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PAdESRevocationData implements RevocationData {

  private Map<String,X509CRL> crlRevocationData;
  private Map<ReqCert, OCSPResponse> ocspRevocationData;

  /**
   * Both arrays must be non-null, because Arrays.asList rejects a null array with a
   * NullPointerException.
   */
  public PAdESRevocationData(X509CRL[] crlData, OCSPResponse[] ocspData) {
    crlRevocationData = AdESUtil.buildCRLRevocationData(Arrays.asList(crlData));
    ocspRevocationData = AdESUtil.buildOCSPRevocationData(Arrays.asList(ocspData));
  }

  public PAdESRevocationData(RevocationData cadesRevocationData, PadesLTVParameters ltvParams) {
    // The sources are first merged into HashSets, so a CRL or OCSP response equal to one from the
    // DSS is counted once before the maps are built.
    Set<X509CRL> crlSet = new HashSet<X509CRL>(cadesRevocationData.getCrlData());
    Set<OCSPResponse> ocspSet = new HashSet<OCSPResponse>(cadesRevocationData.getOcspData());

    // Without LTV parameters, only the CMS revocation data is kept.
    if (ltvParams != null) {
      CertificateValidationData vd = ltvParams.getGlobalValidationData();
      crlSet.addAll(Arrays.asList(vd.getCrls()));
      ocspSet.addAll(Arrays.asList(vd.getOcspResponses()));
    }

    crlRevocationData = AdESUtil.buildCRLRevocationData(crlSet);
    ocspRevocationData = AdESUtil.buildOCSPRevocationData(ocspSet);
  }

  /**
   * {@inheritDoc}
   */
  public Set<X509CRL> getCrlData() {
    // A fresh set is returned each call, so callers can change it without touching the map.
    return new HashSet<X509CRL>(this.crlRevocationData.values());
  }

  /**
   * {@inheritDoc}
   */
  public Set<OCSPResponse> getOcspData() {
    return new HashSet<OCSPResponse>(this.ocspRevocationData.values());
  }
}
