package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

/**
 * The SignatureTimeStamp PDF unsigned custom attribute.
 * <p>
 * It encloses the timestamp about signature value data.
 * 
 */
public class SignatureTimeStamp extends SignatureTimeStampToken {

	// the protected signature value of the signerInfo object to verify timestamp for.
	private byte[] signatureValue_;
	
	/**
	* Creates a SignatureTimeStamp object from the timestamp token (DER coded)
	* and the signatureValue data (which will be imprinted). 
	* @param timestampToken timestamp token
	* @param protectedSignatureValue the signature value the timestamp was taken over
	*/
	public SignatureTimeStamp(ASN1Object timestampToken, byte[] protectedSignatureValue) {
		super(timestampToken);
		// Stored as given. verifyTimeStampToken checks the token's imprint against these bytes.
		signatureValue_ = protectedSignatureValue;
	}

	/**
	* Creates a SignatureTimeStamp object from the timestamp token
	* (from CMS/SMIME module) and the signatureValue data (which will be imprinted). 
	* @param timestampToken timestamp token
	* @param protectedSignatureValue the signature value the timestamp was taken over
	*/
	public SignatureTimeStamp(SignatureTimeStampToken timestampToken, byte[] protectedSignatureValue) {
		// Rebuilt from the other token's ASN.1 form. Only the token is taken over; the signature
		// value comes from the parameter.
		super(timestampToken.toASN1Object());
		signatureValue_ = protectedSignatureValue;
	}


	/**
	 * Verifies the time stamp token against the given TSA certificate and the
	 * protected signature value.
	 * @param tsa_certificate the certificate of the time stamp authority
	 * @throws CmsCadesException if token could not be parsed
	 * @throws TspVerificationException if token could not be verified
	 */
	public void verifyTimeStampToken(X509Certificate tsa_certificate) 
			throws CmsCadesException, TspVerificationException {
	
		try {
			// The token is parsed again from this attribute's ASN.1 form on every call.
			TimeStampToken token = new TimeStampToken(this.toASN1Object());
			TimeStampTokenUtil.verifyTimestamp(token, tsa_certificate, signatureValue_);
		} catch (CMSException cmse) {
			throw new CmsCadesException("time stamp token could not be parsed.", cmse);
		} catch (CodingException coe) {
			throw new CmsCadesException("time stamp token could not be parsed.", coe);
		}
		
	}


	/**
	 * Returns the TimeStampToken object.
	 * @return TimeStampToken object.
	 * @throws CmsCadesException if token could not be parsed
	 */
	public TimeStampToken getTimeStampToken() throws CmsCadesException {
		
		try {
			// Each call returns a new, separately parsed TimeStampToken.
			return new TimeStampToken(this.toASN1Object());
		} catch (CMSException cmse) {
			throw new CmsCadesException("time stamp token could not be parsed.", cmse);
		} catch (CodingException coe) {
			throw new CmsCadesException("time stamp token could not be parsed.", coe);
		}
	}

}
