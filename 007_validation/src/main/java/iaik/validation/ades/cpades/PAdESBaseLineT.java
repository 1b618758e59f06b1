/*
 * Defines the PAdES baseline T level as the B-B level, nested in the constructor with the same
 * driver, plus the trusted-time service as its mandatory property. It then runs a level-specific
 * step: a revocation check over the timestamps that service accepted.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationSettings;

import java.io.IOException;
import java.util.List;

/**
 * Class implementing Timestamp container PAdES-B-T.
 */
public class PAdESBaseLineT extends PAdESLevel {

	PAdESBaseLineT(ApprovalSignature sig, PadesLTVParameters lter, List<DocumentTimestamp> timesamps, ValidationSettings settings) throws PdfSignatureException, IOException, CmsCadesException {
		// Of the three convenience constructors shown for T, LT and LTA, only this one passes
		// false as the archive flag.
		this(new PAdESValidationDriver(settings, sig, lter, timesamps, false));
	}

	PAdESBaseLineT(PAdESValidationDriver validationDriver) throws PdfSignatureException, IOException, CmsCadesException {
		super("B-T", validationDriver);
		setSubForm(new PAdESBaseLineB(validationDriver));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerProperties() throws CPXLevelValidationException {
		registerMandatory(PAdESProvideTrustedTime.NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void levelSpecificValidation() {
		try {
			PAdESProvideTrustedTime ptrt = (PAdESProvideTrustedTime) validationDriver_
					.getValidationUnit(PAdESProvideTrustedTime.NAME);
			
			// The revocation check runs only when the trusted-time service ended with result code
			// VALID. If fetching the unit throws CPXLevelValidationException, the exception is
			// swallowed and the step is skipped.
			if (ptrt.getResult().getResultCode().equals("VALID")) {
				AdESValidationUtils.timeStampRevocationCheck(result_, pkiResults_, ptrt.getTimeStamps());
			}
		} catch (CPXLevelValidationException e) {
		}
	}

}
