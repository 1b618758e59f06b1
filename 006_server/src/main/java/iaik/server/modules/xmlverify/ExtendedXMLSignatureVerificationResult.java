package iaik.server.modules.xmlverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResultImplementation;

/**
 * The result of the verification of an XML signature together with the results of its extended
 * (XAdES) validation.
 */
public interface ExtendedXMLSignatureVerificationResult extends XMLSignatureVerificationResult {

  /**
   * @return the report of the signature validation.
   */
  public ValidationReport getExtendedValidationReport();

  /**
   * @return the result of the XAdES form validation.
   */
  public AdESFormVerificationResultImplementation getAdESFormVerificationResult();
}
