package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.POEFormat;
import iaik.ades.POEType;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A POE container. Contains already existing POEs introduced by the user, and
 * extracted from the signature. The container is filled and further used by the 
 * Long Term Validation algorithm.</p>
 * 
 * <p>There are 2 general kinds of POEs: POEFormats and POEs of certificates, 
 *  CRLs, OCSP responses and signatures.</p>
 *
 */
public class POEContainer {
	
	/**
	 * POE formats
	 */
	protected Map<POEType, POEFormat> poes = new HashMap<POEType, POEFormat>();
	
	/**
	 * Maps containing certificate POEs
	 */
	protected Map<X509Certificate, Date> certPoes = new HashMap<X509Certificate, Date>();
	
	/**
	 * Maps containing CRLs POEs
	 */
	protected Map<X509CRL, Date> crlPoes = new HashMap<X509CRL, Date>();
	
	/**
	 * Maps containing OCSP responses POEs
	 */
	protected Map<OCSPResponse, Date> ocspPoes = new HashMap<OCSPResponse, Date>();
	
	/**
	 * Signature POEs; the first entry is the time from the signature-with-time validation.
	 */
	protected Map<AdESSignature, Date> adesPoes = new HashMap<AdESSignature, Date>();
	
	public POEContainer() {
	}

	
	public void addPOE(X509Certificate cert, Date poe) {
		addEarliest(this.certPoes, cert, poe);
	}
	
	public void addPOE(X509CRL crl, Date poe) {
		addEarliest(this.crlPoes, crl, poe);
	}
	
	public void addPOE(OCSPResponse ocsp, Date poe) {
		addEarliest(this.ocspPoes, ocsp, poe);
	}
	
	public void addPOE(AdESSignature sig, Date poe) {
		addEarliest(this.adesPoes, sig, poe);
	}
	
	private static <K> void addEarliest(Map<K, Date> poeMap, K key, Date poe) {
		// For the same key the POE with the earliest date is kept, as in
		// addPOE(POEFormat).
		Date existing = poeMap.get(key);
		if (existing == null || (poe != null && poe.before(existing))) {
			poeMap.put(key, poe);
		}
	}
	
	public void addPOE(POEFormat poefrmt) {
		// NOTE: if there already is a POFormat for the same POEType
		//        then the one with earlier POE-time is kept into the container
		//       (basically a POEType listed in this container shall have the poes-map
		//       containing the POEFormat with the earliest POE date (for that POEType)!)
		if (!poes.containsKey(poefrmt.getPOEType())) {
			poes.put(poefrmt.getPOEType(), poefrmt);
		} else {
			// Replaced only when the new time is strictly earlier, so on a tie the first entry
			// stays.
			if (poes.get(poefrmt.getPOEType()).getTime().after(poefrmt.getTime())) {
				poes.remove(poefrmt.getPOEType());
				poes.put(poefrmt.getPOEType(), poefrmt);
			}
		}
	}
	
	/**
	 * addAll goes through the same addPOE rules as single additions.
	 */
	public void addAll(POEContainer cont) {
		for(POEType poe : cont.poes.keySet()) {
			addPOE(cont.poes.get(poe));
		}
		
		for(X509Certificate cert : cont.certPoes.keySet()) {
			addPOE(cert, cont.certPoes.get(cert));
		}
		
		for(X509CRL crl : cont.crlPoes.keySet()) {
			addPOE(crl, cont.crlPoes.get(crl));
		}
		
		for(OCSPResponse ocsp : cont.ocspPoes.keySet()) {
			addPOE(ocsp, cont.ocspPoes.get(ocsp));
		}
		
		for(AdESSignature sig : cont.adesPoes.keySet()) {
			addPOE(sig, cont.adesPoes.get(sig));
		}
	}
	
	public Date getPOEbyCert(X509Certificate cert, ValidationObject valObj) {
		if (certPoes.containsKey(cert)) {
			return certPoes.get(cert);
		}
		// With no POE recorded, the current strategy time is returned, so callers never get null.
		return valObj.getTimeStrategy().getTime();
	}
	
	public Date getPOEbyCRL(X509CRL crl, ValidationObject valObj) {
		if (crlPoes.containsKey(crl)) {
			return crlPoes.get(crl);
		}
		return valObj.getTimeStrategy().getTime();
	}
	
	public Date getPOEbyOCSP(OCSPResponse ocsp, ValidationObject valObj) {
		if (ocspPoes.containsKey(ocsp)) {
			return ocspPoes.get(ocsp);
		}
		return valObj.getTimeStrategy().getTime();
	}
	
	public Date getPOEbyAdESSignature(AdESSignature sig, ValidationObject valObj) {
		if (adesPoes.containsKey(sig)) {
			return adesPoes.get(sig);
		}
		return valObj.getTimeStrategy().getTime();
	}
	
	public Date getPOEbyType(POEType type, ValidationObject valObj) {
		if (poes.containsKey(type)) {
			return poes.get(type).getTime();
		}
		return valObj.getTimeStrategy().getTime();
	}

	public boolean isEmpty() {
		if (!(poes.isEmpty()))
			return false;
		if (!(adesPoes.isEmpty()))
			return false;
		if (!(certPoes.isEmpty()))
			return false;
		if (!(crlPoes.isEmpty()))
			return false;
		if (!(ocspPoes.isEmpty()))
			return false;
        return true;
	}
	
    public boolean POEFormatisEmpty() {
        return poes.isEmpty();
    }

	public boolean POECertIsEmpty() {
		return certPoes.isEmpty();
	}

	public boolean POECrlIsEmpty() {
		return crlPoes.isEmpty();
	}

	public boolean POEOcspIsEmpty() {
		return ocspPoes.isEmpty();
	}

	public boolean POEAdESIsEmpty() {
		return adesPoes.isEmpty();
	}
}
