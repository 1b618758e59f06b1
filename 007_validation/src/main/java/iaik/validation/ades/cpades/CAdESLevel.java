package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.ades.AdESLevel;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESValidationMaterial;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * This class holds the template design functions, 
 * valid for all CAdES levels.
 */
public abstract class CAdESLevel extends AdESLevel {

	public CAdESLevel(String levelName,  SignedDataValidationDriver context) {
		super(levelName, context);
	}

	
	
	/**
	 * Perform cryptographic validation on the CMS level
	 * The cryptographic validation is located in the CMS level 
	 */
	protected boolean cryptoValidation() {
		CAdESSignedData cades_signedData;
		try {
			cades_signedData = (CAdESSignedData) validationDriver_
					.getValidationUnit(CAdESSignedData.NAME);
			cades_signedData.validate();
		} catch (CPXLevelValidationException e) {
			return false;
		}
		
		return cades_signedData.isCryptographicallyValid();
	}
	
	/**
	 * Deliver the certificates, revocation information and the end certificate
	 * 
	 * @return the signer's certificate, or null if the signed data could not be validated
	 */
	protected X509Certificate registerValidationMaterial() {

		CAdESSignedData cades_signedData;
		try {
			cades_signedData = (CAdESSignedData) validationDriver_
					.getValidationUnit(CAdESSignedData.NAME);
			cades_signedData.validate();
		} catch (CPXLevelValidationException e) {
			return null;
		}

		AdESValidationMaterial alwaysPresentMaterial = validationDriver_.getValidationMaterial();

		// get all included material
		if (cades_signedData.getX509Certificates() != null)
			alwaysPresentMaterial.registerCertificates(Arrays.asList(cades_signedData
					.getX509Certificates()));

		if (cades_signedData.getX509CRLs() != null)
			alwaysPresentMaterial.registerCRLs(Arrays.asList(cades_signedData
					.getX509CRLs()));

		

		if (cades_signedData.getOCSPResponses() != null)
			alwaysPresentMaterial.registerOCSPResponses(Arrays.asList(
					cades_signedData.getOCSPResponses()));  

		return cades_signedData.getSignersCertificate();
	}
	
	/**
	 * A factory method for implemented Levels
	 * 
	 * @param signedDate the signed data
	 * @param signerInfo the signer to validate
	 * @param settings the validation settings
	 * @param name the level name, one of B-B, B-T, B-LT, B-LTA
	 * @return the level
	 */
	public static CAdESLevel getLevel(SignedDataStream signedDate, SignerInfo signerInfo,
			ValidationSettings settings,  String name) {
		// Names must match exactly; any other value throws IllegalArgumentException.
		if (name.equals("B-B"))
			return new CAdESBaseLineB(signedDate, signerInfo, settings);
		if (name.equals("B-T"))
			return new CAdESBaseLineT(signedDate, signerInfo, settings);
		if (name.equals("B-LT"))
			return new CAdESBaseLineLT(signedDate, signerInfo, settings);
		if (name.equals("B-LTA"))
			return new CAdESBaseLineLTA(signedDate, signerInfo, settings);
		throw new IllegalArgumentException("Not known level " + name);
	}
}
