/*
 * Defines the PAdES baseline LT level as the B-T level, nested in the constructor with the same
 * driver, plus long-term validation data checks. registerProperties always makes the signer
 * certificate LTV check mandatory. It then reads the timestamps accepted by the trusted-time
 * service and the valid attribute certificates found by the CAdES certificates unit, both fetched
 * by name from the driver. It hands each non-empty list to the matching LTV check and registers
 * that check as mandatory.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.ades.ValidationDataAttributeCertificatesInLTV;
import iaik.validation.ades.ValidationDataSignerCertInLTV;
import iaik.validation.ades.ValidationDataTimeStampsInLTV;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

import java.io.IOException;
import java.util.List;

/**
 * Class implementing Long Term container PAdES-B-LT.
 */
public class PAdESBaseLineLT extends PAdESLevel {

	/**
	 * {@inheritDoc}
	 */
	protected PAdESBaseLineLT(PAdESValidationDriver validationDriver) throws PdfSignatureException, IOException, CmsCadesException {
		super("B-LT", validationDriver);
		setSubForm(new PAdESBaseLineT(validationDriver));
	}

	/**
	 * Used by PAdESLevel.getLevel; the driver it builds has the archive flag set to true, whereas
	 * the B-T constructor passes false.
	 */
	PAdESBaseLineLT(ApprovalSignature sig, PadesLTVParameters lter, List<DocumentTimestamp> timesamps, ValidationSettings settings) throws PdfSignatureException, IOException, CmsCadesException {
		this(new PAdESValidationDriver(settings, sig, lter, timesamps, true));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerProperties() throws CPXLevelValidationException {
		registerMandatory(ValidationDataSignerCertInLTV.NAME);

		PAdESProvideTrustedTime certificateTimeValidation = (PAdESProvideTrustedTime) validationDriver_
				.getValidationUnit(PAdESProvideTrustedTime.NAME);
		List<AdESTimeStamp> validTimeStamps = certificateTimeValidation.getTimeStamps();

		// With no accepted timestamps there is nothing to look for in the LTV data, so the
		// timestamp check is left unregistered rather than registered and failing.
		if (!validTimeStamps.isEmpty()) {
			ValidationDataTimeStampsInLTV tspsInLTV = (ValidationDataTimeStampsInLTV) validationDriver_
					.getValidationUnit(ValidationDataTimeStampsInLTV.NAME);
			tspsInLTV.registerValidTimeStamps(validTimeStamps);
			registerMandatory(tspsInLTV);
		}

		List validAttributeCertificates = ((CAdESSignedDataAttributeCertificates) validationDriver_
				.getValidationUnit(CAdESSignedDataAttributeCertificates.NAME)).getValidAttributeCertificates();
		// Same pattern for attribute certificates: the list is given to the check before the check
		// is registered, and an empty list skips the check entirely.
		if (!validAttributeCertificates.isEmpty()) {
			ValidationDataAttributeCertificatesInLTV attrCertsInLTV = (ValidationDataAttributeCertificatesInLTV) validationDriver_
					.getValidationUnit(ValidationDataAttributeCertificatesInLTV.NAME);
			attrCertsInLTV.registerValidAttributeCertificates(validAttributeCertificates);
			registerMandatory(attrCertsInLTV);
		}
	}

}
