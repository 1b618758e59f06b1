/*
 * Checks each trusted time stamp from a preceding TST step for coherence with the signature. It
 * acts only when the parent is a TSTValidationReport holding at least one trusted stamp. The first
 * incoherent stamp sets TIMESTAMP_ORDER_FAILURE on this report and the parent, attaches the report
 * and stops. If every stamp passes, nothing is added to the parent.
 */
package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

import java.util.Iterator;
import java.util.List;

public class TSTCoherenceValidation extends ValidationObject {

  public TSTCoherenceValidation() {
    super("TST Coherence Validation");
  }

  @Override
  public void validate(ValidationData ctx, ValidationReport parent) throws ValidationException {
    // check if TST report
    if (!(parent instanceof TSTValidationReport)
        || ((TSTValidationReport) parent).getTrustedTimeStamps().isEmpty()) {
      // no TST report or no trusted time stamps, skip ...
      return;
    }
    // The report is built only after the skip check, so a skipped run leaves no trace in the
    // parent.
    ValidationReport r = new ValidationReport(getName());
    AdESSignature sig = ctx.getAdESSignature();
    List trusted = ((TSTValidationReport) parent).getTrustedTimeStamps();
    for (Iterator iter = trusted.iterator(); iter.hasNext();) {
      TimeStamp ts = (TimeStamp) iter.next();
      boolean valid = sig.doTimeStampCoherenceValidation(ts);
      // Later stamps are not checked once one fails.
      if (!valid) {
        ReportUtil.setStatus(new ValidationReport[] { r, parent }, SVAConstants.SubStatus.TIMESTAMP_ORDER_FAILURE);
        ReportUtil.setMessage(new ValidationReport[] { r, parent }, "Signature Timestamp order mismatch.");
        parent.addReport(r);
        return;
      }
    }
  }
}
