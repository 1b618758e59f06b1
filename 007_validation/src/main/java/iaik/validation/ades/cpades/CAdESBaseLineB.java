/*
 * Defines the B-B level, the innermost level that B-T chains onto through setSubForm. It requires
 * the signed-data check, content type, signing time, message digest, protection of the signing
 * certificate and validation of the signer's certificate, and treats signed-data attribute
 * certificates as optional.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.ades.ValidationOfSignersCertificate;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

/**
 * This class represents the validation procedure of the CAdES B-B baseline level.
 */
public class CAdESBaseLineB extends CAdESLevel {

	CAdESBaseLineB(SignedDataStream cms, SignerInfo signer, ValidationSettings settings) {
		// Each level's convenience constructor builds its own driver; the boolean is false for B-B
		// and B-T and true for B-LT and B-LTA.
		this(new SignedDataValidationDriver(settings, cms, signer,  false));
	}
	
	
	protected CAdESBaseLineB(SignedDataValidationDriver context) {
	  super("B-B",  context);	
	}

	protected void registerProperties() throws CPXLevelValidationException {
		registerMandatory(CAdESSignedData.NAME);
		
		registerMandatory(CAdESContentType.NAME);
		
		registerMandatory(CAdESSigningTime.NAME);

		registerMandatory(CAdESMessageDigest.NAME);
		
		registerMandatory(CAdESProtectionOfSigningCertificate.NAME);
		
		registerMandatory(ValidationOfSignersCertificate.NAME);

    registerOptional(CAdESSignedDataAttributeCertificates.NAME);
		
		
	}

}
