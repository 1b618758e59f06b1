/*
 * Identifies the signer's certificate of the signature in ctx and records the outcome as a new
 * report under the parent. It runs the signature's consistency validation. A missing certificate,
 * a missing or failed certificate digest, or an unknown algorithm marks the parent, the digest
 * report and this report as failed, then returns early. Problems with the issuer serial only
 * change the success message. On success the certificate is stored in ctx for later steps, and a
 * subreport with its subject DN, text dump and DER attachment is added.
 */
package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.esi.sva.FileContainer;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.SignersCertId.DigestVerificationFailedException;
import iaik.esi.sva.exception.SignersCertId.IssuerSerialNotMatchingException;
import iaik.esi.sva.exception.SignersCertId.NoCertDigestIncludedException;
import iaik.esi.sva.exception.SignersCertId.NoIssuerSerialFoundException;
import iaik.esi.sva.exception.SignersCertId.NoSignerCertFoundException;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

import java.security.NoSuchAlgorithmException;

public class SignerCertIdValidation extends ValidationObject {

  public SignerCertIdValidation() {
    super("Identification of the signers certificate");
  }

  /**
   * Precondition: ctx must already hold the AdES signature; the result goes into report r, which
   * is attached to parent on every path.
   */
  public void validate(ValidationData ctx, ValidationReport parent) throws ValidationException {
    AdESSignature sig = ctx.getAdESSignature();
    ValidationReport r = new ValidationReport(getName());
    ValidationReport certIdReport = new ValidationReport("Certificate digest");
    String message = "Certificate digest successfully verified.";
    // The lookup and digest exceptions all map to NO_SIGNING_CERTIFICATE_FOUND, while
    // NoSuchAlgorithmException maps to SIG_CRYPTO_FAILURE.
    try {
      sig.doSignatureConsistencyValidation();
    } catch (NoSignerCertFoundException e) {
      ReportUtil.setStatus(new ValidationReport[] { parent, certIdReport, r },
          SVAConstants.SubStatus.NO_SIGNING_CERTIFICATE_FOUND);
      ReportUtil.setMessage(new ValidationReport[] { parent, certIdReport, r }, e.getMessage());
      parent.addReport(r);
      return;
    } catch (NoCertDigestIncludedException e) {
      ReportUtil.setStatus(new ValidationReport[] { parent, certIdReport, r },
          SVAConstants.SubStatus.NO_SIGNING_CERTIFICATE_FOUND);
      ReportUtil.setMessage(new ValidationReport[] { parent, certIdReport, r }, e.getMessage());
      parent.addReport(r);
      return;
    } catch (DigestVerificationFailedException e) {
      ReportUtil.setStatus(new ValidationReport[] { parent, certIdReport, r },
          SVAConstants.SubStatus.NO_SIGNING_CERTIFICATE_FOUND);
      ReportUtil.setMessage(new ValidationReport[] { parent, certIdReport, r }, e.getMessage());
      parent.addReport(r);
      return;
    } catch (IssuerSerialNotMatchingException e) {
      message = "Certificate digest successfully verified, but the issuer field doesn't match.";
    } catch (NoIssuerSerialFoundException e) {
      message = "Certificate digest successfully verified, but the issuer field isn't present.";
    } catch (NoSuchAlgorithmException e) {
      ReportUtil.setStatus(new ValidationReport[] { parent, certIdReport, r },
          SVAConstants.SubStatus.SIG_CRYPTO_FAILURE);
      ReportUtil.setMessage(new ValidationReport[] { parent, certIdReport, r }, e.getMessage());
      parent.addReport(r);
      return;
    }
    // Only certIdReport and r get this message; the parent keeps its own message.
    ReportUtil.setMessage(new ValidationReport[] { certIdReport, r }, message);
    // set FoundSignersCertificate
    ctx.setSignerCert(sig.getSignerCertificate());

    ReportUtil.setStatus(new ValidationReport[] { r, parent }, SVAConstants.SubStatus.SUCCESS);
    parent.addReport(r);

    // The details are read back from ctx, so this must follow the setSignerCert call above; the
    // attachment file name is the subject DN name plus ".der".
    ValidationReport certReport = new ValidationReport("Identified signer certificate");
    certReport.setMessage("Subject DN: " + ctx.getSignerCert().getSubjectDN());
    certReport.setLongText(ctx.getSignerCert().toString());
    certReport.setAttachment(new FileContainer(ctx.getSignerCert().getSubjectDN().getName() + ".der", ctx
        .getSignerCert().toByteArray(), "application/x-x509-user-cert"));
    r.addReport(certReport);
  }
}
