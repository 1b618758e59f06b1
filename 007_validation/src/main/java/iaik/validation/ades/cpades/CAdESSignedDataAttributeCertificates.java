/*
 * Loads the attribute certificates held in the SignedData and checks each one in turn.
 * AdESValidationUtils.verifyAttributeCertificate tests it against the signer's certificate, the
 * material and the settings, and names its authority; the authority's certificate is then
 * validated. Each authority result is stored in the driver's shared PKI results. Attribute
 * certificates whose authority validated are collected for getValidAttributeCertificates.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Validation unit for the attribute certificates in SignedData.certificates: each must be issued
 * to the signer, valid at the validation time and signed by an attribute authority whose
 * certificate is valid. The ones that pass are given by {@link #getValidAttributeCertificates()}.
 */
public class CAdESSignedDataAttributeCertificates extends CAdESProperty {

  public static String NAME = "signed-data.attribute-certificates";

  static {
    ValidationDriver.registerProperty(NAME, CAdESSignedDataAttributeCertificates.class);
  }

  private SignedDataStream signedData;
  private SignedDataValidationDriver context;
  private AttributeCertificate[] attributeCertificates;
  private List<AttributeCertificate> validAttributeCertificates = new ArrayList<AttributeCertificate>();

  public CAdESSignedDataAttributeCertificates(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
    signedData = context.getSignedData();
    this.context = context;
  }

  protected boolean internLoad() {
    attributeCertificates = signedData.getAttributeCertificates();
    return (attributeCertificates != null) && (attributeCertificates.length > 0);
  }

  protected void internValidate() throws CPXLevelValidationException {
    for (int i = 0; i < attributeCertificates.length; i++) {
      // The index passed is one-based, matching the numbers used in this unit's own messages.
      X509Certificate authority = AdESValidationUtils.verifyAttributeCertificate(attributeCertificates[i],
          context.getSignersCertificate(), context.getValidationMaterial(), context.getValidationSettings(),
          result_, i + 1);
      // A null authority means the attribute certificate failed its own checks. It is skipped, and
      // no sub-result is added here.
      if (authority == null) {
        continue;
      }
      LevelPKIResultWrapper pkiResult = AdESValidationUtils.validateAttrAuthCertificate(authority,
          context.getValidationMaterial(), context.getPkiResults(), context.getValidationSettings(),
          context.isArchiveSignature());
      // The result is stored for valid and invalid authorities alike.
      context.getPkiResults().putPKIResult(authority, pkiResult);
      if (pkiResult.isCertificateValid()) {
        validAttributeCertificates.add(attributeCertificates[i]);
        result_.addSubResult("AttributeCertificate " + (i + 1) + " is valid", "VALID");
      } else {
        result_.addSubResult("Certificate of the authority of AttributeCertificate " + (i + 1) + " is invalid: "
            + pkiResult, "INVALID", false);
      }
    }
  }

  /**
   * Read-only view of the list, which is empty until internValidate has run and stays empty when
   * no authority validated.
   */
  public List<AttributeCertificate> getValidAttributeCertificates() {
    return Collections.unmodifiableList(validAttributeCertificates);
  }
}
