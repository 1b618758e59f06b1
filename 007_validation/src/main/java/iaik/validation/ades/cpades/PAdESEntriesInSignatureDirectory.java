package iaik.validation.ades.cpades;

import iaik.pdf.signature.ApprovalSignature;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationDriver;

import java.util.Calendar;
import java.util.Date;

/**
 * {@code PAdESEntriesInSignatureDirectory} represents a
 * {@link iaik.validation.ades.AdESProperty} checking if the signature dictionary 
 * contains the mandatory entries regarding the presence of a SubFilter with
 * value {@code ETSI.CAdES.detached} and the signing time M{@link Date}.
 * 
 */
public class PAdESEntriesInSignatureDirectory extends PAdESProperty {

	public static String NAME = "Entries in signature dictionary";
	static {
		ValidationDriver.registerProperty(NAME, PAdESEntriesInSignatureDirectory.class);
	}

	private ApprovalSignature signature;
	private Date signingTime;

	/**
	 * Create a new {@code PAdESEntriesInSignatureDirectory}
	 * 
	 * @param validationDriver the driver providing the signature
	 */
	public PAdESEntriesInSignatureDirectory(PAdESValidationDriver validationDriver) {
		super(NAME);
		signature = validationDriver.getSignature();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean internLoad() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void internValidate() throws CPXLevelValidationException {
		String subfil = signature.getSubfilter();
		// A missing SubFilter only makes the result incomplete; it is not invalid.
		if (subfil == null)
			result_.addSubResult("SubFilter not present", "INCOMPLETE");
		else {
			if (subfil.equals("ETSI.CAdES.detached"))
				result_.addSubResult("SubFilter set to " + "ETSI.CAdES.detached", "VALID");
			else
				result_.addSubResult("SubFilter shall be " + "ETSI.CAdES.detached" + ", but set to " + subfil,
						"INCOMPLETE");
		}

		Calendar sigTime = signature.getSignatureDictionaryDate();
		if (sigTime == null)
			result_.addSubResult("Entry with key M (signing time) not present", "INCOMPLETE");
		else {
			// signingTime is kept only for the report text below; nothing else reads it here.
			signingTime = sigTime.getTime();
			result_.addSubResult("Entry with key M (signing time) present and set to " + signingTime, "VALID");
		}
	}

}
