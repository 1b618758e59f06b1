package iaik.ades.xades;

import iaik.ades.CertificateValidationData;
import iaik.ades.TimeStamp;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * This class represents a time-stamp object for XAdES signatures.
 * 
 */
public class XAdESTStamp implements TimeStamp{

	/**
	 * The signing certificate of the time-stamp
	 */
	private X509Certificate signatureCertificate;
	
	/**
	 * The certificate-validation data of the time-stamp
	 */
	private CertificateValidationData certificateValidationData;
	
	/**
	 * The signing time of the time-stamp
	 */
	private Date signingTime;
	
	/**
	 * The validation status of the time-stamp (valid/invalid)
	 */
	private boolean timeStampValid;
	
	/**
	 * The signature algorithm used for generation of the time-stamp
	 */
	private String signatureAlgorithm;
	
	/**
	 * The time-stamp itself
	 */
	private Object timeStamp;
	
	/**
	 * Constructor
	 * 
	 * @param cert - signing certificate of the time-stamp
	 * @param certvaldata - certificate-validation data of the time-stamp
	 * @param signdate - signing time of the time-stamp
	 * @param valid - validation status of the time-stamp (valid or not)
	 * @param algo - signature algorithm used for generation of the time-stamp
	 * @param original - the time-stamp itself
	 */
	public XAdESTStamp(X509Certificate cert,
					CertificateValidationData certvaldata,
					Date signdate,
					boolean valid,
					String algo,
					Object original)
	{
		// The values are stored as given without checks; null arguments are returned unchanged by
		// the getters.
		signatureCertificate=cert;
		certificateValidationData=certvaldata;
		signingTime=signdate;
		timeStampValid=valid;
		signatureAlgorithm=algo;
		// Holds the library time-stamp object; callers cast it to the concrete XAdES time-stamp
		// type they expect.
		timeStamp=original;
	}
	
	@Override
	public X509Certificate getSignatureCertificate() {
		return signatureCertificate;
	}

	@Override
	public CertificateValidationData getSignatureCertificateValidationData() {
		return certificateValidationData;
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	@Override
	public boolean isTimeStampValid() {
		return timeStampValid;
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}


	@Override
	public Object getTimeStamp() {
		return timeStamp;
	}
}
