/*
 * Checks that the certificate held in the SignedData's certificate set for the signer identifier
 * equals the certificate the driver reports as the signer's. A match is reported as VALID,
 * anything else as INCOMPLETE.
 */
package iaik.validation.ades.cpades;

import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

/**
 * Class checking if signer's certificate is contained inside the SignedData
 * certificate list.
 */
public class PAdESSignedDataCertificates extends PAdESProperty {

	public static String NAME = "signed-data.certificates in PAdES";
	static {
		ValidationDriver.registerProperty(NAME, PAdESSignedDataCertificates.class);
	}

	private SignedDataStream signedData;
	private SignerInfo signerInfo;
	private PAdESValidationDriver driver;

	public PAdESSignedDataCertificates(PAdESValidationDriver validationDriver) {
		super(NAME);
		this.signedData = validationDriver.getSignedData();
		this.signerInfo = validationDriver.getSignerInfo();

		this.driver = validationDriver;
	}

	@Override
	protected boolean internLoad() {
		return true;
	}

	@Override
	protected void internValidate() throws CPXLevelValidationException {
		X509Certificate cert = null;

		// A CMSException during the lookup is ignored; cert then stays null, the equality test
		// below fails and the result is INCOMPLETE.
		try {
			cert = signedData.getCertificate(signerInfo.getSignerIdentifier());
		} catch (CMSException e) {
		}

		if (driver.getSignersCertificate().equals(cert)) {
			result_.addSubResult("The signer's certificate is present in SignedData.certificates", "VALID");
		} else {
			result_.addSubResult("Not possible to find signer's certificate in SignedData.certificates", "INCOMPLETE");
		}
	}

}
