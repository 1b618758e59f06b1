/*
 * Reads the SignedDataStream from the driver along with the SignerInfo; internLoad only needs both
 * to be present. internValidate looks up the signer's certificate by the SignerInfo's identifier.
 * When the settings ask for it, internValidate also verifies the signature with that certificate's
 * public key. Both outcomes are kept in fields for the getters. The certificate, CRL and OCSP
 * getters read straight from the SignedData and do not depend on validation having run.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.SignedDataStream;
import iaik.validation.utils.ValidationDriver;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

/**
 * Validation unit for the SignedData itself: the signer's certificate must be in
 * SignedData.certificates and, if the settings ask for the crypto check, the signature value must
 * verify with it. It also gives the certificates, CRLs and OCSP responses the SignedData carries.
 */
public class CAdESSignedData extends CAdESProperty {

  public static String NAME = "signed-data";

  static {
    ValidationDriver.registerProperty(NAME, CAdESSignedData.class);
  }

  private SignedDataStream signedData;
  private ValidationSettings settings;
  private X509Certificate signersCertificate;
  /**
   * Stays false until a crypto check has run and succeeded, so it is also false when the settings
   * skip the check.
   */
  private boolean cryptographicallyValid;

  public CAdESSignedData(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
    signedData = context.getSignedData();
    settings = context.getValidationSettings();
  }

  protected boolean internLoad() {
    return (signedData != null) && (signerInfo_ != null);
  }

  protected void internValidate() {
    try {
      // A CMSException during lookup ends validation with INCOMPLETE and leaves signersCertificate
      // null.
      signersCertificate = signedData.getCertificate(signerInfo_.getSignerIdentifier());
    } catch (CMSException e) {
      result_.addSubResult("Signer's certificate not found in SignedData.certificates", "INCOMPLETE");
      return;
    }
    result_.addSubResult("Signer's certificate present in SignedData.certificates", "VALID");
    if (settings.performCryptoCheck()) {
      try {
        // A CMSSignatureException counts as a failed verification rather than an undecided one.
        cryptographicallyValid = signerInfo_.verifySignature(signersCertificate.getPublicKey());
      } catch (CMSSignatureException e) {
        cryptographicallyValid = false;
      }
      result_.addSubResult("The signature value is cryptographically " + (cryptographicallyValid ? "valid" : "invalid"),
          cryptographicallyValid ? "VALID" : "INVALID");
    }
  }

  public boolean isCryptographicallyValid() {
    return cryptographicallyValid;
  }

  /**
   * Null until internValidate has found the certificate.
   */
  public X509Certificate getSignersCertificate() {
    return signersCertificate;
  }

  public X509Certificate[] getX509Certificates() {
    return signedData.getX509Certificates();
  }

  public X509CRL[] getX509CRLs() {
    return signedData.getCRLs();
  }

  /**
   * @return the OCSP responses among the SignedData's revocation information, null if they cannot
   *         be parsed
   */
  public OCSPResponse[] getOCSPResponses() {
    try {
      // Each OCSP revocation info is wrapped in an OCSPResponse built from its basic response.
      // Either parsing exception makes the whole method return null rather than a partial array.
      OCSPRevocationInfo[] infos = signedData.getRevocationInfoChoices().getOCSPRevocationInfos();
      OCSPResponse[] responses = new OCSPResponse[infos.length];
      for (int i = 0; i < infos.length; i++) {
        responses[i] = new OCSPResponse(infos[i].getBasicResponse());
      }
      return responses;
    } catch (CMSParsingException e) {
      return null;
    } catch (CodingException e) {
      return null;
    }
  }
}
