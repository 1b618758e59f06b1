/*
 * Defines the B-LTA level, which chains B-LT as its sub-form over the same driver and adds one
 * mandatory unit, archive-time-stamp-v3 validation. Its convenience constructor creates a driver
 * with the flag set to true.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

/**
 * This class represents the validation procedure of the CAdES B-LTA baseline level.
 */
public class CAdESBaseLineLTA extends CAdESLevel {

	CAdESBaseLineLTA(SignedDataStream cms, SignerInfo signer, ValidationSettings settings ) {
		this(new SignedDataValidationDriver(settings, cms, signer,  true));
	}
	
	CAdESBaseLineLTA(SignedDataValidationDriver context) {
	  super("B-LTA", context);
	  setSubForm(new CAdESBaseLineLT(context));
	}
	

	protected void registerProperties() throws CPXLevelValidationException {
	  registerMandatory(CAdESArchiveTimeStampV3.NAME);
	}

}
