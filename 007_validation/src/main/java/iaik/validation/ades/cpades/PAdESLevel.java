/*
 * Shared base for the four PAdES baseline levels, extending the CAdES level with PDF-specific
 * steps. cryptoValidation verifies the signature value through the PDF approval signature and
 * keeps the signer certificate it returns. registerValidationMaterial adds the global
 * certificates, CRLs and OCSP responses from the LTV parameters to the driver's validation
 * material. The static getLevel factory maps a level identifier to the matching subclass and
 * converts construction errors into CPXLevelValidationException.
 */
package iaik.validation.ades.cpades;

import iaik.cms.CMSSignatureException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESValidationMaterial;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Class implementing a PAdES container based on CAdES container with 
 * common methods.
 */
public abstract class PAdESLevel extends CAdESLevel {

	private X509Certificate signerCertificate;

	protected PAdESLevel(String levelIdentifier, PAdESValidationDriver validationDriver) throws PdfSignatureException, IOException, CmsCadesException {
		super(levelIdentifier, validationDriver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean cryptoValidation() {
		try {
			// Each of the three checked exceptions becomes a false return instead of propagating;
			// on failure, signerCertificate keeps the value it held before.
			signerCertificate = ((PAdESValidationDriver) validationDriver_).getSignature().verifySignatureValue();
		} catch (CMSSignatureException e) {
			return false;
		} catch (PdfSignatureException e) {
			return false;
		} catch (CmsCadesException e) {
			return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected X509Certificate registerValidationMaterial() {
		// The certificate returned by the CAdES registration replaces the one stored by
		// cryptoValidation.
		signerCertificate = super.registerValidationMaterial();

		PadesLTVParameters parameters = ((PAdESValidationDriver) validationDriver_).getParameters();
		// Without LTV parameters, only the material registered by the superclass is used.
		if (parameters != null) {
			// register global validation data
			CertificateValidationData certificateValidationData = parameters.getGlobalValidationData();
			AdESValidationMaterial validationMaterial = validationDriver_.getValidationMaterial();

			// Each of the three arrays must be non-null, because Arrays.asList throws
			// NullPointerException when given a null array.
			validationMaterial.registerCertificates(Arrays.asList(certificateValidationData.getCertificates()));
			validationMaterial.registerCRLs(Arrays.asList(certificateValidationData.getCrls()));
			validationMaterial.registerOCSPResponses(Arrays.asList(certificateValidationData.getOcspResponses()));
		}

		return signerCertificate;
	}

	static public PAdESLevel getLevel(
			ApprovalSignature sig,
			PadesLTVParameters pars,
			List<DocumentTimestamp> timestamps,
			ValidationSettings settings, String level
			) throws CPXLevelValidationException {
		try {
			// Identifiers are compared exactly and case-sensitively, and B-B is built without the
			// timestamp list. Any other value ends in IllegalArgumentException, which the catch
			// clauses below do not handle, so it reaches the caller unwrapped.
			if (level.equals("B-B")) {
				return new PAdESBaseLineB(sig, pars, settings);
			}
	
			if (level.equals("B-T")) {
				return new PAdESBaseLineT(sig, pars, timestamps, settings);
			}
	
			if (level.equals("B-LT")) {
				return new PAdESBaseLineLT(sig, pars, timestamps, settings);
			}
	
			if (level.equals("B-LTA")) {
				return new PAdESBaseLineLTA(sig, pars, timestamps, settings);
			}
			
			throw new IllegalArgumentException("Not known level " + level);
		} catch (PdfSignatureException e) {
			e.printStackTrace();
			throw new CPXLevelValidationException(e, e.getMessage());
		} catch (IOException e) {
			throw new CPXLevelValidationException(e, e.getMessage());
		} catch (CmsCadesException e) {
			throw new CPXLevelValidationException(e, e.getMessage());
		}
	}
}
