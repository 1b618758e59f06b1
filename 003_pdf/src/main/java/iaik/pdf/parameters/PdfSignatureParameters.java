package iaik.pdf.parameters;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.pdf.cmscades.SignatureTimestampEncodeListener;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Vector;

/**
 * Abstract class specifying the signature parameters. These are all parameters 
 * that are provided to the external signing implementation.
 * 
 */
public abstract class PdfSignatureParameters extends SignatureParameters {
	
	/**
	 * These three strings are only stored and returned here; nothing in these classes validates or
	 * encodes them.
	 */
	private String reason_ = null;
	private String contact_ = null;
	private String location_ = null;
	
	private Constants.SubFilter subfilter_;

	protected CRL[] crls_;    
	protected OCSPResponse[] ocspResponses_;
	protected String ocspUrl_;
	protected PrivateKey ocspRequestorKey_;
	protected X509Certificate[] ocspRequestorCertChain_;
	
	 
	
	/**
	 * Length in bytes of the value that needs enough space for the signature.
	 */
	protected int estLength_ = 0;
	
	/**
	 * The parent constructor creates the two empty timestamp lists, so the list-based getters
	 * never see null.
	 */
	protected PdfSignatureParameters() {
		super();
	}
	
	/**
	 * Set the signature encoding. Must be set before adding a timestamp.
	 * @param signatureEncoding 
	 */
	protected void setSignatureEncoding(Constants.SubFilter signatureEncoding) {
		subfilter_ = signatureEncoding;		
	}
	
	/**
	 * Set the signature reason.
	 *  
	 * @param reason Reason for signing.
	 */	
	public void setSignatureReason(String reason) {
		reason_ = reason;
	}
	
	/**
	 * Set the signature location.
	 * 
	 * @param location Signing location.
	 */
	public void setSignatureLocation(String location) {
		location_ = location;
	}
	
	/**
	 * Set the signature contact info.
	 * 
	 * @param contactinfo Signature contact info.
	 */
	public void setSignatureContactInfo(String contactinfo) {
		contact_ = contactinfo;
	}
	
	/**
	 * Set the hash algorithm for the signature.
	 * 
	 * @param hashAlgorithm The hash algorithm name.
	 * Must not be the name of the signature algorithm (e.g., "SHA256withRSA").
	 */
	@Override
	public void setDigestAlgorithm(String hashAlgorithm) {
		// The name is passed to the parent even when the lookup below fails, so getDigestAlgorithm
		// returns exactly what was set.
		super.setDigestAlgorithm(hashAlgorithm);
		
		// A flat 400 bytes is reserved on every call, on top of any digest-specific amount added
		// below.
		int digestLength = 400;
		try {
			if (hashAlgorithm != null) {
				AlgorithmID mdID = AlgorithmID.getAlgorithmID(hashAlgorithm);
				MessageDigest md = mdID.getMessageDigestInstance();
				// Adds the digest length plus the DER size of the algorithm identifier; for
				// SHA-256 that is 32 bytes plus the encoded identifier.
				estLength_ += md.getDigestLength() + DerCoder.encode(mdID.toASN1Object()).length;
			}
		} catch (NoSuchAlgorithmException ex) {
		}

		// The estimate only grows: calling this method again adds to estLength_ rather than
		// replacing the earlier amount.
		estLength_ += digestLength;		
	}
	
	/**
	 * Set various revocation information that should be added to the 
	 * signature and take the length into account.
	 * 
	 * @param crls Array of CRLs.
	 */
	public void setCrls(CRL[] crls) {
		// A null array fails in the loop with a NullPointerException after the field has already
		// been stored.
		this.crls_ = crls;
		for (CRL crl : crls) {
			try {
				// The cast requires every element to be an X509CRL; any other CRL type throws
				// ClassCastException.
				estLength_ += ((X509CRL)crl).getEncoded().length;
			} catch (CRLException ex) {			
				// If a CRL cannot be encoded, 500 bytes are reserved in place of its real size.
				estLength_ += 500;			
			}
		}
	}
	
	/**
	 * Set various revocation information that should be added to the 
	 * signature and take the length into account.
	 * 
	 * @param ocspResponses Array of revocation information.
	 */
	public void setOcspResponses(OCSPResponse[] ocspResponses) {
		this.ocspResponses_ = ocspResponses;
		// The estimate grows by the encoded size plus 10 bytes for each response; a null array
		// throws after the field is stored.
		for (OCSPResponse ocspResp : ocspResponses) {
			estLength_ += ocspResp.getEncoded().length;
			estLength_ += 10;
		}
	}
	
	/**
	 * Set the URL of the OCSP responder. If set, an OCSP response will be
	 * requested for the signer certificate with an unsigned request.
	 * 
	 * @param ocspUrl URL of the OCSP responder.
	 */
	public void setOcspUrl(String ocspUrl) {
		this.ocspUrl_ = ocspUrl;
		// 4192 bytes are reserved for the response that will be fetched later, since its size is
		// unknown when this is set.
		estLength_ += 4192;
	}
	
	/**
	 * Set the URL of the OCSP responder. If set, an OCSP response will be
	 * generated, which must be signed by the requestorKey/ requestorCerts.
	 * If no key/ certificates are set, an unsigned request is send.
	 * 
	 * @param ocspUrl URL of the OCSP responder.
	 * @param requestorKey Private key that signs the OCSP request.
	 * The key must match the public key of the certificate provided 
	 * as first element in requestorCerts.
	 * @param requestorCerts Certificate chain of the signer of the OCSP request.
	 * The chain must not contain the trust anchor.
	 * @throws PdfSignatureException
	 */
	public void setOcspUrl(String ocspUrl, PrivateKey requestorKey, X509Certificate[] requestorCerts) throws PdfSignatureException {
		// A key without a certificate chain is rejected before any field changes; certificates
		// without a key are accepted, and the request then goes out unsigned.
		if (requestorKey != null && (requestorCerts == null || requestorCerts.length==0)) {
			throw new PdfSignatureException("Requestor certificates must be set for signing the OCSP request!");
		}
		this.ocspUrl_ = ocspUrl;
		this.ocspRequestorKey_ = requestorKey;
		this.ocspRequestorCertChain_ = requestorCerts;
		// Each call adds another 4192 bytes, so setting the URL twice reserves space twice.
		estLength_ += 4192;
	}
	
	/**
	 * Set the details for the timestamp signature. The time stamp is added as
	 * unsigned attribute to the signature.
	 * 
	 * @param tsaUrl URL of the TSA for signing the timestamp
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @throws PdfSignatureException
	 */
	public void setTsaDetails(String tsaUrl, String username, String password) throws PdfSignatureException {
		setSignatureTimestampProperties(tsaUrl, username, password, null);
	}
	
	/**
	 * Set the details for the timestamp signature. The time stamp is added as
	 * unsigned attribute to the signature.
	 * The existing timestamps are reset and a new list is started.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @throws PdfSignatureException
	 */
	public void setSignatureTimestampProperties(String tsaUrl, String username, String password) throws PdfSignatureException {
		setSignatureTimestampProperties(tsaUrl, username, password, null);
	}
	
	/**
	 * Set the details for the timestamp signature. The time stamp is added as
	 * unsigned attribute to the signature.
	 * The existing timestamps are reset and a new list is started.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @param imprintDigestAlgorithm Digest algorithm to be used.
	 * @throws PdfSignatureException 
	 */
	public void setSignatureTimestampProperties(String tsaUrl, String username, String password, String imprintDigestAlgorithm) throws PdfSignatureException {
		// An empty URL is rejected here, because later code treats a null or empty first URL as
		// "no signature timestamp".
		if (tsaUrl==null || tsaUrl.equals("")) {
			throw new PdfSignatureException("TSA URL must not be empty!");
		} else {
			super.setSignatureTimestampProps(tsaUrl, username, password, imprintDigestAlgorithm);
			// The list is reset, but the estimate keeps any earlier timestamp reservation and adds
			// another 4192 bytes.
			estLength_ += 4192;
		}
	}
	
	/**
	 * Set the details for the content timestamp signature. 
	 * The time stamp is added as signed attribute to the signature.
	 * The existing content timestamps are reset and a new list is started.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @throws PdfSignatureException 
	 */
	public void setContentTimestampProperties(String tsaUrl, String username, String password) throws PdfSignatureException {
		// The same empty-URL rule applies as for signature timestamps; the parent clears and
		// restarts the content list.
		if (tsaUrl==null || tsaUrl.equals("")) {
			throw new PdfSignatureException("TSA URL must not be empty!");
		} else {
			super.setContentTimestampProps(tsaUrl, username, password);
			estLength_ += 4192;
		}
	}

	/**
	 * Add the signaturePolicy identifier.
	 * 
	 * @param policyIdentifier Policy identifier for the signature.
	 */
	public void addSignaturePolicyIdentifier(SignaturePolicyIdentifier policyIdentifier) {
		super.addSignaturePolicyId(policyIdentifier);
		
		try {
			// The reserved size is the DER length of the policy identifier; 1000 bytes are used if
			// encoding fails. Calling this method again replaces the identifier but still adds to
			// the estimate.
			estLength_ += DerCoder.encode(policyIdentifier.toASN1Object()).length;
		} catch (CodingException ex) {
			estLength_ += 1000;
		}
	}
	
	/**
	 * Add a timestamp token to the list of unsigned attributes.
	 * Additionally to the existing timestamps.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @throws PdfSignatureException 
	 */
	public void addSignatureTimestampProperties(String tsaUrl, String username, String password) throws PdfSignatureException {
		addSignatureTimestampProperties(tsaUrl, username, password, null);
	}
	
	/**
	 * Add a timestamp token to the list of unsigned attributes.
	 * Additionally to the existing timestamps.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @param imprintDigestAlgorithm Digest algorithm to be used.
	 * @throws PdfSignatureException 
	 */
		public void addSignatureTimestampProperties(String tsaUrl, String username, String password, String imprintDigestAlgorithm) throws PdfSignatureException {
			// Each accepted URL appends an entry and reserves 4192 bytes, one per token that will
			// be requested.
			if (tsaUrl==null || tsaUrl.equals("")) {
				throw new PdfSignatureException("TSA URL must not be empty!");
			} else {
				super.addSignatureTimestampProps(tsaUrl, username, password, imprintDigestAlgorithm);
				estLength_ += 4192;
			}
		}
	
	/**
	 * Add a content timestamp token to the list of signed attributes.
	 * Additionally to the existing timestamps.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @throws PdfSignatureException 
	 */
	public void addContentTimestampProperties(String tsaUrl, String username, String password) throws PdfSignatureException {
		if (tsaUrl==null || tsaUrl.equals("")) {
			throw new PdfSignatureException("TSA URL must not be empty!");
		} else {
			super.addContentTimestampProps(tsaUrl, username, password);
			estLength_ += 4192;
		}
	}

	public Constants.SubFilter getSignatureEncoding() {
		return subfilter_;
	}

	public String getSignatureReason() {
		return reason_;
	}
	
	public String getSignatureLocation() {
		return location_;
	}
	
	public String getSignatureContactInfo() {
		return contact_;
	}
		
	/**
	 * The sum of all amounts added by the setters since construction; the signing code can use it
	 * to size the space reserved for the signature.
	 */
	public int getEstimatedLength() {
		return estLength_;
	}
	
	/**
	 * @return the crls
	 */
	public CRL[] getCrls() {
		return crls_;
	}

	/**
	 * @return the ocspUrl_
	 */
	public String getOcspUrl() {
		return ocspUrl_;
	}

	/**
	 * Get the URL of the TSA server.
	 * TODO: Get the URL of the timestamp server for content-timestamps.
	 * 
	 * @return The URL of the TSA server
	 */
	@Override
	public String getTsaUrl() {
		// Widens the protected parent getter to public; it returns only the first
		// signature-timestamp entry.
		return super.getTsaUrl();
	}
	
	/**
	 * Get the username of the TSA account.
	 * TODO: Get the username of the timestamp server for content-timestamps.
	 * 
	 * @return The username of the TSA account.
	 */
	@Override
	public String getTsaUsername() {
		return super.getTsaUsername();
	}
	
	/**
	 * Get the password of the TSA account
	 * TODO: Get the password of the TSA account for of the timestamp server for content-timestamps.
	 * 
	 * @return The password of the TSA account
	 */
	@Override
	public String getTsaPw() {
		return super.getTsaPw();
	}
	
	/**
	 * Get the imprint digest algorithm.
	 * 
	 * @return The imprint digest algorithm
	 */
	@Override
	public String getTspImprintDigestAlgorithm() {
		return super.getTspImprintDigestAlgorithm();
	}
	
	/**
	 * Get the list of timestamp properties for the signature timestamps.
	 * 
	 * @return The timestamp properties.
	 */
	public TimestampProperties[] getSignatureTimestampProperties() {
		// The parent returns a new array, so changes to the returned array do not affect the
		// stored list.
		return super.getSignatureTimestampProps();
	}
	
	/**
	 * Retrieve the signed signer info attributes.
	 * 
	 * If CRLs or OCSP responses have been set, the ADBE revocation AV is added.
	 * If an OCSP URL has been set, an OCSP response is generated for the 
	 * signer certificate and the ADBE revocation AV is added.
	 *       
	 * @param signedData The SignedData structure.
	 * @param signerInfo The SignerInfo.
	 * @param signerCertificateChain The certificate chain of the signer.
	 * @return The vector with the signed signer info attributes.
	 * @throws CmsCadesException
	 */
	@Override
	public Vector<Attribute> getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] signerCertificateChain) throws CmsCadesException {
		Vector<Attribute> attributes = super.getSignedSignerInfoAttributes(signedData, signerInfo, signerCertificateChain);

		// The revocation attribute is added only when at least one source is present; the array
		// checks skip both null and empty arrays.
		if ((crls_ != null && crls_.length != 0)
			|| (ocspUrl_!=null && ocspUrl_.length()>0) 
			|| (ocspResponses_!=null && ocspResponses_.length != 0)) {
			RevocationInfoArchival revInfos = new RevocationInfoArchival();
			
			if (crls_ != null) {
				for (CRL element : crls_) {
					revInfos.addCrl(element);	
				}	
			}
	
			// Unlike the check above, an empty non-null URL passes this test and still triggers an
			// OCSP request.
			if (ocspUrl_ != null) {
				
				// The request needs the issuer at index 1 together with the signer at index 0, so
				// a chain with only the end-entity certificate is rejected.
				if (signerCertificateChain.length < 2) {
					throw new CmsCadesException("At least EE and ca certificates are needed for OCSP Validation");
				}
				
				OCSPResponse ocspResponse;  
				// A signed request is used only when a requestor key was given; setOcspUrl has
				// already ensured that a chain accompanies the key.
				if (ocspRequestorKey_ != null) {
					ocspResponse = OcspResponseUtil.createOcspResponse(
						signerCertificateChain[0], signerCertificateChain[1], ocspUrl_, ocspRequestorKey_, ocspRequestorCertChain_);
				} else {
					ocspResponse = OcspResponseUtil.createOcspResponse(
						signerCertificateChain[0], signerCertificateChain[1], ocspUrl_);
				}
	
				revInfos.addOcspResponse(ocspResponse);
			}
			
			// Preset responses are appended after the freshly fetched one, so both can appear in
			// the same attribute.
			if (ocspResponses_ != null) {
				for (OCSPResponse ocspResp : ocspResponses_) {
					revInfos.addOcspResponse(ocspResp);
				}
	
			}
	
			// Create the corresponding attribute
			attributes.add(new Attribute(ObjectID
					.getObjectID(RevocationInfoArchival.ID_ADBE_REVOCATION),
					new ASN1Object[] { revInfos.toASN1Object() }));
		}

		return attributes;
	}

	/**
	 * Retrieve the unsigned signer info attributes (signature timestamp, if set).
	 * 
	 * @param signedData The SignedData structure.
	 * @param signerInfo The SignerInfo.
	 * @param signerCertificateChain The certificate chain of the signer.
	 * @return The vector with the unsigned signer info attributes.
	 * @throws CmsCadesException
	 */	
	@Override
	public Vector<Attribute> getUnsignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] signerCertificateChain) throws CmsCadesException {
				
		try {
			Vector<Attribute> attributes = super.getUnsignedSignerInfoAttributes(signedData, signerInfo, signerCertificateChain);
			
			// The first list entry acts as a gate: if its URL is null or empty, no entry in the
			// list is timestamped.
			if (getTsaUrl() != null && !getTsaUrl().equals("")) {
				// For an in-memory SignedData, the signature value already exists and can be
				// timestamped directly; for streams, that value is only produced during encoding.
				if (signedData instanceof SignedData) {
					byte[] sigValue = signerInfo.getSignatureValue();
					SignatureTimeStampToken stst;
					TimeStampToken tst;
					
					// One token is requested per entry, each hashed with that entry's imprint
					// algorithm and sent to that entry's TSA.
					for (TimestampProperties tspProps : signatureTspProperties_) {
						tst = TimeStampTokenUtil.getTimeStampTokenWithHashing(sigValue, tspProps.getImprintDigestAlgorithm_(), tspProps.getTsaUrl_(), 
							tspProps.getTsaUsername_(), tspProps.getTsaPw_());		 	
						stst = new SignatureTimeStampToken(tst.toASN1Object());
						attributes.add(new Attribute(stst));
					}

				} else {
					SignatureTimestampEncodeListener myListener = new SignatureTimestampEncodeListener(this);
					// For streams, the listener adds the signature timestamp during encoding.
					signedData.addSDSEncodeListener(myListener);
				}
			}
			
			return attributes;
		} catch (CMSException ex) {
			throw new CmsCadesException("Timestamp token could not be parsed.", ex);
		} catch (TspVerificationException ex) {
			throw new CmsCadesException("Signature of timestamp token could not be verified.", ex);
		} catch (CodingException ex) {
			throw new CmsCadesException("Signature timestamp attribute could not be created.", ex);
		}  catch (NoSuchAlgorithmException ex) {
			throw new CmsCadesException("Signature timestamp attribute could not be created.", ex);
		}
	}
}
