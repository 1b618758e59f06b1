package iaik.esi.sva.util;

import iaik.esi.sva.Configuration;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ReportUtil {
	private ReportUtil() {
	}
	
	/**
	 * Applies the same status to every report in the array; an empty array does nothing.
	 */
	public static void setStatus(ValidationReport[] validationResults, SVAConstants.Status status, SVAConstants.SubStatus subStatus){
		for(ValidationReport validationResult : validationResults){
			validationResult.setStatus(status);
			validationResult.setSubStatus(subStatus);
		}
	}

	public static void setStatus(ValidationReport[] validationResults, SVAConstants.SubStatus subStatus){
		for(ValidationReport validationResult : validationResults){
			// The main indication is taken from the configured mapping for the sub status, not
			// passed in.
			validationResult.setStatus(mainIndication(subStatus));
			validationResult.setSubStatus(subStatus);
		}
	}
	
	public static void resetReportStatus(ValidationReport[] validationResults){
		for(ValidationReport validationResult : validationResults){
			validationResult.setStatus(mainIndication(SVAConstants.SubStatus.SUCCESS));
			validationResult.setSubStatus(SVAConstants.SubStatus.SUCCESS);
			// Clears the message too, so convertToXMLStructure then writes no text for these
			// reports.
			validationResult.setMessage("");
		}
	}
	
	/**
	 * The main indication the library configuration maps the sub status to; without a library
	 * configuration (not set up) the sub status' default.
	 */
	private static SVAConstants.Status mainIndication(SVAConstants.SubStatus subStatus){
		Configuration libraryConfiguration = ValidationFactory.getLibraryConfiguration();
		return libraryConfiguration == null ? subStatus.getDefaultMainIndication() : libraryConfiguration.getMainIndication(subStatus);
	}

	/**
	 * Sets the message of all related validation results to the passed string
	 * @param validationResults
	 * @param message
	 */
	public static void setMessage(ValidationReport[] validationResults, String message){
		for(ValidationReport validationResult : validationResults){
			validationResult.setMessage(message);
		}
	}

	/**
	 * Converts validation report data to XML data structure
	 * @param validationReport
	 * @param doc
	 * @param parentElement
	 */
	public static void convertToXMLStructure(ValidationReport validationReport, Document doc, Element parentElement){
		// Whitespace and apostrophes are removed so the name can serve as an XML element name.
		Element element = doc.createElement(validationReport.getValidationName().replaceAll("\\s", "").replaceAll("'", ""));
		parentElement.appendChild(element);
		
		// A null message would throw here; an empty message writes no text node.
		if(!validationReport.getMessage().equals("")){
			element.setTextContent(validationReport.getMessage());
		}
		element.setAttribute("indication", validationReport.getSubStatus().toString());
		// Recurses depth first, nesting sub reports under their parent element.
		for(ValidationReport elementResult : validationReport.getSubValidationReports()){
			convertToXMLStructure(elementResult, doc, element);
		}
	}
	
}
