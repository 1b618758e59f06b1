/*
 * Decides whether trusted time exists for the signature. It runs the CAdES signature-time-stamp
 * unit and the PAdES document-time-stamp unit and adds both results as sub-results. It then keeps
 * each timestamp whose signing certificate has a valid entry in the driver's PKI results.
 * Certificate results are looked up here, not computed, so acceptance depends on what those units
 * stored while validating. Through getTimeStamps, the accepted timestamps feed the revocation
 * check in PAdESBaseLineT and the LTV timestamp check in PAdESBaseLineLT.
 */
package iaik.validation.ades.cpades;

import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.ValidationDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@code PAdESProvideTrustedTime} represents a {@link iaik.validation.ades.AdESService}
 * checking that trusted time for the existence of a PAdES signature is
 * provided by signature-time-stamps or document-time-stamps.
 * 
 */
public class PAdESProvideTrustedTime extends PAdESService {

	public static String NAME = "SERVICE: provide trusted time for existence of the signature";
	static {
		ValidationDriver.registerProperty(NAME, PAdESProvideTrustedTime.class);
	}

	private PAdESValidationDriver driver;
	/**
	 * Accepted timestamps, signature ones first; internValidate appends to this list without
	 * clearing it.
	 */
	private List<AdESTimeStamp> timeStamps;

	/**
	 * Create new {@code PAdESProvideTrustedTime}
	 * 
	 * @param driver the driver providing the validation units
	 */
	public PAdESProvideTrustedTime(PAdESValidationDriver driver) {
		super(NAME);
		this.driver = driver;
		this.timeStamps = new ArrayList<AdESTimeStamp>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void internValidate() throws CPXLevelValidationException {
		PAdESDocumentTimeStamps documentTimeStampValidation = (PAdESDocumentTimeStamps) driver
				.getValidationUnit(PAdESDocumentTimeStamps.NAME);
		CAdESSignatureTimeStamps signatureTimeStampValidation = (CAdESSignatureTimeStamps) driver
				.getValidationUnit(CAdESSignatureTimeStamps.NAME);

		// Both timestamp units are validated from here, so running this service also runs them
		// before their lists are read.
		result_.addSubResult(signatureTimeStampValidation.validate(), false);
		result_.addSubResult(documentTimeStampValidation.validate(), false);

		List<AdESTimeStamp> sigTss = signatureTimeStampValidation.getTimeStamps();
		List<AdESTimeStamp> docTsp = documentTimeStampValidation.getTimeStamps();

		boolean signatureTspsValid = false;
		// One signature time stamp with a valid certificate is enough; each such time stamp is kept.
		for (Iterator<AdESTimeStamp> iter = sigTss.iterator(); iter.hasNext();) {
			AdESTimeStamp sigTst = iter.next();
			PKIResultsContainer pkiResults = driver.getPkiResults();

			// A timestamp with no recorded certificate result yields null and is not accepted.
			LevelPKIResultWrapper pkiResult = pkiResults.getTSTValidationResult(sigTst.getSigningCertificate());

			if (pkiResult != null && pkiResult.isCertificateValid()) {
				signatureTspsValid = true;
				timeStamps.add(sigTst);
			}
		}

		boolean docTspsValid = false;
		for (Iterator<AdESTimeStamp> iter = docTsp.iterator(); iter.hasNext();) {
			AdESTimeStamp docTst = iter.next();
			PKIResultsContainer pkiResults = driver.getPkiResults();
			LevelPKIResultWrapper pkiResult = pkiResults.getTSTValidationResult(docTst.getSigningCertificate());

			if (pkiResult != null && pkiResult.isCertificateValid()) {
				docTspsValid = true;
				timeStamps.add(docTst);
			}
		}
		
		// Example: one signature timestamp with a valid certificate plus two document timestamps
		// whose certificates failed gives the signature-only message and VALID. With no accepted
		// timestamp at all, the code becomes INCOMPLETE.
		if (signatureTspsValid && docTspsValid) {
			result_.addSubResult("Trusted time provided by signature-time-stamps and document-time-stamps", "VALID");
			result_.setResultCode("VALID");
		} else {
			if (signatureTspsValid) {
				result_.addSubResult("Trusted time provided by signature-time-stamps", "VALID");
				result_.setResultCode("VALID");
			} else {
				if (docTspsValid) {
					result_.addSubResult("Trusted time provided by document-time-stamps", "VALID");
					result_.setResultCode("VALID");
				} else {
					result_.addSubResult("No trusted time provided!", "INCOMPLETE");
					result_.setResultCode("INCOMPLETE");
				}
			}
			
		}
	}

	public List<AdESTimeStamp> getTimeStamps() {
		// The signature and document time stamps whose certificates were found valid.
		return Collections.unmodifiableList(timeStamps);
	}

}
