/*
 * Holds the CRLs and OCSP responses used to check a XAdES signature's certificates. They can be
 * empty, taken from caller-supplied sets, or parsed from the signature's RevocationValues element.
 * Both getters return the stored set instances themselves.
 */
package iaik.ades.xades;

import iaik.ades.RevocationData;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class XAdESRevocationData implements RevocationData{
	private XAdESSignature signature;
	private Set<X509CRL> crlData;
	private Set<OCSPResponse> ocspData;

	public XAdESRevocationData(){
		this.signature = null;
		this.crlData = new HashSet<X509CRL>();
		this.ocspData = new HashSet<OCSPResponse>();
	}
	
	public XAdESRevocationData(Set<X509CRL> crlData, Set<OCSPResponse> ocspData){
		// The given sets are stored by reference, so later changes by the caller show through the
		// getters.
		this.crlData = crlData;
		this.ocspData = ocspData;
		this.signature = null;
	}
	
	public XAdESRevocationData(XAdESSignature signature){
		this.signature = signature;
		// If values is null, the NullPointerException raised in each block below leaves that set
		// empty instead of failing the constructor.
		RevocationValues values = XAdESUtil.getRevocationValues(this.signature);
		try{
			List<EncapsulatedCRLValue> crls = values.getCRLValues();
			Iterator<EncapsulatedCRLValue> i = crls.iterator();
			List<X509CRL> crls2 = new ArrayList<X509CRL>();
			while(i.hasNext()){
				crls2.add((X509CRL)i.next().getCRL());
			}
			// Wrapping in a HashSet drops CRLs that are equal under equals.
			this.crlData = new HashSet<X509CRL>(crls2);
		}catch(NullPointerException e){
			//ok - simply no CRL data
			this.crlData = new HashSet<X509CRL>();
		}
		try{
			List<EncapsulatedOCSPValue> ocsps = values.getOCSPValues();
			Iterator<EncapsulatedOCSPValue> i = ocsps.iterator();
			List<OCSPResponse> ocsps2 = new ArrayList<OCSPResponse>();
			while(i.hasNext()){
				try{
					// Each encapsulated value is parsed into a new OCSPResponse.
					ocsps2.add(new OCSPResponse(i.next().getOCSPResponse()));
				}catch (Exception e) {
					// unparsable OCSP responses are skipped
				}
			}
			// OCSP responses equal under equals are merged here, as with the CRLs.
			this.ocspData = new HashSet<OCSPResponse>(ocsps2);
		}catch(NullPointerException e){
			//ok - simply not OCSP data
			this.ocspData = new HashSet<OCSPResponse>();
		}
	}

	
	public Set<X509CRL> getCrlData() {
		return this.crlData;
	}
	

	public Set<OCSPResponse> getOcspData() {
		return this.ocspData;
	}

}
