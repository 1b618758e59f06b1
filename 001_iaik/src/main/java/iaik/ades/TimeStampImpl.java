package iaik.ades;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A generic class for holding TSTInfo instances.
 * This class provides general information about the time-stamp content.
 * <Br> &lt;XAdES/CAdES&gt;&lt;Any-time-stamping-mechanism&gt;:<br>
 *    SigningTime<br>
 *    ConnectionBackToTheAnyTimeStampingMechanismSpecificDataStructureThroughTheGeneralName<br>
 * &lt;/XAdES/CAdES&gt;<br>
 *
 * @see iaik.tsp.TSTInfo
 */
public class TimeStampImpl implements TimeStamp {

  /**
   * Every field is set once in the constructor and has no setter afterwards.
   */
  private X509Certificate signatureCertificate;
  private CertificateValidationData validationData;
  private Date signingTime;
  private boolean valid;
  private String algorithm;
  /**
   * Holds the source time-stamp object; verification code checks its runtime type before use.
   */
  private Object timeStamp;

  /**
   * A constructor with default values
   * @param cert
   * @param certvaldata
   * @param signdate
   * @param valid
   * @param algo
   * @param original
   */
  public TimeStampImpl(X509Certificate cert, CertificateValidationData certvaldata, Date signdate,boolean valid, String algo, Object original){
    // The validity flag comes from the caller and is not recomputed here, so isTimeStampValid only
    // reports what the creator decided.
    this.signatureCertificate = cert;
    this.validationData = certvaldata;
    this.signingTime = signdate;
    this.valid = valid;
    this.algorithm = algo;
    this.timeStamp = original;
  }

  /**
   * @return the signer certificate data found in signature
   */
  public X509Certificate getSignatureCertificate(){
    return this.signatureCertificate;
  }

  /**
   * @return the verification data for signer certificate
   */
  public CertificateValidationData getSignatureCertificateValidationData(){
    return this.validationData;
  }

  /**
   * Returns the signing time specified by signer.
   * @return the signing time
   */
  public Date getSigningTime(){
    return this.signingTime;
  }

  /**
   * Returns whether the time-stamp was found valid.
   * @return <code>true</code> if the time-stamp is valid
   */
  public boolean isTimeStampValid(){
    // Reports the flag given at construction; it is not a fresh check of the time-stamp.
    return this.valid;
  }


  /**
   * Returns the signature algorithm used by the signer
   * @return the algorithm used for signing the TSTInfo
   */
  public String getSignatureAlgorithm(){
    return this.algorithm;
  }

  /**
   * Returns the original time-stamp object.
   * @return the time-stamp
   */
  public Object getTimeStamp(){
    // Callers have to test the runtime type of this object before casting it.
    return this.timeStamp;
  }
}
