/*
 * Defines the PAdES baseline LTA level as the B-LT level, built in the constructor on the same
 * driver, plus one mandatory property: the document-time-stamp check implemented by
 * PAdESDocumentTimeStamps.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

import java.io.IOException;
import java.util.List;

/**
 * Class implementing Long Term, with archive container PAdES-B-LTA.
 */
public class PAdESBaseLineLTA extends PAdESLevel {
	
	/**
	 * {@inheritDoc}
	 */
	protected PAdESBaseLineLTA(PAdESValidationDriver validationDriver) throws PdfSignatureException, IOException, CmsCadesException {
		super("B-LTA", validationDriver);
		setSubForm(new PAdESBaseLineLT(validationDriver));
	}

	/**
	 * Builds the driver with the archive flag true; PAdESDocumentTimeStamps passes that flag on
	 * when it validates timestamp certificates.
	 */
	PAdESBaseLineLTA(ApprovalSignature sig, PadesLTVParameters lter, List<DocumentTimestamp> timesamps, ValidationSettings settings) throws PdfSignatureException, IOException, CmsCadesException {
		this(new PAdESValidationDriver(settings, sig, lter, timesamps, true));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void registerProperties() throws CPXLevelValidationException {
		registerMandatory(PAdESDocumentTimeStamps.NAME);
	}

}
