/*
 * Represents a certification signature in the adbe.x509.rsa_sha1 format, and inherits DocMDP
 * permission and legal attestation handling from CertificationSignaturePdfBox. The certificate
 * chain is read lazily through ApprovalSignatureX509RsaSha1PdfBox.getCertChain and cached in a
 * field. Signature value verification passes that cached chain, together with the PDF stream, to
 * ApprovalSignatureX509RsaSha1PdfBox.verifySignature. CMS, timestamp token, revocation archive and
 * OCSP accessors return null, and the timestamp list is empty. CRL status and every timestamp
 * verification method throw UnsupportedOperationException.
 */
package iaik.pdf.pdfbox;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

@SuppressWarnings({ "deprecation" })
class CertificationSignatureX509RsaSha1PdfBox
	extends CertificationSignaturePdfBox {
	// Cached chain, null until the first getCertificateChain call; getSignerCertificate and
	// verifySignatureValue both rely on it.
	private X509Certificate[] certChain_;

	protected CertificationSignatureX509RsaSha1PdfBox(
		PDSignature pdfboxSignature,
		NonClosingIteratingInputStream signedPdfStream,
		COSDictionary legalDict, String name) {
		super(pdfboxSignature, signedPdfStream, legalDict, name);
	}

	protected CertificationSignatureX509RsaSha1PdfBox(
		PDSignature pdfboxSignature, String signedPdfFilename,
		COSDictionary legalDict, String name) throws IOException {
		super(pdfboxSignature, signedPdfFilename, legalDict, name);
	}

	@Override
	public Calendar getSigningTime() {
		// Taken from the signature dictionary through PDFBox, not from any signed attribute, so it
		// is null if the dictionary holds no date.
		return pdfboxSignature_.getSignDate();
	}

	@Override
	public X509Certificate getSignerCertificate()
		throws PdfSignatureException, CmsCadesException {
		// The first chain element is treated as the signer; a null chain yields null instead of an
		// exception.
		X509Certificate[] certChain = getCertificateChain(null);
		return (certChain == null? null : certChain[0]);
	}

	@Override
	public X509Certificate[] getCertificateChain(
		CadesSignature cadesSignature)
		throws PdfSignatureException, CmsCadesException {
		// The cadesSignature argument is ignored, and the chain is read from the signature only
		// once and then reused.
		if (this.certChain_ == null) {
			this.certChain_ = ApprovalSignatureX509RsaSha1PdfBox
					.getCertChain(pdfboxSignature_);
		}
		return this.certChain_;
	}

	@Override
	public X509Certificate verifySignatureValue()
		throws PdfSignatureException, CmsCadesException, CMSSignatureException {
		// Populates the field first, because verifySignature is given the field itself rather than
		// the getter's result.
		if (this.certChain_ == null) {
			getCertificateChain(null);
		}
		return ApprovalSignatureX509RsaSha1PdfBox
				.verifySignature(pdfboxSignature_, pdfStream_, this.certChain_);
	}

	@Override
	public CadesSignature getCMSSignature()
		throws PdfSignatureException, IOException {
		// Returns null, so callers must handle a missing CMS structure for this signature type.
		return null;
	}

	@Override
	public byte[] getEncodedCmsSignature() throws IOException {
		return null;
	}

	@Override
	public RevocationInfoArchival getRevocationInformation()
		throws PdfSignatureException, CmsCadesException {
		return null;
	}

	@Override
	public CertStatus getOcspRevocationStatus()
		throws PdfSignatureException, CmsCadesException {
		return null;
	}

	@Override
	public boolean getCrlRevocationStatus()
		throws PdfSignatureException, CmsCadesException {
		throw new UnsupportedOperationException(
			"Not supported for adbe.x509.rsa_sha1 signatures!");
	}

	@Override
	public TimeStampToken getSignatureTimeStampToken()
		throws PdfSignatureException, CmsCadesException {
		return null;
	}

	@Override
	public SignatureTimeStamp[] getSignatureTimeStamps()
		throws PdfSignatureException, CmsCadesException {
		// Returns an empty array rather than null, so callers can iterate over it without a null
		// check.
		return new SignatureTimeStamp[0];
	}

	@Override
	public void verifySignatureTimestampImprint()
		throws PdfSignatureException, CmsCadesException,
		TspVerificationException
	{
		throw new UnsupportedOperationException(
			"Not supported for adbe.x509.rsa_sha1 signatures!");
	}

	@Override
	public void verifySignatureTimestamps() throws PdfSignatureException,
		CmsCadesException, TspVerificationException {
		throw new UnsupportedOperationException(
			"Not supported for adbe.x509.rsa_sha1 signatures!");
	}

	@Override
	public void verifySignatureTimestampImprint(
		X509Certificate tsa_certificate)
		throws PdfSignatureException, CmsCadesException,
		TspVerificationException
	{
		throw new UnsupportedOperationException(
			"Not supported for adbe.x509.rsa_sha1 signatures!");
	}

}
