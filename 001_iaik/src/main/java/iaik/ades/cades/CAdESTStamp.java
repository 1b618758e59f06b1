package iaik.ades.cades;

import iaik.ades.CertificateValidationData;
import iaik.ades.TimeStamp;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A generic class for holding TSTInfo instances.
 * This class provides general information about the time-stamp content.
 * <Br> &lt;CAdES&gt;&lt;Any-time-stamping-mechanism&gt;:<br>
 *    SigningTime<br>
 *    ConnectionBackToTheAnyTimeStampingMechanismSpecificDataStructureThroughTheGeneralName<br>
 * &lt;/CAdES&gt;<br>
 * 
 * @see iaik.tsp.TSTInfo
 */
public class CAdESTStamp implements TimeStamp {

  /**
   * Every field is set once by the constructor and never changed.
   */
  private X509Certificate signatureCertificate;
  /**
   * The type is narrowed to the CAdES validation data, but it is returned through the generic
   * interface.
   */
  private CAdESCertificateValidationData validationData;
  private Date signingTime;
  private boolean valid;
  private String algorithm;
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
  public CAdESTStamp(X509Certificate cert, CAdESCertificateValidationData certvaldata, Date signdate,boolean valid, String algo, Object original){
    // Arguments are stored without null checks or copies, so the certificate and data remain
    // shared with the caller.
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
    // This may be null if the creator passed null; no empty default is put in its place.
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
    // Returns the validity decided at construction; nothing is rechecked when it is called.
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
    // The source object, for example a ContentTimeStamp or SignatureTimeStamp, used by
    // verification code through instanceof checks.
    return this.timeStamp;
  }
}
