/*
 * Adapts a signature-time-stamp or archive-time-stamp-v3 attribute value to the AdESTimeStamp
 * interface. The constructor extracts the TimeStampToken from the attribute once. Generation time
 * and signing certificate are then read from that token, while getTimeStamp returns the original
 * attribute object.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.structures.AttributeValue;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.tsp.TimeStampToken;
import iaik.validation.ades.AdESTimeStamp;
import iaik.x509.X509Certificate;

import java.util.Date;

class AttributeTimeStamp implements AdESTimeStamp {

	private AttributeValue attributeValue;
	/**
	 * Extracted once in the constructor, so both certificate and time lookups use the same token;
	 * getTimeStamp never exposes it.
	 */
	private TimeStampToken timeStampToken;

	AttributeTimeStamp(ArchiveTimeStampv3 attributeValue) throws CmsCadesException {
		this.attributeValue = attributeValue;
		this.timeStampToken = attributeValue.getTimeStampToken();
	}

	public AttributeTimeStamp(SignatureTimeStamp attributeValue) throws CmsCadesException {
		this.attributeValue = attributeValue;
		this.timeStampToken = attributeValue.getTimeStampToken();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getGenTime() {
		return timeStampToken.getTSTInfo().getGenTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Certificate getSigningCertificate() {
		// The cast assumes the token's signer certificate is an instance of this library's
		// X509Certificate; any other certificate class fails with ClassCastException.
		return (X509Certificate) timeStampToken.getSigningCertificate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getTimeStamp() {
		return attributeValue;
	}

}
