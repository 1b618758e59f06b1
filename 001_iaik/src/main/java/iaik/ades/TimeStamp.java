package iaik.ades;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A time-stamp of an AdES signature, with the data needed to validate it.
 */
public interface TimeStamp {

  /**
   * @return the certificate of the time-stamp's signer
   */
  public X509Certificate getSignatureCertificate();

  /**
   * @return the verification data for the signer certificate
   */
  public CertificateValidationData getSignatureCertificateValidationData();

  /**
   * @return the time of the time-stamp
   */
  public Date getSigningTime();

  /**
   * @return <code>true</code> if the time-stamp was found valid when it was read
   */
  public boolean isTimeStampValid();

  /**
   * @return the algorithm of the time-stamp's signature
   */
  public String getSignatureAlgorithm();

  /**
   * @return the original time-stamp object of the signature format
   */
  public Object getTimeStamp();
}
