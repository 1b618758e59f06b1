/*
 * Collects validation result elements in a list, in the order they are added.
 */
package iaik.esi.sva.report;

import java.util.ArrayList;
import java.util.List;

public class SignatureValidationReport {
	private List<ValidationElement> validationResults = new ArrayList<ValidationElement>();
	
	public void addValidationResult(ValidationElement validation){
		validationResults.add(validation);
	}
}
