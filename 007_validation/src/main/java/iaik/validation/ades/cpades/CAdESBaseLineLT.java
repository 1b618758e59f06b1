/*
 * Defines the B-LT level and passes the same driver to its B-T sub-form. registerProperties
 * requires validation data for the signer's certificate. It adds validation-data checks for
 * signature time stamps and attribute certificates only when the related units have something to
 * check. It also demands that the certificate-value, reference and CAdES-C time-stamp unsigned
 * attributes are all absent.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.ades.ValidationDataAttributeCertificatesInLTV;
import iaik.validation.ades.ValidationDataSignerCertInLTV;
import iaik.validation.ades.ValidationDataTimeStampsInLTV;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationSettings;

import java.util.List;

/**
 * This class represents the validation procedure of the CAdES B-LT baseline level.
 */
public class CAdESBaseLineLT extends CAdESLevel {

	CAdESBaseLineLT(SignedDataStream cms, SignerInfo signer, ValidationSettings settings ) {
		this(new SignedDataValidationDriver(settings, cms, signer, true));
	}
	
	protected CAdESBaseLineLT(SignedDataValidationDriver context) {
		super("B-LT", context);
		setSubForm(new CAdESBaseLineT(context));
	}
	

	protected void registerProperties() throws CPXLevelValidationException {
		
		registerMandatory(ValidationDataSignerCertInLTV.NAME);

    // add validation of all time stamps
    List timeStamps = ((CAdESSignatureTimeStamps)
            validationDriver_.getValidationUnit(CAdESSignatureTimeStamps.NAME)).
            getTimeStamps();
    // The LTV time-stamp check is registered only for a non-empty list, and it is handed the
    // timestamps first; with no timestamps it is left out rather than failing.
    if (!timeStamps.isEmpty()) {
      ValidationDataTimeStampsInLTV tst = (ValidationDataTimeStampsInLTV)
              validationDriver_.getValidationUnit(ValidationDataTimeStampsInLTV.NAME);
      tst.registerValidTimeStamps(timeStamps);
      registerMandatory(tst);
    }



    List aCs = ((CAdESSignedDataAttributeCertificates)
            validationDriver_.getValidationUnit(CAdESSignedDataAttributeCertificates.NAME)).getValidAttributeCertificates();

    // Uses the same pattern for attribute certificates: the LTV check is registered only when
    // there are valid attribute certificates to pass to it.
    if (!aCs.isEmpty()) {
      ValidationDataAttributeCertificatesInLTV acValidation =
              (ValidationDataAttributeCertificatesInLTV)
                      validationDriver_.getValidationUnit(ValidationDataAttributeCertificatesInLTV.NAME);
      acValidation.registerValidAttributeCertificates(aCs);
      registerMandatory(acValidation);
    }

    // Each unsigned attribute listed from here on must be missing for the signature to meet B-LT.
    registerNotPresent(CAdESCertificateValues.NAME);
    registerNotPresent(CAdESCompleteCertificateReferences.NAME);
    registerNotPresent(CAdESRevocationValues.NAME);
    registerNotPresent(CAdESCompleteRevocationReferences.NAME);
    registerNotPresent(CAdESAttributeCertificateReferences.NAME);
    registerNotPresent(CAdESAttributeRevocationReferences.NAME);

    registerNotPresent(CAdESCTimeStamp.NAME);
    registerNotPresent(CAdESTimeStampedCertsCrlsReferences.NAME);


	}

}
