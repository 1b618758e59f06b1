package iaik.pdf.parameters;

/**
 * This class encapsulates the properties for an timestamp
 * 
 *
 */
public class TimestampProperties {
	
	/**
	 * URL of the TSA server.
	 */
	private String tsaUrl_;
	
	/**
	 * Username for the TSA server
	 */
	private String tsaUsername_;
	
	/**
	 * Password for the TSA server
	 */
	private String tsaPw_;
	
	/**
	 * Digest algorithm to be used (e.g., "SHA-256").
	 * Optional.
	 */
	private String imprintDigestAlgorithm_;
	
	/**
	 * Create a new object without imprint digest algorithm
	 * and no username and password.
	 *  
	 * @param tsaUrl The URL of the TSA
	 */
	public TimestampProperties(String tsaUrl) {
		// Only the URL is set; credentials and the imprint algorithm stay null.
		this.tsaUrl_ = tsaUrl;
		this.tsaUsername_ = null;
		this.tsaPw_ = null;
		this.imprintDigestAlgorithm_ = null;
	}

	/**
	 * Create a new object without imprint digest algorithm.
	 *  
	 * @param tsaUrl The URL of the TSA
	 * @param tsaUsername The username (may be null)
	 * @param tsaPw The password (may be null)
	 */
	public TimestampProperties(String tsaUrl, String tsaUsername, String tsaPw) {
		this.tsaUrl_ = tsaUrl;
		this.tsaUsername_ = tsaUsername;
		this.tsaPw_ = tsaPw;
		// A null imprint algorithm is passed on to the timestamp utility unchanged.
		this.imprintDigestAlgorithm_ = null;	}
	
	/**
	 * Create a new object with the given imprint digest algorithm.
	 *  
	 * @param tsaUrl The URL of the TSA
	 * @param tsaUsername The username (may be null)
	 * @param tsaPw The password (may be null)
	 * @param imprintDigestAlgorithm The imprint digest algorithm to be used in the timestamp request (may be null)
	 */
	public TimestampProperties(String tsaUrl, String tsaUsername, String tsaPw, String imprintDigestAlgorithm) {
		// Nothing here is validated: a null or empty URL is rejected only by the
		// PdfSignatureParameters setters.
		this.tsaUrl_ = tsaUrl;
		this.tsaUsername_ = tsaUsername;
		this.tsaPw_ = tsaPw;
		this.imprintDigestAlgorithm_ = imprintDigestAlgorithm;
	}

	/**
	 * Get the URL of the TSA server.
	 * 
	 * @return The URL.
	 */
	public String getTsaUrl_() {
		return tsaUrl_;
	}

	/**
	 * Get the username of the TSA account.
	 * 
	 * @return The username (may be null)
	 */
	public String getTsaUsername_() {
		return tsaUsername_;
	}

	/**
	 * Get the password of the TSA account.
	 * 
	 * @return The password (may be null)
	 */
	public String getTsaPw_() {
		return tsaPw_;
	}
	
	/**
	 * Get the imprint digest algorithm.
	 * 
	 * @return The imprint digest algorithm (may be null)
	 */
	public String getImprintDigestAlgorithm_() {
		return imprintDigestAlgorithm_;
	}
	
	
}
