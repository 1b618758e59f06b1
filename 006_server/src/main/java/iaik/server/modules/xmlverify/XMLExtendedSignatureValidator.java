/*
 * Runs extended validation of an XML signature in two stages: an ESI signature validation set up
 * from the PKI profile and target level, then a XAdES form (level) check. The form check's PKI
 * settings reuse certificate results gathered in the first stage and validate at the best signing
 * time found there. Both outcomes are merged with the basic XML result into one extended result. A
 * separate method fills an existing result with error reports when the signature carries no XAdES
 * properties.
 */
package iaik.server.modules.xmlverify;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.TransactionId;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.ExtendedSignatureValidator;
import iaik.server.modules.IAIKException;
import iaik.server.modules.SignatureVerificationResultImplementation;
import iaik.validation.ades.xades.XAdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;

final class XMLExtendedSignatureValidator extends ExtendedSignatureValidator {
  final static String CLASS_NAME = "XMLExtendedSignatureValidator";

  public static ExtendedXMLSignatureVerificationResult validateSignature(
      XMLSignature xsectSignature,
      Date validationTime, 
      String targetLevel,
      PKIProfile pkiProfile,
      DOMValidateContext validateContext,
      XMLSignatureVerificationResult xmlResult,
      Document document, TransactionId tid
    ) throws ExtendedXMLSignatureVerificationException {
    
    // ********* Validation using ESI API ************************************
    ValidationObject xadesSignature;
    try {
      // The inherited setUp may fail with an IAIKException; it is rethrown as the module's
      // exception, keeping its message, cause and unique id.
      xadesSignature = setUp(pkiProfile, targetLevel, CLASS_NAME);
    } catch (IAIKException e) {
      throw new ExtendedXMLSignatureVerificationException(e.getMessage(), e, e.getUniqueId());
    }
    XAdESSignature signature;
    try {
      // The cast fails only when the parsed signature object is not a XAdES one; the error is then
      // reported with id CLASS_NAME + ":2" and no cause.
      signature = (XAdESSignature) xsectSignature;
    }catch (ClassCastException e) {
      // Not a XAdES signature, so no extended validation is possible
      String msg = "Could not perform an extended signature validation. Signature is not a XAdES signature.";
      throw new ExtendedXMLSignatureVerificationException(msg, null, CLASS_NAME+":2");
    }
    MOAXAdESSignatureWrapper moaXadesWrapper = new MOAXAdESSignatureWrapper(signature,validateContext, 
        document, false);
    ValidationData validationData = new ValidationData(moaXadesWrapper);
    
    // Runs first because it fills validationData with the PKI results and best signing time that
    // the form check's settings below depend on.
    ValidationReport sigValReport = performSignatureValidation(xadesSignature, validationData,
        validationTime, pkiProfile);
        
    // Seeds the form check with the certificate results already computed, so those certificates
    // are not validated again; the map stays empty when none were recorded.
    Map<X509Certificate, PKIResult> alreadyValidated = new HashMap<X509Certificate, PKIResult> ();
    if (validationData.getPKIResult() != null) {
      alreadyValidated.putAll(validationData.getPKIResult());
    }
    //We have created the wrapper. Only now create the settings for the PKI validation.
    ValidationSettings settings = new ValidationSettings.Builder(pkiProfile)
           .areV1PropertiesAllowed(true)
           .isCounterSignature(false)
           .performCryptoCheck(false)
           .setAlreadyValidated(alreadyValidated)
           .validationDate(validationData.getBestSigningTime() != null ? 
               validationData.getBestSigningTime() : validationTime)
           .build();
    // **************** XAdES-form validation using consolidated CPX API ************
    AdESFormVerificationResultImplementation formResult;
    // The settings use the best signing time when one was found, otherwise the given
    // validationTime, and skip the cryptographic check.
    try {
      XAdESLevel xadesLevel = XAdESLevel.getLevel(signature, 
              validateContext, settings, targetLevel);
      AdESLevelValidationResult formValReport = xadesLevel.validate();
      // createformReport
      formResult = new AdESFormVerificationResultImplementation(formValReport);
    } catch (CPXLevelValidationException e) {
      // A level validation failure does not abort; it becomes an error report for the requested
      // target level, so the caller always receives a form result.
      AdESLevelValidationResult formValReport = AdESLevelValidationResult.createErrorReport(targetLevel); 
      formResult = new AdESFormVerificationResultImplementation(formValReport);
    }
    // Combines the basic XML result, the ESI report and the form result.
    ExtendedXMLSignatureVerificationResult result = new ExtendedXMLSignatureVerificationResultImplementation(
        xmlResult, sigValReport, formResult);
    return result;
  }

  
 
  /**
   * Stores an ERROR signature report and an ERROR form result on the given result; the result must
   * be a SignatureVerificationResultImplementation, or the casts throw ClassCastException.
   */
  public static void createNoAdESReports(ExtendedXMLSignatureVerificationResult result, String targetLevel) {
    ValidationReport sigValReport = new ValidationReport(
        "No XAdES properties", SVAConstants.Status.ERROR, SVAConstants.SubStatus.ERROR, "");
    AdESLevelValidationResult formResult = new AdESLevelValidationResult(targetLevel, 
        new PKIResultsContainer());
    formResult.setResultCode("ERROR");
    // The form result keeps code ERROR while the cryptographic validation is flagged as passed.
    formResult.setCrypoValidationResult(true);
    ((SignatureVerificationResultImplementation) (result)).setExtendedValidationReport(sigValReport);
    ((SignatureVerificationResultImplementation) (result)).setAdESFormVerificationResult(new AdESFormVerificationResultImplementation(formResult));
  }
}
