package iaik.ades.pades;

import iaik.ades.cades.CAdESCertificateValidationData;
import iaik.ades.cades.CAdESTStamp;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A document time-stamp of a PDF document; the original object is the DocumentTimestamp.
 */
public class PAdESTStamp extends CAdESTStamp {

  /**
   * All arguments go to CAdESTStamp unchanged; only the subclass type marks a document time-stamp.
   */
  public PAdESTStamp(X509Certificate cert, CAdESCertificateValidationData certvaldata, Date signdate, boolean valid,
      String algo, Object original) {
    super(cert, certvaldata, signdate, valid, algo, original);
  }
}
