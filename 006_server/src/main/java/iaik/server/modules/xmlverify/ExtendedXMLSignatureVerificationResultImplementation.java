package iaik.server.modules.xmlverify;

import iaik.esi.sva.validation.ValidationReport;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.SignatureVerificationResultImplementation;

/**
 * The default implementation of <code>ExtendedXMLSignatureVerificationResult</code>: the result
 * of the XML signature verification and the reports of the extended validation.
 */
public class ExtendedXMLSignatureVerificationResultImplementation extends
    SignatureVerificationResultImplementation implements ExtendedXMLSignatureVerificationResult
{
  protected XMLSignatureVerificationResult xmlResult_;

  /**
   * @param xmlResult the result of the XML signature verification.
   * @param extendedValidationReport the report of the signature validation. May be null.
   * @param formResult the result of the XAdES form validation. May be null.
   */
  public ExtendedXMLSignatureVerificationResultImplementation(
      XMLSignatureVerificationResult xmlResult, ValidationReport extendedValidationReport,
      AdESFormVerificationResultImplementation formResult) {
    // xmlResult must not be null: isSignatureValid reads from it.
    xmlResult_ = xmlResult;
    // Both reports go through the inherited setters and may be null.
    setExtendedValidationReport(extendedValidationReport);
    setAdESFormVerificationResult(formResult);
  }

  public boolean isSignatureValid() {
    // Validity comes from the XML core verification only, not from the extended report or the form
    // result.
    return xmlResult_.isSignatureValid();
  }
}
