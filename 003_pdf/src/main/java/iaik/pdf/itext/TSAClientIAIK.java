/*
 * Implements iText's TSAClient by passing each request to TimeStampTokenUtil with the configured
 * TSA URL, optional credentials and digest algorithm. iText hashes the data with the digest from
 * getMessageDigest, then hands the resulting imprint to getTimeStampToken. The same
 * digestAlgorithm field serves both calls, so the imprint algorithm named in the request always
 * matches the digest that produced it.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.security.TSAClient;

import iaik.cms.CMSException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class TSAClientIAIK implements TSAClient {

	protected String tsaURL;
	protected String tsaUsername;
	protected String tsaPassword;
	protected int tokSzEstimate;
	protected String digestAlgorithm;
	
	/**
	 * Used by the short constructors, so a client built with only a URL hashes with SHA-1.
	 */
	private static final String defaultDigestAlgorithm = "SHA-1";
	/**
	 * Token size estimate in bytes that the short constructors report to iText.
	 */
	private static final int defaultTokenSzEstimate = 4192;
	
	public TSAClientIAIK(String url) {
		this(url, null, null, defaultTokenSzEstimate, defaultDigestAlgorithm);
	}
	
	public TSAClientIAIK(String url, String username, String password) {
		this(url, username, password, defaultTokenSzEstimate, defaultDigestAlgorithm);
	}

	/**
	 * No argument is checked here; a null URL or algorithm only fails once a token or digest is
	 * requested.
	 */
	public TSAClientIAIK(String url, String username, String password, int tokSzEstimate, String digestAlgorithm) {
		tsaURL = url;
		tsaUsername = username;
		tsaPassword = password;
		this.tokSzEstimate = tokSzEstimate;
		this.digestAlgorithm = digestAlgorithm;
	}
	
	@Override
	public int getTokenSizeEstimate() {
		return tokSzEstimate;
	}
	
	@Override
    public byte[] getTimeStampToken(byte[] imprint)
            throws PdfSignatureException, TspVerificationException {
		TimeStampToken token;
		try {
			// The imprint is already a hash, so the algorithm name passed along must be the one
			// getMessageDigest used.
			token = TimeStampTokenUtil.getTimeStampToken(imprint, digestAlgorithm, tsaURL, tsaUsername, tsaPassword);
			return token.getEncoded();
		} catch (CMSException ce) {
			// Encoding failures and token creation failures are both reported as
			// PdfSignatureException, each with its own message.
			throw new PdfSignatureException("time stamp token could not be encoded.", ce);
		} catch (CmsCadesException e) {
			throw new PdfSignatureException("errors occurred during creation of timestamp token.", e);
		}
	}
	
	@Override
    public MessageDigest getMessageDigest() throws GeneralSecurityException {
		MessageDigest md;
		// The IAIK provider is tried first; if it is not installed or lacks the algorithm, any
		// registered provider is used instead. If none supports the algorithm, that second
		// NoSuchAlgorithmException reaches the caller.
		try {
			md = MessageDigest.getInstance(digestAlgorithm, "IAIK");
		} catch (NoSuchProviderException e) {
			md = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			md = MessageDigest.getInstance(digestAlgorithm);
		}
		return md;
	}
}
