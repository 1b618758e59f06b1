/*
 * Holds what is needed to add a CAdES archive timestamp (ArchiveTimeStampv3) to one signer: TSA
 * URL and credentials, the timestamp digest algorithm, and validation data to embed (certificates,
 * CRLs, DER-encoded CRLs, OCSP responses). addArchiveTimeStamp first writes that data into the
 * signed data. For SignedData and SignedDataInOutStream it then builds an ATS hash index, hashes
 * the signer with it, requests a token and attaches it. Any other stream gets an
 * ArchiveTimestampEncodeListener that receives this object and the signer identifier.
 * calculateArchiveTimestampImprint fixes the field order of the hash.
 */
package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSObjectID;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateChoices;
import iaik.cms.CertificateSet;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignedData;
import iaik.cms.SignedDataInOutStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.cmscades.ArchiveTimestampEncodeListener;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Vector;

public class CadesLTAParameters {
	
	private String tsaUrl_;
	private String tsaUsername_;
	private String tsaPw_;
	
	/**
	 * Algorithm name for the archive timestamp imprint; it is never null, because both the
	 * constructor and the setter replace null with the default.
	 */
	private String tspImprintAlgorithm_;
	
	/**
	 * Selects AtsHashIndexv3 when true and the older AtsHashIndex when false; defaults to true.
	 */
	private boolean useAtsHashIndexv3_;
	
	/**
	 * These collections grow with each addArchiveDetails or addEncodedCrl call and are never
	 * cleared, so duplicates are kept.
	 */
	Vector<X509Certificate> certificates_;
	Vector<X509CRL> crls_;
	
	// TODO: specify DER encoded CRLs as an option?
	Vector<byte[]> encodedCrls_;
	Vector<OCSPResponse> ocspResponses_;

	public CadesLTAParameters(String tsaUrl, String username, String password) throws CmsCadesException {
		// A null algorithm is passed on, so the default archive timestamp hash algorithm is used.
		this(tsaUrl, username, password, null);
	}
	
	public CadesLTAParameters(String tsaUrl, String username, String password, String timestampDigestAlgorithm) throws CmsCadesException {
		// The URL must be non-null and non-empty, while the username and password may be null.
		if ((tsaUrl == null) || tsaUrl.equals("")) {
			throw new CmsCadesException("TSA URL must not be empty!");
		}
		
		tsaUrl_ = tsaUrl;
		tsaUsername_ = username;
		tsaPw_ = password;
		tspImprintAlgorithm_ = timestampDigestAlgorithm;
		
		certificates_ = new Vector<X509Certificate>();
		crls_ = new Vector<X509CRL>();
		encodedCrls_ = new Vector<byte[]>();
		ocspResponses_ = new Vector<OCSPResponse>();
		
		useAtsHashIndexv3_ = true;
		
		if (tspImprintAlgorithm_ == null) {
			tspImprintAlgorithm_ = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
		}
	}
	
	public void setUseAtsHashIndexv3(boolean useAtsHashIndexv3) {
		useAtsHashIndexv3_ = useAtsHashIndexv3;
	}

	public boolean getUseAtsHashIndexv3() {
		return useAtsHashIndexv3_;
	}

	/**
	 * Null arrays are skipped; otherwise elements are appended in the given order after any added
	 * earlier.
	 */
	public void addArchiveDetails(X509Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses) {
		if (certificates != null) {
			Collections.addAll(certificates_, certificates);
		}
		if (crls != null) {
			Collections.addAll(crls_, crls);
		}
		if (ocspResponses != null) {
			Collections.addAll(ocspResponses_, ocspResponses);
		}
	}
	
	public void addEncodedCrl(byte[] encodedCRL) {
		// The bytes are stored as given and only parsed in addArchiveTimeStamp, where malformed
		// data ends in CmsCadesException.
		encodedCrls_.add(encodedCRL);
	}
	
	public X509Certificate[] getCertificates() {
		// Each getter returns a new array, so changing it does not alter the stored list; the
		// elements are shared.
		return certificates_.toArray(new X509Certificate[]{});
	}

	public X509CRL[] getCrls() {
		return crls_.toArray(new X509CRL[]{});
	}

	public byte[][] getEncodedCrls() {
		return encodedCrls_.toArray(new byte[][]{});
	}

	public OCSPResponse[] getOcspResponses() {
		return ocspResponses_.toArray(new OCSPResponse[]{});
	}
	
	public void setTimestampDigestAlgorithm(String digestAlgorithm) {
		// Null restores the default, but an unknown name is accepted here and only fails later in
		// addArchiveTimeStamp.
		tspImprintAlgorithm_ = digestAlgorithm;
		
		if (tspImprintAlgorithm_ == null) {
			tspImprintAlgorithm_ = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
		}
	}
	
	public String getTimestampDigestAlgorithm() {
		return tspImprintAlgorithm_;
	}
	
	public String getTsaUrl() {
		return tsaUrl_;
	}

	public String getTsaUsername() {
		return tsaUsername_;
	}

	public String getTsaPw() {
		return tsaPw_;
	}
	
	/**
	 * Validation data is added before the hash index is built, so the index covers these
	 * certificates and revocation entries too.
	 */
	public void addArchiveTimeStamp(SignedDataStream signedData, SignerInfo signerInfo)
			throws CmsCadesException, NoSuchAlgorithmException {
		// add to SignedData: cert + CRLs and revocation info choices
		signedData.addCertificates(getCertificates());
		signedData.addCRLs(getCrls());
		
		try {
			OCSPResponse[] ocspResponses = getOcspResponses();
			byte[][] encodedCrls = getEncodedCrls();
			
			// OCSP entries fill the first slots and encoded CRLs follow: with 2 OCSP responses and
			// 1 CRL, indices 0 and 1 hold OCSP and index 2 the CRL.
			RevocationInfoChoice[] revInfos = new RevocationInfoChoice[ocspResponses.length
			                                                           + encodedCrls.length];
			
			for (int i = 0; i < ocspResponses.length; i++) {
				OCSPRevocationInfo revInfo = new OCSPRevocationInfo(ocspResponses[i]);
				revInfos[i] = new RevocationInfoChoice(revInfo);
			}
			
			// Offset of the first CRL slot, just past the OCSP entries.
			int currentIndex = ocspResponses.length;
			
			for(int i = 0; i < encodedCrls.length; i++) {
				RevocationInfoChoice revInfo = new RevocationInfoChoice(encodedCrls[i]);
				
				revInfos[currentIndex+i] = revInfo;
			}
			
			// The new entries are appended to whatever revocation choices the signed data already
			// holds.
			signedData.getRevocationInfoChoices().addRevocationInfoChoices(revInfos);
			
		} catch (CodingException e) {
			throw new CmsCadesException("Could not add OCSP Responses.", e);
		} catch (CMSParsingException e) {
			throw new CmsCadesException("Could not add encoded CRL.", e);
		}
		
		AlgorithmID tspDigestAlgorithm = null;
		// The name is resolved to an AlgorithmID; a name the library does not recognize yields
		// null, which the next check turns into an exception.
		tspDigestAlgorithm = AlgorithmID.getAlgorithmID(tspImprintAlgorithm_);
		
		if (tspDigestAlgorithm == null) {
			throw new NoSuchAlgorithmException("Archive timestamp digest algorithm " + tspImprintAlgorithm_ + " unknown.");
		}
		 
		// These two types can be timestamped at once; other streams must wait until encoding
		// reveals the remaining values.
		if ((signedData instanceof SignedDataInOutStream) || (signedData instanceof SignedData)) {
			// no encode listener needed
			
			if (signedData instanceof SignedData) {
				// don't wait until SignedData is encoded to (automatically) add the digest algorithm the signer information uses
				// => hard-coded instead
				signedData.addDigestAlgorithm(tspDigestAlgorithm);
			}
			
			CertificateSet certSet = signedData.getCertificateSet();
			CertificateChoices[] certChoices = certSet.getCertificateChoices();
			
			try {
				// Only unsigned attributes present now enter the hash index, so attributes added
				// to this signer later are not covered by the timestamp.
				Attribute[] attributes = signerInfo.getUnsignedAttributes();
				AbstractAtsHashIndex atsHashIndex;
				
				if (useAtsHashIndexv3_) {
					atsHashIndex = new AtsHashIndexv3(tspDigestAlgorithm, certChoices,
							signedData.getRevocationInfoChoices().getRevocationInfoChoices(),
							attributes);
				} else {
					atsHashIndex = new AtsHashIndex(tspDigestAlgorithm, certChoices,
							signedData.getRevocationInfoChoices().getRevocationInfoChoices(),
							attributes);
				}
				
				// The imprint covers the signer fields plus the DER encoding of the index, so the
				// index must not change after this point.
				byte[] imprint = calculateArchiveTimestampImprint(signedData, signerInfo, tspDigestAlgorithm, DerCoder.encode(atsHashIndex.toASN1Object()));
				
				// The TSA is asked for a token over the precomputed imprint, named with the same
				// algorithm used to compute it.
				TimeStampToken timeStamp = TimeStampTokenUtil.getTimeStampToken(imprint, tspImprintAlgorithm_, tsaUrl_, tsaUsername_, tsaPw_);
				
				// The hash index travels inside the timestamp token's own signer info as an
				// unsigned attribute, which lets a verifier rebuild the imprint.
				timeStamp.getSignerInfo().addUnsignedAttribute(
						new Attribute(atsHashIndex));
				
				ArchiveTimeStampv3 atst = new ArchiveTimeStampv3(timeStamp.toASN1Object());
				
				// The archive timestamp becomes a further unsigned attribute of the signer.
				signerInfo.addUnsignedAttribute(new Attribute(atst));
			
			} catch (TspVerificationException e) {
				throw new CmsCadesException("Timestamp received from given URL could not be verified.", e);
			} catch (CodingException e) {
				throw new CmsCadesException("Archive timestamp attribute could not be created.", e);
			} catch (CMSException e) {
				throw new CmsCadesException("Timestamp token could not be encoded.", e);
			}
		} else {
			// need listener s.t. digestalgorithms and certificates that might not have been determined yet can be added
			
			ArchiveTimestampEncodeListener myListener = new ArchiveTimestampEncodeListener(this, signerInfo.getSignerIdentifier());
			// The listener gets this object, so archive details and settings changed before
			// encoding still take effect.
			signedData.addSDSEncodeListener(myListener);

			// The algorithm is registered now so it is part of the digest algorithm set when the
			// stream is encoded.
			signedData.addDigestAlgorithm(tspDigestAlgorithm);
		}
	} // method addArchiveTimeStamp
	
	/**
	 * Feeds the digest in a fixed order: content type, content digest, signer version, signer id,
	 * digest algorithm, signed attributes, signature algorithm, signature value, hash index.
	 * Changing the order or any field changes the imprint.
	 */
	public static byte[] calculateArchiveTimestampImprint(SignedDataStream signedData, SignerInfo signerInfo, AlgorithmID hashAlgorithm, byte[] atsHashIndexEncoding)
			throws NoSuchAlgorithmException, CodingException {
		MessageDigest md;
		try {
			// The IAIK provider is tried first, falling back to any provider that offers the
			// algorithm.
			md = hashAlgorithm.getMessageDigestInstance("IAIK");
		} catch (NoSuchAlgorithmException e) {
			md = hashAlgorithm.getMessageDigestInstance();
		}
		
		md.update(getCmsObjectID(signedData.getEncapsulatedContentType()));
		md.update(signedData.getMessageDigest(hashAlgorithm));
		md.update(signerInfo.getCMSVersion().getEncoded());
		md.update(signerInfo.getSignerId().getEncoded());
		md.update(getEncodedAlgorithmID(signerInfo.getDigestAlgorithm()));
		md.update(signerInfo.getSignedAttrs().getEncoded());
		md.update(getEncodedAlgorithmID(signerInfo.getSignatureAlgorithm()));
		md.update(signerInfo.getSigValue().getEncoded());
		md.update(atsHashIndexEncoding);

		return md.digest();
	}

	private static byte[] getCmsObjectID(ObjectID objectID) {
		byte[] enc = null;
		
		// CMSObjectID values are encoded through their own getEncoded; any other ObjectID is
		// DER-encoded directly.
		if ((Object) objectID instanceof CMSObjectID) {
			enc = ((CMSObjectID) (Object) objectID).getEncoded();
		} else {
			enc = DerCoder.encode(objectID);
		}
		
		return enc;
	}

	private static byte[] getEncodedAlgorithmID(AlgorithmID algorithmID) {
		byte[] enc = null;
		
		// The same choice as getCmsObjectID, applied to algorithm identifiers via their ASN.1
		// form.
		if ((Object) algorithmID instanceof CMSAlgorithmID) {
			enc = ((CMSAlgorithmID) (Object) algorithmID).getEncoded();
		} else {
			enc = DerCoder.encode(algorithmID.toASN1Object());  
		}
		
		return enc;
	}
}
