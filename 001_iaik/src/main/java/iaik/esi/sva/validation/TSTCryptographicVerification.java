package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Verifies each candidate time stamp (certificate path, signature and message imprint) and
 * promotes the good ones to trusted. The parent must be a TSTValidationReport, otherwise the cast
 * throws ClassCastException.
 */
public class TSTCryptographicVerification extends ValidationObject {

  public TSTCryptographicVerification() {
    super("Cryptographic Verification of TST");
  }

  /**
   * Cryptographically verifies the candidate time stamps of the parent report
   * and moves the trustworthy ones to its trusted time stamps.
   */
  @Override
  public void validate(ValidationData ctx, ValidationReport parent) throws ValidationException {
    TSTValidationReport report = new TSTValidationReport(getName());
    AdESSignature sig = ctx.getAdESSignature();
    List timeStamps = ((TSTValidationReport) parent).getCandidateTimeStamps();

    // The signer certificate and supplied data are overwritten per time stamp below. backup must
    // come before the loop, and restore runs at the end.
    ctx.backup();

    SVAConstants.SubStatus failure = SVAConstants.SubStatus.SUCCESS;
    int index = 1;
    // iterate over all timestamp tokens
    for (Iterator iter = timeStamps.iterator(); iter.hasNext();) {
      // create report for timestamp
      TimeStamp timestamp = (TimeStamp) iter.next();

      // Reports are numbered from 1 in iteration order, for example "TimeStamp 1", "TimeStamp 2".
      ValidationReport timeStampReport = new ValidationReport("TimeStamp " + (index++));
      timeStampReport.setMessage(timestamp.getSigningTime().toString());
      try {

        // get signers certificate and certificate path
        ctx.setSignerCert(timestamp.getSignatureCertificate());
        ctx.setVertificateValidationData(timestamp.getSignatureCertificateValidationData());

        ValidationObject certValPage = new X509CertValidation();
        certValPage.setPolicy(getPolicy());
        certValPage.setTimeStrategy(getTimeStrategy());
        certValPage.validate(ctx, timeStampReport);

        // If the certificate path fails, the sub status is copied to the parent and the signature
        // and digest checks are skipped. The continue also skips the reset of failure further
        // down.
        if (timeStampReport.getStatus() != SVAConstants.Status.SUCCESS) {
          // Set parents status to the one of the failing subreport
          ReportUtil.setStatus(new ValidationReport[] { parent, report }, timeStampReport.getSubStatus());
          // add the time stamp report
          report.addReport(timeStampReport);
          continue;
        }

        boolean validSig = sig.doTimeStampSignatureValidation(timestamp);
        boolean goodDigest = sig.doTimeStampHashValidation(timestamp);

        // A bad signature takes precedence over a bad digest when both fail.
        if (!validSig) {
          failure = SVAConstants.SubStatus.SIG_CRYPTO_FAILURE;
        } else if (goodDigest == false) {
          failure = SVAConstants.SubStatus.HASH_FAILURE;
        } else {
          report.addTrustedTimeStamp(timestamp);
        }
      } catch (Exception e) {
        // Any exception, including one from the certificate validation, is reported as a
        // cryptographic failure of this time stamp only; the loop carries on.
        failure = SVAConstants.SubStatus.SIG_CRYPTO_FAILURE;
      }

      if (failure != SVAConstants.SubStatus.SUCCESS) {
        ReportUtil.setStatus(new ValidationReport[] { timeStampReport }, failure);
      }
      report.addReport(timeStampReport);
      // Reset so that the next time stamp starts from success.
      failure = SVAConstants.SubStatus.SUCCESS;

    }

    // add indication if no trustworthy time stamps were found.
    if (report.getTrustedTimeStamps().isEmpty()) {
      // Having no trusted time stamp at all marks both this report and the parent.
      ReportUtil.setStatus(new ValidationReport[] { report, parent }, SVAConstants.SubStatus.NO_VALID_TIMESTAMPS_FOUND);

    }
    // clean up its candidate time stamps
    ((TSTValidationReport) parent).getCandidateTimeStamps().clear();
    // add trusted collected time stamps to its parent
    (((TSTValidationReport) parent)).getTrustedTimeStamps().addAll(report.getTrustedTimeStamps());
    // restore context data
    ctx.restore();
    // If an exception is thrown before this point, restore is not reached and the context keeps
    // the time stamp's data.
    parent.addReport(report);
  }

}
