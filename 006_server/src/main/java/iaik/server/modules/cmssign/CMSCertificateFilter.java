package iaik.server.modules.cmssign;

import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.modules.keys.CertificateFilter;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Accepts the keys whose certificate is valid at the signing time.
 */
public class CMSCertificateFilter implements CertificateFilter {

  protected Date signingTime_;

  protected Log log_;

  protected TransactionId transactionId_;

  /**
   * @param signingTime the time the signature is made at.
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction.
   */
  public CMSCertificateFilter(Date signingTime, Log log, TransactionId transactionId) {
    signingTime_ = signingTime;
    log_ = log;
    transactionId_ = transactionId;
  }

  public boolean accept(List certificateChain) {
    // With no certificate to check, the key is rejected.
    if (certificateChain == null || certificateChain.isEmpty()) {
      return false;
    }
    // Only the first entry is checked; a non-X509Certificate entry throws ClassCastException.
    X509Certificate cert = (X509Certificate) certificateChain.get(0);
    try {
      // Throws CertificateExpiredException or CertificateNotYetValidException, both of which are
      // CertificateExceptions.
      cert.checkValidity(signingTime_);
      return true;
    } catch (CertificateException ex) {
      // With no log the rejection goes unrecorded.
      if (log_ != null) {
        log_.debug(transactionId_, "Certificate not valid at signing time: "
            + cert.getSubjectX500Principal(), null);
      }
      return false;
    }
  }
}
