/*
 * Copies the certificates, CRLs and OCSP responses carried in an AdES signature's validation data
 * into arrays. Each method follows a chain of getters from the signature. If the signature or any
 * object along that chain is null, the NullPointerException is caught and null is returned instead
 * of an array.
 */
package iaik.esi.sva.util;

import iaik.ades.AdESSignature;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Set;

public class AdESUtil {
			
	@SuppressWarnings("unchecked")
	public static X509Certificate[] extractSuppliedCertificates(AdESSignature sig) {
		X509Certificate[] certs = null;
		try {
			Set<X509Certificate> suppliedCerts = sig.getCertificateValidationData().getCertificateData();
			// An empty set gives a zero-length array, so callers must tell null (no data
			// reachable) apart from empty (data present but empty).
			certs = suppliedCerts.toArray(new X509Certificate[suppliedCerts.size()]);
		} catch (NullPointerException e) {
			// Fall through
		}
		return certs;
	}

	@SuppressWarnings("unchecked")
	public static X509CRL[] extractSuppliedCRLs(AdESSignature sig) {
		X509CRL[] CRLs = null;

		try {
			Set<X509CRL> suppliedCRLs = sig.getCertificateValidationData().getRevocationData().getCrlData();
			CRLs = suppliedCRLs.toArray(new X509CRL[suppliedCRLs.size()]);
		} catch (NullPointerException e) {
			// Fall through
		}
		return CRLs;
	}

	@SuppressWarnings("unchecked")
	public static OCSPResponse[] extractSuppliedOCSPResponses(AdESSignature sig) {
		OCSPResponse[] ocspResponses = null;
		try {
			Set<OCSPResponse> suppliedOCSPResponses = sig.getCertificateValidationData().getRevocationData().getOcspData();
			ocspResponses = suppliedOCSPResponses.toArray(new OCSPResponse[suppliedOCSPResponses.size()]);
		} catch (NullPointerException e) {
			// Fall through
		}
		return ocspResponses;
	}

}
