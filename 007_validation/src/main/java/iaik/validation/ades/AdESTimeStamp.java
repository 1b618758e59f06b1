package iaik.validation.ades;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A time stamp of a signature (signature, archive or document time stamp) as the levels use it.
 */
public interface AdESTimeStamp {

  /**
   * @return the time the time stamp was generated
   */
  Date getGenTime();

  /**
   * @return the certificate of the time stamp authority
   */
  X509Certificate getSigningCertificate();

  /**
   * @return the time stamp itself (the attribute value or the PDF document time stamp)
   */
  Object getTimeStamp();
}
