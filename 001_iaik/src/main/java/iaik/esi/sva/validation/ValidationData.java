package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.CertificateValidationData;
import iaik.ades.RevocationData;
import iaik.esi.sva.util.AdESUtil;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to encapsulate all data related to the validation of one adES signature.
 */
public class ValidationData {

  /**
   * Signature formats known to the validation.
   */
  public enum SignatureFormat {
    XAdES, PAdES, CAdES;

  }

  /**
   * Signature to validate.
   */
  private AdESSignature adESSignature;

  /**
   * the signers certificate.
   */
  private X509Certificate signerCert;

  /**
   * the certificate chain.
   */
  private List<X509Certificate> chain;

  /**
   * the revocation information.
   */
  private List<RevocationInfo> revocationInfos;

  /**
   * the result of the path validation.
   */
  private ValidationResult validationResult;

  private POEContainer poeContainer;

  /**
   * Holds the state saved by backup(), and is null when no backup is pending. There is only one
   * slot, so nested backups overwrite each other.
   */
  private ValidationData backupData = null;

  private PKIProfile pkiProfile;

  private Date bestSigningTime;

  /**
   * Constructor
   * 
   * @param certificate the signers certificate
   */
  public ValidationData(X509Certificate certificate) {
    signerCert = certificate;
  }

  /**
   * Constructor
   * 
   * @param sig AdESSignature that is validated
   */
  public ValidationData(AdESSignature sig) {
    adESSignature = sig;

    // Supplied material is taken from the signature at construction. The certificate constructor
    // leaves these fields null.
    suppliedCertificates = AdESUtil
        .extractSuppliedCertificates(adESSignature);
    suppliedCRLs = AdESUtil.extractSuppliedCRLs(adESSignature);
    suppliedOCSPResponses = AdESUtil
        .extractSuppliedOCSPResponses(adESSignature);
  }

  /**
   * Set AdESSignature
   * 
   * @param sig
   */
  public void setAdESSignature(AdESSignature sig) {
    adESSignature = sig;
  }

  /**
   * Get current adESSignature.
   * 
   * @return the current adESSignature
   */
  public AdESSignature getAdESSignature() {
    return adESSignature;
  }

  /**
   * Get the signers certificate that shall be validated.
   * 
   * @return the signers certificate.
   */
  public X509Certificate getSignerCert() {
    return signerCert;
  }

  /**
   * Set the signer certificate.
   * 
   * @param signerCert - the signer certificate
   */
  public void setSignerCert(X509Certificate signerCert) {
    this.signerCert = signerCert;
  }

  public List<X509Certificate> getChain() {
    return chain;
  }

  public void setChain(List<X509Certificate> chain) {
    this.chain = chain;
  }

  public POEContainer getPoeContainer() {
    return poeContainer;
  }

  public void setPoeContainer(POEContainer poeContainer) {
    this.poeContainer = poeContainer;
  }

  public List<RevocationInfo> getRevocationInfos() {
    return revocationInfos;
  }

  public void setRevocationInfos(List<RevocationInfo> revocationInfos) {
    this.revocationInfos = revocationInfos;
  }

  /**
   * Get the validation result.
   * 
   * @return the result of the validation.
   */
  public ValidationResult getValidationResult() {
    return validationResult;
  }

  /**
   * Set the validation result.
   * 
   * @param result the result of the validation
   */
  public void setValidationResult(ValidationResult result) {
    this.validationResult = result;
  }

  /**
   * certificates supplied by the signer.
   */
  private X509Certificate[] suppliedCertificates = null;

  /**
   * revocation information supplied by the signer in the form of CRLs
   */
  private X509CRL[] suppliedCRLs = null;

  /**
   * revocation information supplied by the signer in the form of
   * ocspResponses
   */
  private OCSPResponse[] suppliedOCSPResponses = null;

  public X509Certificate[] getSuppliedCertificates() {
    return suppliedCertificates;
  }

  public X509CRL[] getSuppliedCRLs() {
    return suppliedCRLs;
  }

  public OCSPResponse[] getSuppliedOCSPResponses() {
    return suppliedOCSPResponses;
  }

  /**
   * @param suppliedCertificates The suppliedCertificates to set.
   */
  public void setSuppliedCertificates(X509Certificate[] suppliedCertificates) {
    this.suppliedCertificates = suppliedCertificates;
  }

  /**
   * @param suppliedCRLs The suppliedCRLs to set.
   */
  public void setSuppliedCRLs(X509CRL[] suppliedCRLs) {
    this.suppliedCRLs = suppliedCRLs;
  }

  /**
   * @param suppliedOCSPResponses The suppliedOCSPResponses to set.
   */
  public void setSuppliedOCSPResponses(OCSPResponse[] suppliedOCSPResponses) {
    this.suppliedOCSPResponses = suppliedOCSPResponses;
  }

  /**
   * Sets the supplied certificates, CRLs and OCSP responses from the given
   * certificate validation data.
   * 
   * @param signatureCertificateValidationData
   */
  public void setVertificateValidationData(
      CertificateValidationData signatureCertificateValidationData) {
    // Replaces all three supplied arrays with the time stamp's data. The argument and its
    // revocation data must be non-null.
    suppliedCertificates = signatureCertificateValidationData.getCertificateData().toArray(
        new X509Certificate[0]);
    RevocationData revocationData = signatureCertificateValidationData.getRevocationData();
    suppliedCRLs = revocationData.getCrlData().toArray(
        new X509CRL[0]);
    suppliedOCSPResponses = revocationData.getOcspData().toArray(
        new OCSPResponse[0]);
  }

  /**
   * Sets the PKIProfile to use for certificate path validation
   * 
   * @param pkiProfile
   */
  public void setPKIProfile(PKIProfile pkiProfile) {
    this.pkiProfile = pkiProfile;
  }

  /**
   * Returns the PKIProfile to be used for certificate path validation
   * 
   * @return PKIProfile
   */
  public PKIProfile getPKIProfile() {
    return pkiProfile;

  }

  /**
   * Created lazily by setPKIResult and null until the first result is set. getPKIResult may
   * therefore return null.
   */
  private Map<X509Certificate, PKIResult> pkiResults;

  /**
   * Returns the PKIResult for the given certificate from the PKIResult map.
   * 
   * @param cert the certificate for which the pkiResult was stored.
   * @return the stored PKIResult or null
   */
  public PKIResult getSinglePkiResult(X509Certificate cert) {
    if (pkiResults != null) {
      return pkiResults.get(cert);
    }
    return null;
  }

  /**
   * Returns the full PKIResult map.
   * 
   * @return Map<X509Certificate, PKIResult> pkiResults
   */
  public Map<X509Certificate, PKIResult> getPKIResult() {
    return pkiResults;
  }

  /**
   * Add PKIResult to repository.
   * 
   * @param cert
   * @param result
   */
  public void setPKIResult(X509Certificate cert, PKIResult result) {
    if (pkiResults == null) {
      pkiResults = new HashMap<X509Certificate, PKIResult>();
    }
    pkiResults.put(cert, result);
  }

  /**
   * @return the currently selected best signature time, if available!
   */
  public Date getBestSigningTime() {
    return bestSigningTime;
  }

  /**
   * @param bestSigningTime the currently selected best signature time, if
   *          available!
   */
  public void setBestSigningTime(Date bestSigningTime) {
    this.bestSigningTime = bestSigningTime;
  }

  /**
   * This method backups and clears critical data for a short period of time.
   * Should only be used for subreports!
   */
  public void backup() {
    // Captures the current state in a new object. Its constructor re-extracts the supplied data,
    // which the setters below then overwrite with the current values.
    backupData = new ValidationData(adESSignature);
    backupData.setSignerCert(signerCert);

    backupData.setRevocationInfos(revocationInfos);
    backupData.setValidationResult(validationResult);
    backupData.setChain(chain);
    backupData.setSuppliedCertificates(suppliedCertificates);
    backupData.setSuppliedCRLs(suppliedCRLs);
    backupData.setSuppliedOCSPResponses(suppliedOCSPResponses);
    backupData.setPKIProfile(pkiProfile);

    // Cleared so that a sub-validation, such as one for a time stamp, starts without the
    // signature's certificate data. The signature, PKI profile, POE container and best signing
    // time are kept.
    signerCert = null;
    revocationInfos = null;
    validationResult = null;
    chain = null;
    suppliedCertificates = null;
    suppliedCRLs = null;
    suppliedOCSPResponses = null;

  }

  /**
   * Restores data, previously backed up by using {@link ValidationData#backup()}.
   */
  public void restore() {
    // Does nothing unless backup() was called, so a second restore has no effect.
    if (backupData == null) {
      return;
    }
    setSignerCert(backupData.getSignerCert());

    setRevocationInfos(backupData.getRevocationInfos());
    setValidationResult(backupData.getValidationResult());
    setChain(backupData.getChain());
    // The PKI profile is not restored; backup() left it unchanged.
    setSuppliedCertificates(backupData.suppliedCertificates);
    setSuppliedCRLs(backupData.suppliedCRLs);
    setSuppliedOCSPResponses(backupData.suppliedOCSPResponses);
    backupData = null;
  }

}
