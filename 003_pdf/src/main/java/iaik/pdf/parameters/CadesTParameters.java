/*
 * CAdES-T parameters: BES attributes plus one or more signature timestamps from TSAs. Constructors
 * insist on a non-empty TSA URL and store it through the superclass's set call; more TSAs can be
 * added through its add call. getUnsignedSignerInfoAttributes either requests one timestamp per
 * stored TSA property set over the finished signature value when the input is a SignedData, or
 * hands the work to a SignatureTimestampEncodeListener when the signature does not exist yet.
 */
package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.SignatureTimestampEncodeListener;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class CadesTParameters extends CadesBESParameters {

	public CadesTParameters(String tsaUrl) throws CmsCadesException {
		// No credentials and no imprint algorithm are given, leaving those choices to the
		// superclass.
		this(tsaUrl, null, null);
	}

	public CadesTParameters(String tsaUrl, String username, String password)
			throws CmsCadesException {
		this(tsaUrl, username, password, null);
	}
	
	public CadesTParameters(String tsaUrl, String username, String password,
			String imprintDigestAlgorithm) throws CmsCadesException {
		super();

		// The URL is checked before any timestamp properties are stored, so a bad URL leaves none
		// behind.
		if ((tsaUrl == null) || tsaUrl.equals("")) {
			throw new CmsCadesException("TSA URL must not be empty!");
		}
		
		// The constructor uses the superclass's set call, while addSignatureTimestampProperties
		// uses its add call.
		super.setSignatureTimestampProps(tsaUrl, username, password, imprintDigestAlgorithm);
	}

	public void addSignatureTimestampProperties(String tsaUrl, String username,
			String password) throws CmsCadesException {
		addSignatureTimestampProperties(tsaUrl, username, password, null);
	}

	public void addSignatureTimestampProperties(String tsaUrl, String username,
			String password, String imprintDigestAlgorithm) throws CmsCadesException {
		// The same non-empty check as in the constructor applies to every extra TSA.
		if ((tsaUrl == null) || tsaUrl.equals("")) {
			throw new CmsCadesException("TSA URL must not be empty!");
		}
		super.addSignatureTimestampProps(tsaUrl, username, password, imprintDigestAlgorithm);
	}
	
	@Override
	public String getTsaUrl() {
		return super.getTsaUrl();
	}
	
	@Override
	public String getTsaUsername() {
		return super.getTsaUsername();
	}
	
	@Override
	public String getTsaPw() {
		return super.getTsaPw();
	}
	
	public String getImprintDigestAlgorithm() {
		return super.getTspImprintDigestAlgorithm();
	}
	
	public TimestampProperties[] getSignatureTimestampProperties() {
		return super.getSignatureTimestampProps();
	}
	
	@Override
	public Vector<Attribute> getUnsignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo,
			X509Certificate[] signerCertificateChain) throws CmsCadesException {
		try {
			// The superclass's unsigned attributes come first; signature timestamps are appended
			// after them.
			Vector<Attribute> attributes = super.getUnsignedSignerInfoAttributes(
					signedData, signerInfo, signerCertificateChain);

			TimeStampToken tst;
			SignatureTimeStampToken stst;
			
			// timestamp on signature
			if (signedData instanceof SignedData) {
				// signature value already available
				byte[] sigValue = signerInfo.getSignatureValue();

				// add a timestamp token for each set of TSA props
				for (TimestampProperties tspProps : signatureTspProperties_) {
					// Unlike TSAClientIAIK, this helper hashes the signature value itself with
					// each property set's algorithm; two stored TSAs give two
					// SignatureTimeStampToken attributes, in stored order.
					tst = TimeStampTokenUtil.getTimeStampTokenWithHashing(sigValue, tspProps.getImprintDigestAlgorithm_(), tspProps.getTsaUrl_(), tspProps.getTsaUsername_(), tspProps.getTsaPw_());
					stst = new SignatureTimeStampToken(tst.toASN1Object());
					
					attributes.add(new Attribute(stst));
				}
			} else {
				// signature value not available yet; add SignatureTimestampEncodeListener to signed data, which adds timestamps after contents have been encoded
				SignatureTimestampEncodeListener myListener = new SignatureTimestampEncodeListener(this, signerCertificateChain[0]);
				// The listener receives this object and the chain element at index 0, so the chain
				// must hold at least one certificate; the returned list then lacks timestamps,
				// which the listener adds after encoding.
				signedData.addSDSEncodeListener(myListener);
			}
			
			return attributes;
			
		} catch (CMSException e) {
			// Parsing, verification, coding and unknown-algorithm failures are each wrapped in
			// CmsCadesException with a fitting message.
			throw new CmsCadesException("Timestamp token could not be parsed.", e);
		} catch (TspVerificationException e) {
			throw new CmsCadesException("Signature of timestamp token could not be verified.", e);
		} catch (CodingException e) {
			throw new CmsCadesException("Signature timestamp attribute could not be created.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CmsCadesException("Signature timestamp attribute could not be created.", e);
		}
	}
}
