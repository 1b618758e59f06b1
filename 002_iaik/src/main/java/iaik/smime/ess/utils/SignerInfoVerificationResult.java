package iaik.smime.ess.utils;

import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;

/** 
 * Objects of this class are used to represent the result of a
 * signature verification process.
 * The result only contains the overall result of the verification. Any 
 * other information on the verification should be evaluated by examining
 * the verified <code>SignerInfo</code> object.
 *
 */
public class SignerInfoVerificationResult {   

  /**
   * Signal of that the signature of the <code>SignerInfo</code> has 
   * not been verified at all.
   */
  public static final int SIGNATURE_NOT_VERIFIED = 0;    
  /**
   * Signals that the signature of the <code>SignerInfo</code> object
   * has successfully been verified. 
   */
  public static final int SIGNATURE_VALID = 1;
  /**
   * Signals that the signature of the <code>SignerInfo</code> object
   * could not be verified properly. See the <code>CMSSignatureException</code>
   * returned by this object for further details.
   */
  public static final int SIGNATURE_INVALID = 2;

  // signature verification result
  private int verificationStatus;
  // The ID template of the signer.
  private CertificateIdentifier signerID;
  // exception caught in case of CMSSignatureException.
  private CMSSignatureException signatureException;

  /**
   * Creates a new <code>SignerInfoVerificationResult</code> with the
   * status <code>SIGNATURE_NOT_VERIFIED</code>.
   * @param signerCertIdentifier The identifier of the signer.
   */
  public SignerInfoVerificationResult(CertificateIdentifier signerCertIdentifier) {
    // A result made this way always starts as SIGNATURE_NOT_VERIFIED and has no exception.
    verificationStatus = SIGNATURE_NOT_VERIFIED;
    signerID = signerCertIdentifier;
  }

  /**
   * Creates a new <code>SignerInfoVerificationResult</code> with the
   * given verification status.
   * @param status The verification status of the signature. 
   * @param signerCertIdentifier The identifier of the signer.
   */
  public SignerInfoVerificationResult(int status, CertificateIdentifier signerCertIdentifier) {
    // The status goes through setVerificationStatus, so a value outside 0..2 throws
    // IllegalArgumentException here.
    signerID = signerCertIdentifier;
    setVerificationStatus(status);
  }


  /**
   * Returns the verification status of the associated <code>SignerInfo</code>
   * signature.
   * @return An int containing the verification status. This field is one
   * of the predefined static members of this class.
   * @see #SIGNATURE_VALID
   * @see #SIGNATURE_INVALID
   * @see #SIGNATURE_NOT_VERIFIED
   */
  public int getVerificationStatus() {
   
    return verificationStatus;
  }

  void setVerificationStatus(int status) {
  
    // The range 0..2 covers exactly the three status constants. Because this method is
    // package-private, only classes in this package can change the status after construction.
    if ((status >=  0) && (status <= 2))
      verificationStatus = status;
    else
      throw new IllegalArgumentException("Cannot create SignerInfoVerificationResult " +
        "for unknown verification status " + status);
    
  }
  
  /**
   * Gets the <code>CertificateIdentifier</code> pertaining to the SignerInfo.
   * @return A <code>CertificateIdentifier</code> object specifying the
   * certificate pertaining to the SignerInfo.
   */
  public CertificateIdentifier getSignerID() {
    return signerID;
  }

  void setSignatureException(CMSSignatureException exception) {
    // This is not tied to the status. Callers set the exception and SIGNATURE_INVALID separately.
    signatureException = exception;
  }

  /**
   * Returns the signature's verification exception, if one has been set.
   * @return The <code>CMSSignatureException</code> resulting from a failed 
   * verification process, or <code>null</code>.
   */
  public CMSSignatureException getSignatureException() {
    return signatureException;
  }

}
