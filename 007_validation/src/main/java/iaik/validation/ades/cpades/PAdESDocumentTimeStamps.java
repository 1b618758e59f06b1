/*
 * Validates each PDF document timestamp supplied by the driver and collects the usable ones for
 * other units. internLoad reports the property as present only when the driver holds at least one
 * document timestamp. For each timestamp, internValidate checks the subfilter, verifies it, wraps
 * it as a DocumentTimeStamp and validates its signer certificate. It stores that certificate
 * result in the driver's PKI results, where PAdESProvideTrustedTime later looks it up.
 * getTimeStamps exposes the collected list read-only.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TspVerificationException;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * {@code PAdESDocumentTimeStamps} represents a
 * {@link iaik.validation.ades.AdESProperty} for validating document timestamps.
 * It verifies each document timestamp cryptographically and validates
 * the signing certificate of each timestamp.
 * 
 */
public class PAdESDocumentTimeStamps extends PAdESProperty {

	public static String NAME = "document-time-stamp";
	static {
		// Maps NAME to this class in ValidationDriver's registry when the class is initialised,
		// which lets a driver look this unit up by name.
		ValidationDriver.registerProperty(NAME, PAdESDocumentTimeStamps.class);
	}

	private PAdESValidationDriver driver;
	private List<DocumentTimestamp> documentTimestamps;

	/**
	 * Filled by internValidate once a timestamp passes the subfilter and verification steps and
	 * its DocumentTimeStamp wrapper is built, whether or not its certificate later validates.
	 */
	private List<AdESTimeStamp> timeStamps;

	/**
	 * Create a new {@code PAdESDocumentTimeStamps}
	 * 
	 * @param validationDriver the driver providing the document timestamps
	 */
	public PAdESDocumentTimeStamps(PAdESValidationDriver validationDriver) {
		super(NAME);
		documentTimestamps = validationDriver.getDocumentTimestamps();
		this.driver = validationDriver;
		timeStamps = new ArrayList<AdESTimeStamp>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean internLoad() {
		return !documentTimestamps.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void internValidate() throws CPXLevelValidationException {
		// One-based counter used only in sub-result messages; it also advances for skipped
		// timestamps, so the numbers follow list order.
		int dtsNumber = 0;

		for (Iterator<DocumentTimestamp> iter = documentTimestamps.iterator(); iter.hasNext();) {
			DocumentTimestamp docTst = iter.next();
			dtsNumber++;

			// A timestamp with any other subfilter gets an INCOMPLETE sub-result and is skipped
			// without verification, so it never reaches timeStamps.
			if (docTst.getSubfilter().equals("ETSI.RFC3161") == false) {
				result_.addSubResult("Wrong subfilter used for TimeStamp " + dtsNumber + "! Shall be "
						+ "ETSI.RFC3161" + ", but is " + docTst.getSubfilter(), "INCOMPLETE",
						false);
				continue;
			}

			// A cryptographic failure or a PDF signature error only marks this timestamp INVALID
			// and moves on to the next one, whereas an I/O error aborts the whole validation with
			// CPXLevelValidationException.
			try {
				docTst.verifyDocumentTimestamp();
			} catch (TspVerificationException e) {
				result_.addSubResult("TimeStamp " + dtsNumber + " is cryptographically invalid", "INVALID",
						false);
				continue;
			} catch (PdfSignatureException e) {
				result_.addSubResult("TimeStamp " + dtsNumber + " is invalid", "INVALID", false);
				continue;
			} catch (IOException e) {
				throw new CPXLevelValidationException(e, "Error while reading time stamp");
			}

			Date tstTime = docTst.getSigningTime().getTime();

			try {
				timeStamps.add(new DocumentTimeStamp(docTst));
				X509Certificate cert = (X509Certificate) docTst.getDocumentTimeStamp().getSigningCertificate();

				// When the token has no signing certificate, pkiResult stays null and the
				// timestamp is reported as a certificate failure, even though it was already added
				// to timeStamps.
				LevelPKIResultWrapper pkiResult = null;
				if (cert != null) {
					pkiResult = AdESValidationUtils.validateCertificate(cert, driver.getValidationMaterial(), driver.getPkiResults(),
							driver.getValidationSettings(), driver.isArchiveSignature());
					// Keyed by the certificate so that PAdESProvideTrustedTime can find this
					// result through getTSTValidationResult.
					driver.getPkiResults().putTimeStampCertResult(cert, pkiResult);
				}

				if (pkiResult == null || !pkiResult.isCertificateValid()) {
					result_.addSubResult("The validation of the certificate of TimeStamp " + dtsNumber + " failed",
							"INVALID", false);
				} else {
					result_.addSubResult("TimeStamp " + dtsNumber + " got correct imprint, is cryptographically valid (" + tstTime
							+ ") and the validation of certificate succeeded", "VALID");
				}

			} catch (PdfSignatureException e) {
				result_.addSubResult("TimeStamp " + dtsNumber + " is corrupted!", "INCOMPLETE", false);
			} catch (IOException e) {
				throw new CPXLevelValidationException(e, "Error while reading time stamp");
			}
		}

		// Example: two timestamps that both have a wrong subfilter leave the list empty, so the
		// code becomes INCOMPLETE. One verified timestamp whose certificate is invalid still
		// leaves the list non-empty, so this step does not apply.
		if (timeStamps.isEmpty()) {
			result_.setResultCode("INCOMPLETE");
		}
	}

	public List<AdESTimeStamp> getTimeStamps() {
		return Collections.unmodifiableList(timeStamps);
	}

}
