/*
 * Processes each signature-time-stamp unsigned attribute in four steps: parse it against the
 * SignerInfo's signature value, verify it, check its generation time, and validate its TSA
 * certificate. A stamp that fails any step gets one sub-result and the loop moves on to the next.
 * Stamps that pass are collected in order and exposed read-only through getTimeStamps. TSA
 * certificate results are written to the driver's shared PKI results.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Validation unit for the signature-time-stamp attributes: each token must verify and cover the
 * signature value, be generated before the signer's certificate expired or was revoked, and its
 * TSA certificate must be valid. The time stamps that pass are given by {@link #getTimeStamps()}.
 */
public class CAdESSignatureTimeStamps extends CAdESProperty {

  public static String NAME = "signature-time-stamp";

  static {
    ValidationDriver.registerProperty(NAME, CAdESSignatureTimeStamps.class);
  }

  private Attribute[] attributes;
  private SignedDataValidationDriver context;
  /**
   * Filled only by internValidate, so it stays empty until validation has run.
   */
  private List<AdESTimeStamp> timeStamps;

  public CAdESSignatureTimeStamps(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
    this.context = context;
    timeStamps = new ArrayList<AdESTimeStamp>();
  }

  protected boolean internLoad() {
    attributes = signerInfo_.getUnsignedAttributes(SignatureTimeStampToken.oid);
    return (attributes != null) && (attributes.length > 0);
  }

  protected void internValidate() throws CPXLevelValidationException {
    for (int i = 0; i < attributes.length; i++) {
      String name = "TimeStamp " + (i + 1);
      AdESTimeStamp timeStamp;
      try {
        // The signature value is passed in so that the token's imprint is checked against this
        // SignerInfo's signature.
        SignatureTimeStamp attributeValue = new SignatureTimeStamp(attributes[i].getAttributeValue().toASN1Object(),
            signerInfo_.getSignatureValue());
        attributeValue.verifyTimeStampToken(null);
        timeStamp = new AttributeTimeStamp(attributeValue);
      } catch (CodingException e) {
        result_.addSubResult("Error while parsing " + name, "INCOMPLETE", false);
        continue;
      } catch (CmsCadesException e) {
        result_.addSubResult("Error while parsing " + name, "INCOMPLETE", false);
        continue;
      } catch (TspVerificationException e) {
        result_.addSubResult(name + " is cryptographically invalid or got wrong imprint", "INVALID", false);
        continue;
      }

      Date genTime = timeStamp.getGenTime();
      // The helper receives the signer's certificate, the shared PKI results, this result and the
      // zero-based index. When it returns false, the stamp is skipped here without a further
      // sub-result.
      if (!AdESValidationUtils.verifySignatureTimeStampGenTime(genTime, context.getSignersCertificate(),
          context.getPkiResults(), result_, i)) {
        continue;
      }

      X509Certificate tsaCertificate = timeStamp.getSigningCertificate();
      LevelPKIResultWrapper pkiResult;
      try {
        pkiResult = AdESValidationUtils.validateCertificate(tsaCertificate, context.getValidationMaterial(),
            context.getPkiResults(), context.getValidationSettings(), context.isArchiveSignature());
      } catch (CPXLevelValidationException e) {
        result_.addSubResult("Certificate of " + name + ": " + e.getMessage(), "INVALID", false);
        continue;
      }
      // The TSA result is stored whether it is valid or not, before the validity test.
      context.getPkiResults().putTimeStampCertResult(tsaCertificate, pkiResult);
      if (!pkiResult.isCertificateValid()) {
        result_.addSubResult("Certificate of " + name + " is invalid: " + pkiResult, "INVALID", false);
        continue;
      }

      // Only stamps that passed every step are kept. For example, with three attributes where the
      // second fails its certificate check, the list holds stamps 1 and 3.
      timeStamps.add(timeStamp);
      result_.addSubResult(name + " (" + genTime + ") is valid", "VALID", false);
    }

    // Without a valid time stamp the signature has no trusted time.
    if (timeStamps.isEmpty()) {
      result_.setResultCode("INCOMPLETE");
    }
  }

  /**
   * Returns a read-only view of the live list, so it reflects stamps added later by the same unit.
   */
  public List<AdESTimeStamp> getTimeStamps() {
    return Collections.unmodifiableList(timeStamps);
  }
}
