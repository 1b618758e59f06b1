package iaik.validation.ades.cpades;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.ades.ValidationOfSignersCertificate;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

import java.io.IOException;

/**
 * Class implementing the basic container PAdES-B-B: the signature dictionary entries, the
 * CMS signed attributes and the signer's certificate. The signing time is the dictionary's M
 * entry, so the signing-time attribute must not be present.
 */
public class PAdESBaseLineB extends PAdESLevel {

	PAdESBaseLineB(ApprovalSignature sig, PadesLTVParameters lter, ValidationSettings settings) throws PdfSignatureException, IOException, CmsCadesException {
		// Builds a fresh driver. The protected constructor lets a caller pass an existing one
		// instead.
		this(new PAdESValidationDriver(settings, sig, lter, false));
	}

	protected PAdESBaseLineB(PAdESValidationDriver validationDriver) throws PdfSignatureException, IOException, CmsCadesException {
		super("B-B", validationDriver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerProperties() throws CPXLevelValidationException {
		registerMandatory(PAdESEntriesInSignatureDirectory.NAME);
		registerMandatory(PAdESSignedDataCertificates.NAME);
		registerMandatory(CAdESContentType.NAME);
		registerMandatory(CAdESMessageDigest.NAME);
		registerMandatory(CAdESProtectionOfSigningCertificate.NAME);
		registerMandatory(ValidationOfSignersCertificate.NAME);
		// The M entry carries the signing time, so the presence of the attribute counts against
		// this level.
		registerNotPresent(CAdESSigningTime.NAME);
		// Attribute certificates are checked when present, and their absence is allowed.
		registerOptional(CAdESSignedDataAttributeCertificates.NAME);
	}

}
