/*
 * Keeps three sets of validation data: X.509 certificates, CRLs and OCSP responses. The
 * constructor and each add method merge arrays into these sets and skip any array that is null or
 * empty. Each getter copies its set out as a new array.
 */
package iaik.pdf.parameters;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The CertificateValidationData contains certificate data relevant for LTV signatures.
 *
 */
public class CertificateValidationData {
  private HashSet<X509Certificate> certificates_ = new HashSet<X509Certificate>();
  private HashSet<X509CRL> crls_ = new HashSet<X509CRL>();
  private HashSet<OCSPResponse> ocspResponses_ = new HashSet<OCSPResponse>();

  /**
   * Any argument may be null, so passing null for all three yields an object whose getters return
   * empty arrays.
   */
  public CertificateValidationData(X509Certificate[] certs, X509CRL[] crls, OCSPResponse[] ocspResponses) {

    addCertificates(certs);
    addCrls(crls);
    addOcspResponses(ocspResponses);
  }

  public X509Certificate[] getCertificates() {
    // The array follows the HashSet iteration order, which need not match the order in which the
    // items were added.
    return certificates_.toArray(new X509Certificate[0]);
  }

  public void addCertificates(X509Certificate[] certificates) {
    if (certificates == null || certificates.length == 0) {
      return;
    }

    // Duplicates collapse by the element type's equals and hashCode, so adding the same
    // certificate twice keeps one copy.
    certificates_.addAll(Arrays.asList(certificates));
  }

  public X509CRL[] getCrls() {
    return crls_.toArray(new X509CRL[0]);
  }

  public void addCrls(X509CRL[] crls) {
    if (crls == null || crls.length == 0) {
      return;
    }

    crls_.addAll(Arrays.asList(crls));
  }

  public OCSPResponse[] getOcspResponses() {
    return ocspResponses_.toArray(new OCSPResponse[0]);
  }

  public void addOcspResponses(OCSPResponse[] ocspResponses) {
    if (ocspResponses == null || ocspResponses.length == 0) {
      return;
    }

    ocspResponses_.addAll(Arrays.asList(ocspResponses));
  }
}
