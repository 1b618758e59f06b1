/*
 * Defines the B-T level on top of B-B over a shared driver, with the signature time-stamp unit as
 * its only mandatory property.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationSettings;

/**
 * This class represents the validation procedure of the CAdES B-T baseline level.
 */
public class CAdESBaseLineT extends CAdESLevel {

	CAdESBaseLineT(SignedDataStream cms, SignerInfo signer, ValidationSettings settings ) {
		this(new SignedDataValidationDriver(settings, cms, signer,  false));
	}
	
	CAdESBaseLineT(SignedDataValidationDriver context) {
		super("B-T", context);
		setSubForm(new CAdESBaseLineB(context));
	}


	protected void registerProperties() throws CPXLevelValidationException {
	  registerMandatory(CAdESSignatureTimeStamps.NAME);
	}
	
	/**
	 * Runs the revocation check on the signature timestamps only when that unit's result code is
	 * exactly VALID, and writes the outcome into this level's result and PKI results. Any other
	 * code skips the check, and a failed unit lookup is swallowed.
	 */
	@Override
	protected void levelSpecificValidation() {
	  try {
      CAdESSignatureTimeStamps cAdESSignatureTimeStamps = (CAdESSignatureTimeStamps)
              validationDriver_.getValidationUnit(CAdESSignatureTimeStamps.NAME);
      if (cAdESSignatureTimeStamps.getResult().getResultCode().equals("VALID")) {
        AdESValidationUtils.timeStampRevocationCheck(result_, pkiResults_,
                cAdESSignatureTimeStamps.getTimeStamps());
      }
    } catch (CPXLevelValidationException e) {
      // present or not already checked in previous levels
    }


   
  }

}
