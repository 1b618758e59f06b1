/*
 * Adapts a PDF document timestamp to AdESTimeStamp. It keeps both the PDF object, which
 * getTimeStamp returns, and the TimeStampToken that the constructor extracts from it.
 */
package iaik.validation.ades.cpades;

import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.validation.ades.AdESTimeStamp;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Date;

class DocumentTimeStamp implements AdESTimeStamp {

	private DocumentTimestamp documentTimestamp;
	private TimeStampToken timeStampToken;

	DocumentTimeStamp(DocumentTimestamp timeStampToken) throws PdfSignatureException, IOException {
		this.documentTimestamp = timeStampToken;
		this.timeStampToken = timeStampToken.getDocumentTimeStamp();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getGenTime() {
		// Unlike the attribute variant, the generation time comes from the document timestamp's
		// signing time rather than from the token's TSTInfo.
		return documentTimestamp.getSigningTime().getTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Certificate getSigningCertificate() {
		return (X509Certificate) timeStampToken.getSigningCertificate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getTimeStamp() {
		return documentTimestamp;
	}

}
