package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.CryptoVerification.NoSignedObjectFoundException;
import iaik.esi.sva.exception.CryptoVerification.ObjectIntegrityCheckFailedException;
import iaik.esi.sva.exception.CryptoVerification.SignatureNotVerifiedException;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

/**
 * Runs the cryptographic verification of the signature (digests of the signed data objects and the
 * signature value) and adds its result as the sub-report "Cryptographic Verification"; the caller
 * (BasicValidation) takes its sub-status over.
 */
public class CryptographicVerification extends ValidationObject {

  public CryptographicVerification() {
    super("Cryptographic Verification");
  }

  public void validate(ValidationData ctx, ValidationReport parent) throws ValidationException {
    // A fresh sub-report for each run; it is added to the parent whether verification succeeds or
    // fails.
    ValidationReport r = new ValidationReport(getName());
    try {
      // Each of the three failure types maps to one sub-status; any other exception propagates and
      // the parent gets no sub-report.
      ctx.getAdESSignature().doCryptographicVerification();
      r.setMessage("Signature successfully verified.");
    } catch (NoSignedObjectFoundException e) {
      fail(r, SubStatus.SIGNED_DATA_NOT_FOUND, e.getMessage());
    } catch (ObjectIntegrityCheckFailedException e) {
      fail(r, SubStatus.HASH_FAILURE, e.getMessage());
    } catch (SignatureNotVerifiedException e) {
      fail(r, SubStatus.SIG_CRYPTO_FAILURE, e.getMessage());
    }
    parent.addReport(r);
  }

  /**
   * Only this report's status is set; the message is the exception's and may be null.
   */
  private static void fail(ValidationReport r, SubStatus subStatus, String message) {
    ReportUtil.setStatus(new ValidationReport[] { r }, subStatus);
    r.setMessage(message);
  }
}
