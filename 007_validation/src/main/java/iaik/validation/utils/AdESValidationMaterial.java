package iaik.validation.utils;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The validation material (certificates, CRLs, OCSP responses) a signature carries, e.g. in its
 * SignedData or in a PDF's document security store, registered while a level is validated. It is
 * the shared path tried first (with nothing fetched), and all that is available for validation;
 * CAdES and PAdES carry the material for attribute certificates in the same places.
 */
public class AdESValidationMaterial {

  /**
   * The sets drop material registered twice and keep the order of first registration.
   */
  private final Set<X509Certificate> certificates_ = new LinkedHashSet<X509Certificate>();
  private final Set<X509CRL> crls_ = new LinkedHashSet<X509CRL>();
  private final Set<OCSPResponse> ocsps_ = new LinkedHashSet<OCSPResponse>();

  public void registerCertificates(Collection<? extends X509Certificate> certificates) {
    certificates_.addAll(certificates);
  }

  public void registerCRLs(Collection<? extends X509CRL> crls) {
    crls_.addAll(crls);
  }

  public void registerOCSPResponses(Collection<? extends OCSPResponse> ocsps) {
    ocsps_.addAll(ocsps);
  }

  /**
   * Each call returns a new array; changing it leaves the registered material unchanged.
   */
  public X509Certificate[] getAvailableCertificates() {
    return certificates_.toArray(new X509Certificate[0]);
  }

  public X509CRL[] getAvailableCRLs() {
    return crls_.toArray(new X509CRL[0]);
  }

  public OCSPResponse[] getAvailableOCSPs() {
    return ocsps_.toArray(new OCSPResponse[0]);
  }

  /**
   * The shared-path getters and the attribute certificate getters all return everything
   * registered.
   */
  public X509Certificate[] getSharedCertificates() {
    return getAvailableCertificates();
  }

  public X509CRL[] getSharedCRLs() {
    return getAvailableCRLs();
  }

  public OCSPResponse[] getSharedOCSPResponses() {
    return getAvailableOCSPs();
  }

  public X509Certificate[] getPKCertificatesForAC() {
    return getAvailableCertificates();
  }

  public X509CRL[] getAttrCRLs() {
    return getAvailableCRLs();
  }

  public OCSPResponse[] getAttrOCSPs() {
    return getAvailableOCSPs();
  }
}
