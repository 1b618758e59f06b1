package iaik.pdf.cmscades;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.DistributionPoint;
import iaik.cms.CMSAttribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataInOutStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.pdf.parameters.SignatureParameters;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.MessageImprint;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * <p>Abstract class for creating, parsing and updating CAdES signatures within CMS.</p>
 * 
 * 
 */
public abstract class AbstractCadesSignature {

	/**
	 * flag showing that jar is MOA version.
	 */
	private static final String MOA_VERSION_STRING = "true";

	/**
	 * flag showing that jar is commercial version. if neither MOA_VERSION nor
	 * COMMERCIAL_VERSION is set, version is evaluation.
	 */
	private static final String COMMERCIAL_VERSION_STRING = "false";

	/**
	 * flag showing version.
	 */
	private static final String VERSION_STRING = "2.5";

	/**
	 * SignedData structure supported by this class.
	 */
	protected SignedDataStream signedData_;

	/**
	 * OutputStream used for writing.
	 */
	protected OutputStream signatureOutStream_;

	/**
	 * mode: creating an new signature or parsing one.
	 */
	protected int mode_;

	/**
	 * SignerInfo array will be filled at parsing time.
	 */
	protected SignerInfo[] signerInfos_;

	static {
		// initialize commercialVersion and moaVersion based on values given in static fields.
		boolean commercialVersion = true;
		boolean moaVersion = false;
		try {
			// A flag string counts as set unless it equals "false", ignoring case. The initial
			// values only matter if these calls throw.
			commercialVersion = !COMMERCIAL_VERSION_STRING.equalsIgnoreCase("false");
			moaVersion = !MOA_VERSION_STRING.equalsIgnoreCase("false");
		} catch (Exception e) {
			// ignore any exception
		}
		String[] reminderMessage;
		// The commercial flag takes precedence; with it set, nothing is printed.
		if (commercialVersion) {
			reminderMessage = new String[0];
		} else if (moaVersion) {
			reminderMessage = new String[] { 
					"*****************************************************************************",
					"***                   Welcome to the IAIK [CP]AdES Library                ***",
					"***                   IAIK [CP]AdES version " + VERSION_STRING + "                           ***",
					"***                                                                       ***",
					"*** This version of IAIK [CP]AdES is licensed for use within the          ***",
					"*** MOA SP/SS and MOA ID context only.                                    ***",
					"*** Any other use of this software is prohibited.                         ***",
					"*** For details please see http://library-vendor.example/licences/.       ***",
					"*****************************************************************************", "" };
		} else {
			reminderMessage = new String[] { 
					"*****************************************************************************",
					"***                   Welcome to the IAIK [CP]AdES Library                ***",
					"***                   IAIK [CP]AdES version " + VERSION_STRING + "                           ***",
					"***                                                                       ***",
					"*** This version of IAIK [CP]AdES is licensed for evaluation, education,  ***",
					"*** research, and use in open-source projects only.                       ***",
					"*** Any other use of this software is prohibited.                         ***",
					"*** For details please see http://library-vendor.example/licences/.       ***",
					"*****************************************************************************", "" };
		}
		// print reminder message (if any) to standard error out.
		for (String element : reminderMessage)
			System.err.println(element);
	}

	/**
	 * Add a new SignerInfo to this structure from the specified private key,
	 * certificate chain and parameters.
	 * 
	 * @param signingKey
	 *            the private key to use for signing.
	 * @param certificateChain
	 *            the certificate (chain).
	 * @param params
	 *            the parameter instances (must not be null!).
	 * 
	 * @exception IOException
	 *                if an error occurs writing the structures to the output
	 *                stream.
	 * @exception NoSuchAlgorithmException
	 *                is thrown if the signature digest or algorithm is
	 *                unsupported.
	 * @exception CmsCadesException
	 *                if an error occurs.
	 */
	public void addSignerInfo(PrivateKey signingKey, X509Certificate[] certificateChain, SignatureParameters params) throws IOException, NoSuchAlgorithmException, CmsCadesException {
		try {
			if ((certificateChain == null) || (certificateChain.length < 1))
				throw new CmsCadesException("Signer certificate required!");

			if (params == null)
				throw new CmsCadesException("Signature parameters must not be null!");

			// add certificate chain
			Set<X509Certificate> certificates = new HashSet<X509Certificate>();
			// The HashSet drops certificates that appear more than once in the chain, so each is
			// added only once. The order of the chain is not kept when adding; the signer is still
			// taken from element 0.
			Collections.addAll(certificates, certificateChain);
			signedData_.addCertificates(certificates.toArray(new X509Certificate[0]));

			// Element 0 of the chain is always treated as the signer certificate.
			IssuerAndSerialNumber signer = new IssuerAndSerialNumber(certificateChain[0]);
			AlgorithmID digestAlgorithm = null;
			AlgorithmID signatureAlgorithm = null;

			// A null or empty algorithm name leaves the ID null, so the choice is left to
			// SignerInfo. A name that does not resolve fails instead of falling back.
			if (params.getDigestAlgorithm() != null && !params.getDigestAlgorithm().equals("")) {
				digestAlgorithm = AlgorithmID.getAlgorithmID(params.getDigestAlgorithm());
				if (digestAlgorithm == null) {
					throw new NoSuchAlgorithmException("Unknown signature digest algorithm " + params.getDigestAlgorithm());
				}
			}

			if (params.getSignatureAlgorithm() != null && !params.getSignatureAlgorithm().equals("")) {
				signatureAlgorithm = AlgorithmID.getAlgorithmID(params.getSignatureAlgorithm());
				if (signatureAlgorithm == null) {
					throw new NoSuchAlgorithmException("Unknown signature algorithm " + params.getSignatureAlgorithm());
				}
			}

			SignerInfo signerInfo = new SignerInfo(signer, digestAlgorithm, signatureAlgorithm, signingKey);

			Vector<Attribute> attributesTemp = params.getSignedSignerInfoAttributes(signedData_, signerInfo, certificateChain);
			Attribute[] attributesArray = new Attribute[attributesTemp.size()];
			// Building a SET OF with sorting gives the DER order of the signed attributes. Their
			// encoding is what gets signed, so this order is required for a valid DER signature.
			SET signedAttributeSet = (SET) ASN.createSetOf(attributesTemp.toArray(attributesArray), true);
			int count = signedAttributeSet.countComponents();
			Attribute[] attributeArray = new Attribute[count];

			for (int i = 0; i < count; i++) {
				// Each component is turned back into an Attribute so the attributes are added in
				// the sorted order, not in the order the parameters supplied them.
				attributeArray[i] = new Attribute(signedAttributeSet.getComponentAt(i));
			}
			signerInfo.addSignedAttributes(attributeArray);

			// The signer info is added before the unsigned attributes are built. The parameters
			// receive signedData_ and signerInfo and may depend on them being already linked, for
			// example for a signature timestamp over the signature value.
			signedData_.addSignerInfo(signerInfo);

			// now set the unsigned attributes
			Vector<Attribute> attributes = params.getUnsignedSignerInfoAttributes(signedData_, signerInfo, certificateChain);

			signerInfo.setUnsignedAttributes(attributes.toArray(new Attribute[0]));
		} catch (CodingException e) {
			throw new CmsCadesException("Attribute could not be created.", e);
		}
	}

	/**
	 * Write the SignedData encoding which is the parsed SignedData in case
	 * of upgrading signature or the written SignedData in case of creating a
	 * signature.
	 * 
	 * @exception IOException
	 *                if no output stream is specified or an error occurs
	 *                writing to the output stream.
	 * @exception CmsCadesException
	 *                if an error occurs creating cades structures.
	 */
	public void encodeUpgradedSignature() throws IOException, CmsCadesException {
		// Only meaningful for a SignedDataInOutStream. Any other SignedDataStream subtype fails
		// with a ClassCastException after this check.
		if (signatureOutStream_ == null) {
			throw new IOException("No output stream specified.");
		}
		((SignedDataInOutStream) signedData_).write();
	}

	/**
	 * Get SignedData structure of signature(s).
	 * 
	 * @return the SignedData object.
	 */
	public SignedDataStream getSignedDataObject() {
		return signedData_;
	}

	public SignerInfo[] getSignerInfos() throws CmsCadesException {
		// Also caches the signer infos. The index-based methods read signerInfos_ and need this to
		// have run first, or the field must have been set elsewhere.
		SignerInfo[] signerInfos = signedData_.getSignerInfos();
		if ((signerInfos == null) || (signerInfos.length == 0)) {
			throw new CmsCadesException("No signer info contained.");
		}

		this.signerInfos_ = signerInfos;
		return signerInfos;
	}

	/**
	 * @return the certificate of the signer identified by specified index.
	 */
	public X509Certificate verifySignatureValue(int signerInfoIndex) throws CMSSignatureException {
		return signedData_.verify(signerInfoIndex);
	}

	/**
	 * @return the signer info of signer identified by specified certificate.
	 */
	public SignerInfo verifySignatureValue(X509Certificate signerCert) throws CMSSignatureException {
		return signedData_.verify(signerCert);
	}

	public void verifySignatureValue(PublicKey publicKey, int signerInfoIndex) throws CMSSignatureException {
		signedData_.verify(publicKey, signerInfoIndex);
	}

	/**
	 * Verify the signature timestamp of an specified certificate without
	 * giving a TSA certificate.
	 */
	public void verifySignatureTimestampImprint(X509Certificate signerCert) throws CmsCadesException, TspVerificationException {
		verifySignatureTimestampImprint(signerCert, null);
	}

	/**
	 * Verify the signature timestamp of an specified signer info without
	 * giving a TSA certificate.
	 */
	public void verifySignatureTimestampImprint(int signerInfoIndex) throws CmsCadesException, TspVerificationException {
		verifySignatureTimestampImprint(signerInfoIndex, null);
	}

	/**
	 * Verify the signature timestamp of an specified certificate.
	 * 
	 * @param tspSet
	 *            usually the TSA certificate.
	 */
	public void verifySignatureTimestampImprint(X509Certificate signerCert, X509Certificate tspSet) throws CmsCadesException, TspVerificationException {
		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}
		verifySignatureTimestampImprint(signerInfo, tspSet);
	}

	/**
	 * Verify the signature timestamp of an specified signer info.
	 * 
	 * @param tspSet
	 *            usually the TSA certificate.
	 */
	public void verifySignatureTimestampImprint(int signerInfoIndex, X509Certificate tspSet) throws CmsCadesException, TspVerificationException {
		// Only the upper bound is checked, so a negative index causes an
		// ArrayIndexOutOfBoundsException. If signerInfos_ was never filled, a NullPointerException
		// results.
		if (signerInfoIndex >= signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}
		verifySignatureTimestampImprint(signerInfos_[signerInfoIndex], tspSet);
	}

	private void verifySignatureTimestampImprint(SignerInfo signerInfo, X509Certificate tspSet) throws CmsCadesException, TspVerificationException {
		SignatureTimeStampToken signatureTimeStampToken = null;
		try {
			signatureTimeStampToken = (SignatureTimeStampToken) signerInfo.getUnsignedAttributeValue(SignatureTimeStampToken.oid);
			// A signer info with no signature timestamp passes without any check.
			if (signatureTimeStampToken != null) {
				TimeStampToken tst = new TimeStampToken(signatureTimeStampToken.toASN1Object());
				// The timestamp is checked against the signer's signature value, which is the data
				// a signature timestamp covers.
				TimeStampTokenUtil.verifyTimestamp(tst, tspSet, signerInfo.getSignatureValue());
			}
		} catch (CMSException cmse) {
			throw new CmsCadesException("time stamp token could not be extracted.", cmse);
		} catch (CodingException coe) {
			throw new CmsCadesException("time stamp token could not be extracted.", coe);
		}
	}

	/**
	 * Get the signature timestamp token from an specified certificate.
	 * 
	 * @return the signature timestamp token, or null if there is none.
	 */
	public TimeStampToken getSignatureTimeStampToken(X509Certificate signerCert) throws CmsCadesException {
		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}
		return getSignatureTimeStampToken(signerInfo);
	}

	/**
	 * Get the signature timestamp token from an specified signer info.
	 * 
	 * @return the signature timestamp token, or null if there is none.
	 */
	public TimeStampToken getSignatureTimeStampToken(int signerInfoIndex) throws CmsCadesException {
		if (signerInfoIndex >= signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}
		return getSignatureTimeStampToken(signerInfos_[signerInfoIndex]);
	}

	private TimeStampToken getSignatureTimeStampToken(SignerInfo signerInfo) throws CmsCadesException {
		try {
			TimeStampToken tspToken = null;
			// If several signature timestamps exist, this returns whatever the attribute lookup
			// gives for a single value. Use getSignatureTimeStamps to get all of them.
			SignatureTimeStampToken signatureTimeStampToken = (SignatureTimeStampToken) signerInfo.getUnsignedAttributeValue(SignatureTimeStampToken.oid);
			if (signatureTimeStampToken != null) {
				tspToken = new TimeStampToken(signatureTimeStampToken.toASN1Object());
			}
			return tspToken;
		} catch (CMSException cmse) {
			throw new CmsCadesException("time stamp token could not be parsed.", cmse);
		} catch (CodingException coe) {
			throw new CmsCadesException("time stamp token could not be encoded.", coe);
		}
	}

	/**
	 * Get all signature timestamps from an specified certificate.
	 * 
	 * @return an array of signature timestamps.
	 */
	public SignatureTimeStamp[] getSignatureTimeStamps(X509Certificate signerCert) throws CmsCadesException {
		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}
		return getSignatureTimeStamps(signerInfo);
	}

	/**
	 * Get all signature timestamps from an specified signer info.
	 * 
	 * @return an array of signature timestamps.
	 */
	public SignatureTimeStamp[] getSignatureTimeStamps(int signerInfoIndex) throws CmsCadesException {
		if (signerInfoIndex >= signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}
		return getSignatureTimeStamps(signerInfos_[signerInfoIndex]);
	}

	private SignatureTimeStamp[] getSignatureTimeStamps(SignerInfo signerInfo) throws CmsCadesException {
		try {
			SignatureTimeStamp[] signatureTimestamps;
			Attribute[] signatureTimestampAttributes = signerInfo.getUnsignedAttributes(SignatureTimeStampToken.oid);
			// An empty array is returned instead of null when none are present.
			if ((signatureTimestampAttributes == null) || (signatureTimestampAttributes.length == 0)) {
				signatureTimestamps = new SignatureTimeStamp[0];
			} else {
				signatureTimestamps = new SignatureTimeStamp[signatureTimestampAttributes.length];
				SignatureTimeStampToken tspToken;
				for (int i = 0; i < signatureTimestamps.length; i++) {
					tspToken = (SignatureTimeStampToken) signatureTimestampAttributes[i].getAttributeValue();
					// Each timestamp is bound to the signature value so its imprint can be checked
					// later.
					signatureTimestamps[i] = new SignatureTimeStamp(tspToken.toASN1Object(), signerInfo.getSignatureValue());
				}
			}
			return signatureTimestamps;
		} catch (CodingException coe) {
			throw new CmsCadesException("Signature timestamp could not be extracted.", coe);
		}
	}

	/**
	 * Get all content timestamps from an specified certificate.
	 * 
	 * @return an array of content timestamps.
	 */
	public ContentTimeStamp[] getContentTimeStamps(X509Certificate signerCert) throws CmsCadesException {
		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}
		return getContentTimeStamps(signerInfo);
	}

	/**
	 * Get all content timestamps from an specified signer info.
	 * 
	 * @return an array of content timestamps.
	 */
	public ContentTimeStamp[] getContentTimeStamps(int signerInfoIndex) throws CmsCadesException {
		if (signerInfoIndex >= signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}
		return getContentTimeStamps(signerInfos_[signerInfoIndex]);
	}

	private ContentTimeStamp[] getContentTimeStamps(SignerInfo signerInfo) throws CmsCadesException {
		try {
			ContentTimeStamp[] contentTimestamps;
			// Content timestamps are read from the signed attributes, unlike signature and archive
			// timestamps. They are bound to the content digest and its algorithm instead of the
			// signature value.
			Attribute[] contentTimestampAttributes = signerInfo.getSignedAttributes(ContentTimeStamp.oid);
			if ((contentTimestampAttributes == null) || (contentTimestampAttributes.length == 0)) {
				contentTimestamps = new ContentTimeStamp[0];
			} else {
				contentTimestamps = new ContentTimeStamp[contentTimestampAttributes.length];
				ContentTimeStamp tspToken;
				for (int i = 0; i < contentTimestamps.length; i++) {
					tspToken = (ContentTimeStamp) contentTimestampAttributes[i].getAttributeValue();
					contentTimestamps[i] = new ContentTimeStamp(tspToken.toASN1Object(), signerInfo.getDigest(), signerInfo.getDigestAlgorithm());
				}
			}
			return contentTimestamps;
		} catch (CodingException coe) {
			throw new CmsCadesException("Content timestamps could not be extracted.", coe);
		} catch (CMSException ce) {
			throw new CmsCadesException("Message digest could not be extracted.", ce);
		}
	}

	/**
	 * Get next CRL used for revocation checking.
	 * 
	 * @param cert
	 *            the certificate that is checked for revocation.
	 * @return a new CRL instance (parsed) loaded from the first distribution
	 *         point with a URI name, or null if there is no such distribution
	 *         point.
	 */
	public static X509CRL getCRL(X509Certificate cert) throws CmsCadesException, IOException {
		try {
			CRLDistributionPoints crlDistPoints = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
			if (crlDistPoints != null) {
				// Only the first distribution point with a URI name is used; the others are not
				// tried if loading it fails. A certificate with no such point yields null.
				for (Enumeration e = crlDistPoints.getDistributionPoints(); e.hasMoreElements();) {
					DistributionPoint dp = (DistributionPoint) e.nextElement();
					if (dp.containsUriDpName()) {
						// This loads the CRL from the URI, which may involve network access.
						return dp.loadCrl();
					}
				}
			}
			return null;
		} catch (GeneralSecurityException gse) {
			throw new CmsCadesException("CRL can't be extracted", gse);
		}
	}

	/**
	 * Add a new (archive) timestamp protecting all references and signature
	 * values of the specified signerInfo,
	 * 
	 * @param signerInfoIndex
	 *            index of the specified SignerInfo.
	 * @param params
	 *            parameters for adding the archive timestamp.
	 * 
	 * @exception CmsCadesException
	 *                if an error occurs creating the structure.
	 * @exception NoSuchAlgorithmException
	 *                if unsupported archive timestamp digest is specified.
	 */
	public void addArchiveTimeStamp(int signerInfoIndex, CadesLTAParameters params) throws CmsCadesException, NoSuchAlgorithmException {

		// As with the other index methods, only the upper bound is checked, and getSignerInfos
		// must have filled signerInfos_ first.
		if (signerInfoIndex >= signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}

		if (params == null) {
			throw new CmsCadesException("CadesA parameters must not be null!");
		}

		SignerInfo signerInfo = signerInfos_[signerInfoIndex];

		params.addArchiveTimeStamp(signedData_, signerInfo);
	}

	/**
	 * Add a new (archive) timestamp protecting all references and signature
	 * values of the specified signerInfo.
	 * 
	 * @param signerCert
	 *            the certificate of signer.
	 * @param params
	 *            parameters for adding the archive timestamp.
	 * 
	 * @exception CmsCadesException
	 *                if an error occurs creating the structure.
	 * @exception NoSuchAlgorithmException
	 *                if unsupported archive timestamp digest is specified.
	 */
	public void addArchiveTimeStamp(X509Certificate signerCert, CadesLTAParameters params) throws CmsCadesException, NoSuchAlgorithmException {

		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}

		if (params == null) {
			throw new CmsCadesException("CadesA parameters must not be null!");
		}

		params.addArchiveTimeStamp(signedData_, signerInfo);
	}

	/**
	 * Get archive timestamps of signerinfo identified by specified certificate.
	 * 
	 * @return an array of instances of the archive timestamps.
	 * @exception CmsCadesException
	 *                if an error occurs.
	 * @exception NoSuchAlgorithmException
	 *                if an unsupported algorithm is specified for parsing the
	 *                archive timestamp.
	 */
	public ArchiveTimeStampv3[] getArchiveTimeStamps(X509Certificate signerCert) throws CmsCadesException, NoSuchAlgorithmException {
		SignerInfo signerInfo = signedData_.getSignerInfo(signerCert);
		if (signerInfo == null) {
			throw new CmsCadesException("SignerInfo for specified certificate does not exist.");
		}
		return getArchiveTimeStamps(signerInfo);
	}

	/**
	 * Get archive timestamps of signerinfo identified by specified index.
	 * 
	 * @return an array of archive timestamps.
	 * @exception CmsCadesException
	 *                if an error occurs.
	 * @exception NoSuchAlgorithmException
	 *                if an unsupported algorithm is specified for parsing the
	 *                archive timestamp.
	 */
	public ArchiveTimeStampv3[] getArchiveTimeStamps(int signerInfoIndex) throws CmsCadesException, NoSuchAlgorithmException {
		if (signerInfoIndex >= this.signerInfos_.length) {
			throw new CmsCadesException("SignerInfo with specified index does not exist.");
		}
		return getArchiveTimeStamps(this.signerInfos_[signerInfoIndex]);
	}

	private ArchiveTimeStampv3[] getArchiveTimeStamps(SignerInfo signerInfo) throws CmsCadesException, NoSuchAlgorithmException {

		try {
			ArchiveTimeStampv3[] archiveTimestamps;
			Attribute[] archiveTimestampAttributes = signerInfo.getUnsignedAttributes(ArchiveTimeStampv3.oid);

			if ((archiveTimestampAttributes == null) || (archiveTimestampAttributes.length == 0)) {
				archiveTimestamps = new ArchiveTimeStampv3[0];
			} else {
				archiveTimestamps = new ArchiveTimeStampv3[archiveTimestampAttributes.length];

				for (int i = 0; i < archiveTimestampAttributes.length; i++) {

					// The archive timestamp imprint can only be recomputed from the attribute's
					// parsed encoding. An attribute built in memory and not yet encoded has no
					// such encoding and is rejected.
					if (!(archiveTimestampAttributes[i] instanceof CMSAttribute))
						throw new CmsCadesException("Missing archive timestamp encoding! Signature still incomplete.");

					CMSAttribute archiveCMSAttribute = (CMSAttribute) archiveTimestampAttributes[i];

					ArchiveTimeStampv3 archiveTimeStampToken = null;
					// create new ArchiveTimestamp instance
					byte[] attributeEncoding = archiveCMSAttribute.getEncoded();
					archiveTimeStampToken = (ArchiveTimeStampv3) archiveCMSAttribute.getAttributeValue();
					TimeStampToken tst = new TimeStampToken(archiveTimeStampToken.toASN1Object());

					TSTInfo tstInfo = tst.getTSTInfo();
					MessageImprint imprint = tstInfo.getMessageImprint();
					// The recomputed imprint uses the hash algorithm named in the token itself, so
					// it can be compared with the imprint the TSA signed.
					AlgorithmID hashAlg = imprint.getHashAlgorithm();

					// pass ats hash index encoding to the calculateArchiveTimestampImprint method to calculate compatible imprint for v2 and v3
					byte[] atsHashIndexEncoding = AbstractCadesSignature.extractATSHashIndexEncoding(new ByteArrayInputStream(attributeEncoding));
					// The expected imprint covers the current SignedData and signer info together
					// with this token's own hash index. Any change to those structures after
					// stamping produces a different value.
					byte[] imprintAct = CadesLTAParameters.calculateArchiveTimestampImprint(signedData_, signerInfo, hashAlg, atsHashIndexEncoding);
					archiveTimestamps[i] = new ArchiveTimeStampv3(archiveTimeStampToken.toASN1Object(), imprintAct);
				}
			}
			return archiveTimestamps;
		} catch (CodingException e) {
			throw new CmsCadesException("Archive timestamp could not be extracted", e);
		} catch (CMSParsingException e) {
			throw new CmsCadesException("Archive timestamp could not be extracted", e);
		}
	}

	/**
	 * Extract the encoding of the archive time stamp's ats-hash-index attribute.
	 * 
	 * @param encodedArchiveTimestampAttribute the complete unsigned attribute to extract the ats-hash-index attribute from
	 * 
	 * @return the encoded content of the value set of the ats-hash-index attribute
	 * @throws CmsCadesException if no or more than one ats-hash-index attribute is included or parsing fails
	 */
	private static byte[] extractATSHashIndexEncoding(final InputStream encodedArchiveTimestampAttribute) throws CmsCadesException {
		// Assigned once on the only path that reaches the return; every failure path throws
		// instead.
		final byte[] hashIndexEncoding;
		DerInputStream derIs = new DerInputStream(encodedArchiveTimestampAttribute);

		try {

			SignedDataInOutStream signedData;
			try {

				// read outer SEQUENCE:
				DerInputStream seqIs = derIs.readSequence();

				// read OID
				seqIs.readObjectID();

				// read set:
				DerInputStream setIs = seqIs.readSet();

				signedData = new SignedDataInOutStream(setIs, null);

				// will read the signed data stream
				DerInputStream tstInfoIs = new DerInputStream(signedData.getInputStream());
				// The encapsulated content must be read to the end before the streaming SignedData
				// can reach its certificates and signer infos. If this read is skipped, the signer
				// infos are not yet available.
				Util.readStream(tstInfoIs);

			} catch (IOException e) {
				throw new CmsCadesException("Archive timestamp could not be parsed.", e);
			}

			Attribute[] atsHashIndexAttrs;
			try {
				// the time stamp token is expected to contain exactly one signer info
				SignerInfo signerInfo = signedData.getSignerInfos()[0];

				// The token may carry either the older ats-hash-index attribute or the v3 form,
				// but not both. A missing attribute, or one of each kind, is rejected.
				atsHashIndexAttrs = signerInfo.getUnsignedAttributes(AtsHashIndex.oid);

				if ((atsHashIndexAttrs == null) || (atsHashIndexAttrs.length == 0)) {
					atsHashIndexAttrs = signerInfo.getUnsignedAttributes(AtsHashIndexv3.oid);
					if ((atsHashIndexAttrs == null) || (atsHashIndexAttrs.length == 0)) {
						throw new CmsCadesException("No AtsHashIndex included.");
					}
				} else {
					// The older attribute is present, so the v3 form must be absent. The older
					// attribute is then fetched again so that atsHashIndexAttrs names it for the
					// checks below.
					atsHashIndexAttrs = signerInfo.getUnsignedAttributes(AtsHashIndexv3.oid);
					if (atsHashIndexAttrs != null && atsHashIndexAttrs.length > 0) {
						throw new CmsCadesException("Only one instance of AtsHashIndex or AtsHashIndexv3 shall be included");
					} else {
						atsHashIndexAttrs = signerInfo.getUnsignedAttributes(AtsHashIndex.oid);
					}
				}

				// More than one instance of whichever attribute type was chosen is rejected.
				if (atsHashIndexAttrs.length > 1) {
					throw new CmsCadesException("Only one instance of AtsHashIndex shall be included");
				}

				// Only a CMSAttribute keeps the encoding as it was parsed. The raw bytes are
				// needed so the imprint is recomputed over exactly what the TSA timestamped.
				if (!(atsHashIndexAttrs[0] instanceof CMSAttribute)) {
					throw new CmsCadesException("Required encoding of ats-hash-index attribute not found.");
				}
				CMSAttribute atsHashIndexAttr = (CMSAttribute) atsHashIndexAttrs[0];

				final byte[] encodedAtsHashIndexAttr = atsHashIndexAttr.getEncoded();
				// derIs is reassigned so that the finally block closes the stream for the
				// attribute just opened. The stream over the archive attribute is not closed here.
				derIs = new DerInputStream(new ByteArrayInputStream(encodedAtsHashIndexAttr));

				// read outer SEQUENCE:
				final DerInputStream seqIs = derIs.readSequence();

				// read OID
				seqIs.readObjectID();

				// read set:
				final DerInputStream setIs = seqIs.readSet();

				// The result is the content octets of the value SET (the value encodings without
				// the SET tag and length). This is the form calculateArchiveTimestampImprint
				// expects for both v2 and v3.
				hashIndexEncoding = Util.readStream(setIs);

			} catch (IOException e) {
				throw new CmsCadesException("AtsHashIndex attribute could not be parsed.", e);
			}
		} catch (CMSParsingException e) {
			throw new CmsCadesException("Archive timestamp could not be parsed.", e);
		} finally {
			try {
				derIs.close();
			} catch (IOException e) {
				// ignore
			}
		}

		return hashIndexEncoding;
	}
}
