/*
 * Turns validated archive timestamps into proof-of-existence (POE) entries and builds lookup maps
 * for CRLs and OCSP responses. extractPOEFromArchive validates the given archive timestamps at a
 * fixed time. For each timestamp the report marks as trusted, it records the signature, its signer
 * certificate and all certificates, CRLs and OCSP responses from the signature's validation data
 * as existing at that timestamp's signing time. The two map builders index revocation data for
 * lookup, with CRL keys produced by crlKey.
 */
package iaik.ades.util;

import iaik.ades.AdESSignature;
import iaik.ades.POEFormatImpl;
import iaik.ades.POEType;
import iaik.ades.RevocationData;
import iaik.ades.TimeStamp;
import iaik.asn1.structures.Name;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.validation.POEContainer;
import iaik.esi.sva.validation.TSTValidation;
import iaik.esi.sva.validation.TSTValidationReport;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdESUtil {

	private AdESUtil(){
		
	}

	public static POEContainer extractPOEFromArchive(Date validationTime, ValidationData data, List<TimeStamp> archiveTs, ValidationReport report){
		AdESSignature sig = data.getAdESSignature();
		// An empty timestamp list returns an empty container at once, so no validation runs and
		// nothing is added to the report.
		if(archiveTs.isEmpty()){
			return new POEContainer();
		}
		TSTValidationReport tstReport = new TSTValidationReport("Archive Timestamp extraction/validation");
		tstReport.addCandidateTimeStamps(archiveTs);
		TSTValidation tst = (TSTValidation)ValidationFactory.getValidation(ValidationFactory.InternalValidation.TST);
		// Validation is pinned to the caller's validationTime rather than to any time the
		// validator would choose itself.
		tst.setTimeStrategy(new SpecificTimeStrategy(validationTime));
		tst.enableDeleteSubsequent();
		
		try{
			// If validation throws, an empty container is returned and tstReport is never added to
			// the caller's report.
			tst.validate(data, tstReport);
		}catch (ValidationException e) {
			// silently ignored
			return new POEContainer();
		}
		POEContainer container = new POEContainer();
		// Only the timestamps the report lists as trusted contribute POEs; rejected candidates are
		// dropped here.
		List<TimeStamp> archiveList = tstReport.getTrustedTimeStamps();
		
		//add sign time, signature value and signature certificate
		Set<X509Certificate> signCerts = sig.getCertificateValidationData().getCertificateData();
		Set<X509CRL> crl = sig.getCertificateValidationData().getRevocationData().getCrlData(); 
		Set<OCSPResponse> ocsps = sig.getCertificateValidationData().getRevocationData().getOcspData();
		for (TimeStamp timeStamp : archiveList) {
			Date archiveTime = timeStamp.getSigningTime();
			String algorithm = timeStamp.getSignatureAlgorithm();
			POEType type = POEType.ARCHIVE;
			X509Certificate tsCert = timeStamp.getSignatureCertificate();
			Set<X509Certificate> certs = timeStamp.getSignatureCertificateValidationData().getCertificateData();
			RevocationData rev = timeStamp.getSignatureCertificateValidationData().getRevocationData();
			// The same signature objects are passed to addPOE once per trusted timestamp, each
			// time with that timestamp's own signing time, so two trusted timestamps give each
			// object two POE entries.
			container.addPOE(sig, archiveTime);
			container.addPOE(sig.getSignerCertificate(), archiveTime);
			for (X509Certificate cert : signCerts) {
				container.addPOE(cert, archiveTime);
			}
			for (X509CRL c : crl) {
				container.addPOE(c, archiveTime);
			}
			for (OCSPResponse o : ocsps) {
				container.addPOE(o, archiveTime);
			}
			// Besides the objects it covers, each trusted timestamp is recorded itself as an
			// ARCHIVE POE, carrying its algorithm, its signing certificate and its own certificate
			// and revocation data.
			container.addPOE(new POEFormatImpl(archiveTime, algorithm, type, tsCert,certs,rev));
		}
		// The sub-report is attached only on the successful path, after all POEs are collected.
		report.addReport(tstReport);
		return container;
	}
	
	/**
	 * Builds a lookup map, matching the normalized issuer name combined with the
	 * reason flags of the issuing distribution point and the CRL.
	 * 
	 * @param crls - a collection of given CRLs
	 * @return a map with the CRL keys as keys and the {@link X509CRL} objects as values
	 */
	public static Map<String,X509CRL> buildCRLRevocationData(Collection<X509CRL> crls){
		Map<String,X509CRL> map = new HashMap<String, X509CRL>();
		for (X509CRL crl : crls) {
			// CRLs sharing a key overwrite earlier ones, so the last one wins. When crlKey fails
			// it returns null, HashMap accepts that null key, and all such CRLs collapse into one
			// entry.
			map.put(crlKey(crl), crl);
		}
		return map;
	}
	
	/**
	 * Builds a map matching ReqCert elements with the {@link OCSPResponse}.
	 * 
	 * @param ocsp - a collection of given OCSP responses
	 * @return a map with {@link ReqCert} as keys and the {@link OCSPResponse} objects as values
	 */
	public static Map<ReqCert,OCSPResponse> buildOCSPRevocationData(Collection<OCSPResponse> ocsp){
		Map<ReqCert,OCSPResponse> map = new HashMap<ReqCert,OCSPResponse>();
		for (OCSPResponse resp : ocsp) {
			// Each response is cast to BasicOCSPResponse. Every single response inside it maps its
			// ReqCert to the whole OCSPResponse, so a later response with an equal ReqCert
			// replaces an earlier one.
			BasicOCSPResponse basicResponse = (BasicOCSPResponse)resp.getResponse();
			for (SingleResponse response : basicResponse.getSingleResponses()) {
				map.put(response.getReqCert(), resp);
			}
		}
		return map;
	}
	
	private static String crlKey(X509CRL crl){
		// The value stays -1 when the CRL has no issuing distribution point. A CRL from issuer
		// name N without that extension is therefore keyed as N followed by "-1", keeping it apart
		// from CRLs whose extension supplies reason flags.
		int reasonFlags=-1;
		try {
			IssuingDistributionPoint idp = (IssuingDistributionPoint)crl.getExtension(IssuingDistributionPoint.oid);
			if (idp!=null){
				reasonFlags = idp.getReasonFlags(); 
			}
		} catch (X509ExtensionInitException e) {
			// A null key is returned, and the caller stores it as a map key.
			return null;
		}
		try {
			return NameUtils.getNormalizedName((Name)crl.getIssuerDN())+reasonFlags;
		} catch (UtilsException e) {
			return null;
		}
	}
}
