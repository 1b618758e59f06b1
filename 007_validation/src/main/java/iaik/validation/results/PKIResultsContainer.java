/*
 * Keeps the PKI results of one level validation, keyed by certificate. The signer's result and
 * each time stamp result are also stored in the general map, so certificate lookups and toString
 * see them along with every other result.
 */
package iaik.validation.results;

import iaik.x509.X509Certificate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The PKI results of one level validation: of the signer's certificate, of time stamp
 * certificates and of any other certificate validated, looked up by certificate.
 */
public class PKIResultsContainer {

  private LevelPKIResultWrapper signersCertificateResult_;
  /**
   * LinkedHashMap keeps insertion order, so toString lists results in the order they were first
   * put. A second put for the same certificate replaces the value but keeps its place. Lookups
   * rely on X509Certificate equality and hash codes.
   */
  private final Map<X509Certificate, LevelPKIResultWrapper> results_ = new LinkedHashMap<X509Certificate, LevelPKIResultWrapper>();
  private final Map<X509Certificate, LevelPKIResultWrapper> timeStampResults_ = new LinkedHashMap<X509Certificate, LevelPKIResultWrapper>();

  public boolean isCertificateValidated(X509Certificate certificate) {
    return results_.containsKey(certificate);
  }

  public LevelPKIResultWrapper getPKIResult(X509Certificate certificate) {
    return results_.get(certificate);
  }

  public void putPKIResult(X509Certificate certificate, LevelPKIResultWrapper result) {
    results_.put(certificate, result);
  }

  public LevelPKIResultWrapper getSignersCertificatePKIResult() {
    return signersCertificateResult_;
  }

  public void setSignersCertificatePKIResult(LevelPKIResultWrapper result) {
    signersCertificateResult_ = result;
    // result must not be null, since its certificate becomes the key.
    putPKIResult(result.getCertificate(), result);
  }

  public LevelPKIResultWrapper getTSTValidationResult(X509Certificate tsaCertificate) {
    return timeStampResults_.get(tsaCertificate);
  }

  public void putTimeStampCertResult(X509Certificate tsaCertificate, LevelPKIResultWrapper result) {
    timeStampResults_.put(tsaCertificate, result);
    putPKIResult(tsaCertificate, result);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (LevelPKIResultWrapper result : results_.values()) {
      // The signer label uses a reference comparison. containsValue uses LevelPKIResultWrapper
      // equality, which is inherited from Object, so it also compares references.
      sb.append(result == signersCertificateResult_ ? "signer " : timeStampResults_.containsValue(result) ? "TSA " : "")
          .append(result).append(iaik.validation.utils.AdESConstants.LINE_SEPARATOR);
    }
    return sb.toString();
  }
}
