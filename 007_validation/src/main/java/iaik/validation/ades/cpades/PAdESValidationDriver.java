/*
 * Supplies PAdES validation units with the PDF approval signature, its LTV parameters and the
 * document timestamps. This comes on top of the SignedData and signer info that the base driver
 * takes from the signature's CMS structure.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.utils.ValidationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PAdESValidationDriver extends SignedDataValidationDriver {

	private ApprovalSignature signature;
	private PadesLTVParameters parameters;
	private List<DocumentTimestamp> documentTimestamps;

	public PAdESValidationDriver(ValidationSettings settings, ApprovalSignature signature, PadesLTVParameters parameters, List<DocumentTimestamp> documentTimestamps, boolean archiveSignature) throws PdfSignatureException, IOException, CmsCadesException {
		// Only the first SignerInfo of the CMS signature is validated; an empty SignerInfo array
		// throws ArrayIndexOutOfBoundsException here.
		super(settings, signature.getCMSSignature().getSignedDataObject(), signature.getCMSSignature().getSignerInfos()[0], archiveSignature);
		this.signature = signature;
		this.parameters = parameters;

		// A null list becomes an empty one, so PAdESDocumentTimeStamps can call isEmpty without a
		// null check. The caller's list is wrapped read-only rather than copied, so later changes
		// to it show through.
		this.documentTimestamps = Collections.unmodifiableList((documentTimestamps == null) ? new ArrayList<DocumentTimestamp>() : documentTimestamps);
	}
	
	public PAdESValidationDriver(ValidationSettings settings, ApprovalSignature signature, PadesLTVParameters parameters, boolean archiveSignature) throws PdfSignatureException, IOException, CmsCadesException {
		this(settings, signature, parameters, null, archiveSignature);
	}

	/**
	 * @return the signature
	 */
	public ApprovalSignature getSignature() {
		return signature;
	}

	/**
	 * @return the parameters
	 */
	public PadesLTVParameters getParameters() {
		return parameters;
	}

	/**
	 * @return the documentTimestamps
	 */
	public List<DocumentTimestamp> getDocumentTimestamps() {
		return documentTimestamps;
	}

}
