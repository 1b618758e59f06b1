package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.ContentTimestampEncodeListener;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Abstract class specifying the signature parameters. These are all parameters 
 * that are provided to the external signing implementation.
 * 
 */
public abstract class SignatureParameters {
	
	/**
	 * Both timestamp lists are created in the constructor and are never reassigned, so they are
	 * never null.
	 */
	protected String hashAlgorithm_;
	protected String signatureAlgorithm_;
	protected ArrayList<TimestampProperties> signatureTspProperties_;
	protected ArrayList<TimestampProperties> contentTspProperties_;
	protected SignaturePolicyIdentifier policyIdentifier_;
	
	protected SignatureParameters() {
		 signatureTspProperties_ = new ArrayList<TimestampProperties>();
		 contentTspProperties_ = new ArrayList<TimestampProperties>();	
	}
	
	/**
	 * Indicates, if the signing certificate attribute (ESS signing certificate) is included
	 * in the signature.
	 */
	protected boolean signingCertificateAttributeIncluded_ = false;
	
	/**
	 * Set the hash algorithm for the signature.
	 * 
	 * @param hashAlgorithm The hash algorithm name.
	 */
	public void setDigestAlgorithm(String hashAlgorithm) {
		hashAlgorithm_ = hashAlgorithm;
	}
	
	/**
	 * Set the signature algorithm for the signature.
	 * 
	 * @param signatureAlgorithm The signature algorithm (e.g., "SHA256withRSA").
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm_ = signatureAlgorithm;
	}
	
	/**
	 * Set the details for the content timestamp signature.
	 * The current list of timestamps are cleared.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 */
	protected void setContentTimestampProps(String tsaUrl, String username, String password) {
		// Clearing first means that only the new TSA stays in the list; the add variant keeps
		// earlier entries.
		contentTspProperties_.clear();
		contentTspProperties_.add(new TimestampProperties(tsaUrl, username, password));
	}
	
	/**
	 * Set the details for the signature timestamp signature.
	 * The current list of timestamps are cleared.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @param imprintDigestAlgorithm Digest algorithm to be used.
	 */
	protected void setSignatureTimestampProps(String tsaUrl, String username, String password, String imprintDigestAlgorithm) {
		// After this call, the list holds exactly one entry, which the single-value getters then
		// report.
		signatureTspProperties_.clear();
		signatureTspProperties_.add(new TimestampProperties(tsaUrl, username, password, imprintDigestAlgorithm));
	}
	
	/**
	 * Add a new set of details for a timestamp signature.
	 * The current list of timestamps are kept.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 * @param imprintDigestAlgorithm Digest algorithm to be used.
	 */
	protected void addSignatureTimestampProps(String tsaUrl, String username, String password, String imprintDigestAlgorithm) {
		signatureTspProperties_.add(new TimestampProperties(tsaUrl, username, password, imprintDigestAlgorithm));
	}
	
	/**
	 * Add a new set of details for a content timestamp signature.
	 * The current list of timestamps are kept.
	 * 
	 * @param tsaUrl URL of the timestamp server
	 * @param username Username of the TSA account (may be empty)
	 * @param password Password of the TSA account (may be empty)
	 */
	protected void addContentTimestampProps(String tsaUrl, String username, String password) {
		contentTspProperties_.add(new TimestampProperties(tsaUrl, username, password));
	}
	
	public String getDigestAlgorithm() {
		return hashAlgorithm_;
	}
	
	public String getSignatureAlgorithm() {
		return signatureAlgorithm_;
	}

	/**
	 * Get the URL of the timestamp server for signature-timestamps.
	 * 
	 * @return The URL of the timestamp server.
	 */
	protected String getTsaUrl() {
		// Callers receive null when no signature timestamp has been configured.
		if (signatureTspProperties_.size() == 0) {
			return null;
		} else {
			return signatureTspProperties_.get(0).getTsaUrl_();
		}
	}
	
	/**
	 * Get the username of the TSA account for signature-timestamps.
	 * 
	 * @return The username of the TSA account.
	 */
	protected String getTsaUsername() {
		if (signatureTspProperties_.size() == 0) {
			return null;
		} else {
			return signatureTspProperties_.get(0).getTsaUsername_();
		}
	}
	
	/**
	 * Get the password of the TSA account for signature-timestamps.
	 * 
	 * @return The password of the TSA account.
	 */
	protected String getTsaPw() {
		if (signatureTspProperties_.size() == 0) {
			return null;
		} else {
			return signatureTspProperties_.get(0).getTsaPw_();
		}
	}
	
	/**
	 * Get the imprint digest algorithm for the timestamp.
	 * 
	 * @return The imprint digest algorithm 
	 */
	protected String getTspImprintDigestAlgorithm() {
		if (signatureTspProperties_.size() == 0) {
			return null;
		} else {
			return signatureTspProperties_.get(0).getImprintDigestAlgorithm_();
		}
	}
	
	/**
	 * Get the list of timestamp properties for the signature timestamps.
	 *
	 * @return The timestamp properties.
	 */
	protected TimestampProperties[] getSignatureTimestampProps() {
		return signatureTspProperties_.toArray(new TimestampProperties[0]);
	}

	protected void addSignaturePolicyId(SignaturePolicyIdentifier policyIdentifier) {
		// Only one policy identifier is kept; a later call replaces the previous one.
		policyIdentifier_ = policyIdentifier;
	}
	
	public boolean isSigningCertificateAttributeIncluded() {
		return signingCertificateAttributeIncluded_;
	}
	
	protected void setSigningCertificateAttributeIncluded(boolean signingCertificateAttribute_) {
		this.signingCertificateAttributeIncluded_ = signingCertificateAttribute_;
	}

	/**
	 * Get the signed signer info attributes. This implementation adds a
	 * content type attribute (data).
	 * 
	 * If the property for the content-timestamp is set, the content timestamp is 
	 * requested from the TSA and set in the signature.
	 * 
	 * If a signature policy identifier is set, it is added as signed attribute
	 * to the signature.
	 * 
	 * @param signedData The SignedData structure.
	 * @param signerInfo The SignerInfo.
	 * @param signerCertificateChain The certificate chain of the signer.
	 * @return The vector with the signed signer info attributes.
	 * @throws CmsCadesException 
	 */
	public Vector<Attribute> getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] signerCertificateChain) throws CmsCadesException {
		
		try {
			// Create a vector for the signed attributes
			Vector<Attribute> attributes = new Vector<Attribute>();
					
			// Add CMSContentType as signed attribute (default: data).
			CMSContentType cType1 = new CMSContentType(ObjectID.cms_data);
			// The content type is always the first attribute, set to data, regardless of any other
			// settings.
			attributes.add(new Attribute(cType1));
			
			// Add the signature policy identifier as signed attribute
			if (policyIdentifier_ != null) {
				attributes.add(new Attribute(policyIdentifier_));
			}
			
			// If a TSA URL was set, get the timestamp token. It is a byte array
			// encoded ASN1 object.
			if (contentTspProperties_ != null && contentTspProperties_.size()>0) {
				// Create a content timestamp over the digest of the SignedData content.
				
				if (signedData instanceof SignedData) {
					// The content must be in memory so that it can be hashed here, before the
					// signer info is completed.
					byte[] content = ((SignedData)signedData).getContent();
					AlgorithmID hashAlgo = signerInfo.getDigestAlgorithm();
					MessageDigest md;
					
					try {
						// The IAIK provider is tried first; if it has no implementation, any
						// installed provider is used.
						md = hashAlgo.getMessageDigestInstance("IAIK");
					} catch (NoSuchAlgorithmException ex) {
						md = hashAlgo.getMessageDigestInstance();
					}
					// One digest is computed and shared by every content-timestamp request.
					byte[] digestValue = md.digest(content);
					TimeStampToken tst;
					ContentTimeStamp cst;
					Attribute attr;
					
					for (TimestampProperties props : contentTspProperties_) {
						// Each token is requested with the signer's digest algorithm, so the
						// imprint always matches the digest computed above.
						tst = TimeStampTokenUtil.getTimeStampToken(digestValue, 
							signerInfo.getDigestAlgorithm().getImplementationName(), 
							props.getTsaUrl_(), props.getTsaUsername_(), props.getTsaPw_());
						cst = new ContentTimeStamp(tst.toASN1Object());
						attr = new Attribute(cst);
						attributes.add(attr);
					}
					
				} else {
					// for Streams, add a listener, which adds the content timestamp during output.
					ContentTimestampEncodeListener myListener = new ContentTimestampEncodeListener(
							contentTspProperties_.toArray(new TimestampProperties[0]), signerCertificateChain[0]);
					signedData.addSDSEncodeListener(myListener);
				}
			}
			
			return attributes;

		} catch (CodingException ex) {
			throw new CmsCadesException("Attribute could not be created.", ex);		
		} catch (CMSException ex) {
			throw new CmsCadesException("Content timestamp token could not be parsed.", ex);
		} catch (TspVerificationException ex) {
			throw new CmsCadesException("Signature of content timestamp token could not be verified.", ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new CmsCadesException("Content timestamp attribute could not be created.", ex);
		}

	}
	
	/**
	 * Get the unsigned signer info attributes. Returns empty set.
	 * @param signedData The SignedData structure.
	 * @param signerInfo The SignerInfo.
	 * @param signerCertificateChain The certificate chain of the signer.
	 * @return An empty vector for the unsigned signer info attributes.
	 * @throws CmsCadesException
	 */
	public Vector<Attribute> getUnsignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] signerCertificateChain) throws CmsCadesException {
		// The base class adds no unsigned attributes; subclasses append to this fresh vector.
		return new Vector<Attribute>();
	}

}
