package iaik.ades.xades;

import iaik.ades.TimeStamp;
import iaik.ades.util.AdESUtil;
import iaik.esi.sva.validation.POEContainer;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationReport;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a wrapper-class implementing all time-stamps of an 
 * XML-Signature under the XAdESTimeStamps interface.
 * 
 */
public class XAdESTStamps implements XAdESTimeStamps {
	/**
	 * Each set is filled once in the constructor from the signature and is not refreshed
	 * afterwards.
	 */
	private Set<TimeStamp> signatureTimeStamps = null;
	private Set<TimeStamp> archiveTimeStamps = null;
	private Set<TimeStamp> refTimeStamps = null;
	private Set<TimeStamp> allDataObjTimeStamps = null;
	private Set<TimeStamp> indivDataObjTimeStamps = null;
	
	/**
	 * Constructor
	 * 
	 * @param sig - the signature whose time-stamps need to be extracted
	 */
	public XAdESTStamps(XAdESSignature sig)
	{
		//extracts all the time-stamps of the signature
		signatureTimeStamps = XAdESUtil.getSignatureTimeStamps(sig);
		archiveTimeStamps = XAdESUtil.getArchiveTimeStamps(sig);
		refTimeStamps = XAdESUtil.getRefTimeStamps(sig);
		allDataObjTimeStamps = XAdESUtil.getAllDataObjTimeStamps(sig);
		indivDataObjTimeStamps = XAdESUtil.getIndivDataObjTimeStamps(sig);
	}

	@Override
	//returns the archive time-stamps
	public Set<TimeStamp> getArchiveTimeStamps() {
		return archiveTimeStamps;
	}

	@Override
	//returns the signature time-stamps
	public Set<TimeStamp> getSignatureTimeStamps() {
		return signatureTimeStamps;
	}

	@Override
	//returns the refs-only time-stamps
	public Set<TimeStamp> getSigAndRefsTimeStamps() {
		// SigAndRefs and RefsOnly time-stamps share the same set, so both getters return identical
		// content.
		return refTimeStamps;
	}

	@Override
	//returns the refs-only time-stamps
	public Set<TimeStamp> getRefsOnlyTimeStamps() {
		return refTimeStamps;
	}

	@Override
	//returns the all-data-objects time-stamps
	public Set<TimeStamp> getAllDataObjectsTimeStamps() {
		return allDataObjTimeStamps;
	}

	@Override
	//returns the individual-data-object time-stamps
	public Set<TimeStamp> getIndividualDataObjectsTimeStamps() {
		// Returns a copy for individual time-stamps only; the other getters hand out the stored
		// sets themselves.
		return new HashSet<TimeStamp>(indivDataObjTimeStamps);
	}

	@Override
	//extracts POEs from the archive time-stamps using the supplied validation-data
	public POEContainer extractPOES(Date validationTime, ValidationData validationData,
			ValidationReport validationReport) {
		
		// The archive time-stamps are passed as a new list, so the stored set is not handed out to
		// POE extraction.
		return AdESUtil.extractPOEFromArchive(validationTime, validationData,
											new ArrayList<TimeStamp>(archiveTimeStamps), validationReport);
	}
}
