package iaik.ades;

import iaik.esi.sva.exception.CryptoVerification.NoSignedObjectFoundException;
import iaik.esi.sva.exception.CryptoVerification.ObjectIntegrityCheckFailedException;
import iaik.esi.sva.exception.CryptoVerification.SignatureNotVerifiedException;
import iaik.esi.sva.exception.SignersCertId.DigestVerificationFailedException;
import iaik.esi.sva.exception.SignersCertId.IssuerSerialNotMatchingException;
import iaik.esi.sva.exception.SignersCertId.NoCertDigestIncludedException;
import iaik.esi.sva.exception.SignersCertId.NoIssuerSerialFoundException;
import iaik.esi.sva.exception.SignersCertId.NoSignerCertFoundException;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;

/**
 * AdES signature (using the Adapter pattern provides a common access to real signatures
 * trough implementation specific wrapper.
 */
public interface AdESSignature {

  /**
   * @return the signing certificate found in the signature
   */
  public X509Certificate getSignerCertificate();

  /**
   * @return the additional certificates and revocation information
   */
  public CertificateValidationData getCertificateValidationData();

  /**
   * @return the signing time of the signature
   */
  public Date getSigningTime();

  /**
   * @return the signature algorithm specified by the signer.
   */
  public String getSignatureAlgorithm();

  /**
   * @return the signature type.
   */
  public AdESSignatureType getType();

  /**
   * Returns the AdES form.
   *
   * @return the form of the <code>AdESSignature</code>
   */
  public AdESForm getForm();

  /**
   * Returns the baseline profile.
   *
   * @return the <code>BaseLineProfile</code> of this signature if one found.
   *    Null if this signature does not comply with any profile.
   */
  public BaseLineProfile getBaseLineProfile();

  /**
   * @return an object representing the time-stamps included with this signature.
   */
  public TimeStamps getTimeStamps();

  /**
   * @return an object representing the content time-stamp included with this signature.
   */
  public Set<TimeStamp> getContentTimeStamp();

  /**
   * Returns the underlying signature object. The signature must be casted
   * to the  real signature type.
   *
   * @return the signature
   */
  public Object getSignature();

  /**
   * @throws NoSignerCertFoundException
   * @throws NoCertDigestIncludedException
   * @throws DigestVerificationFailedException
   * @throws IssuerSerialNotMatchingException
   * @throws NoIssuerSerialFoundException
   * @throws NoSuchAlgorithmException
   *
   */
  public void doSignatureConsistencyValidation() throws
    NoSignerCertFoundException,
    NoCertDigestIncludedException,
    DigestVerificationFailedException,
    IssuerSerialNotMatchingException,
    NoIssuerSerialFoundException,
    NoSuchAlgorithmException;

  /**
   * Verifies the signature.
   *
   * @throws NoSignedObjectFoundException
   * @throws ObjectIntegrityCheckFailedException
   * @throws SignatureNotVerifiedException
   */
  public void doCryptographicVerification() throws
      NoSignedObjectFoundException,
      ObjectIntegrityCheckFailedException,
      SignatureNotVerifiedException;

  /**
   *
   * @param timestamp
   * @return <true> if the time-stamp signature is verified
   */
  public boolean doTimeStampSignatureValidation(TimeStamp timestamp);

  /**
   * Do time-stamp hash constraint verification.
   *
   * @param timestamp
   * @return <true> if the time-stamp hash constraints are correct.
   */
  public boolean doTimeStampHashValidation(TimeStamp timestamp);

  /**
   * Do time-stamp coherence validation according to section
   * "TST Coherence Constraint" of [ETSI TS 102 853].
   *
   * @param timestamp the time-stamp
   *
   * @return true if the corresponding constraint is satisfied
   */
  public boolean doTimeStampCoherenceValidation(TimeStamp timestamp);

  /**
   * Verifies if the underling signature algorithm is sufficient in terms of cryptographic security.
   *
   * @param algorithmId the name identifying the algorithm to check against
   *
   * @return true if the algorithm is secure.
   */
  public boolean doHashingAlgorithmConstraintCheck(String algorithmId);

}
