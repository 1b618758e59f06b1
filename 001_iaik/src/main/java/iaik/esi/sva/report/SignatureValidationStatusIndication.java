/*
 * Pairs a main status, fixed at construction, with an optional sub status for one validation
 * result. The sub indication stays null until setSubIndication is called, so readers must handle
 * null.
 */
package iaik.esi.sva.report;

import iaik.esi.sva.SVAConstants;

public class SignatureValidationStatusIndication implements ValidationElement {

	private SVAConstants.Status mainIndication;
	private SVAConstants.SubStatus subIndication;
  
	public SignatureValidationStatusIndication(SVAConstants.Status mainIndication){
		this.mainIndication = mainIndication;
	}
	
	public SVAConstants.Status getMainIndication() {
	    return mainIndication;
	}

	public SVAConstants.SubStatus getSubIndication() {
	    return subIndication;
	}
	
	public void setSubIndication(SVAConstants.SubStatus subIndication) {
		this.subIndication = subIndication;
	}
}
