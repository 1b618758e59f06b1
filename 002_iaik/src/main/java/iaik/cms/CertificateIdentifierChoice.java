package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * The CertificateIdentifierChoice type
 * 
 * <pre>
 * CertificateIdentifierChoice ::= CHOICE {
 * 		issuerAndSerialNumber	IssuerAndSerialNumber, 
 * 		subjectKeyIdentifier	[0] IMPLICIT SubjectKeyIdentifier 
 * }
 * 
 * SubjectKeyIdentifier ::= OCTET STRING 
 * </pre>
 *
 */
class CertificateIdentifierChoice implements CertificateIdentifier {

  /**
   * This holds only an IssuerAndSerialNumber (type 0) or a SubjectKeyID (type 1); the constructor
   * and both decode methods keep it to these two.
   */
  private CertificateIdentifier certificateIdentifier;

  /**
   * Constructs an empty CertificateIdentifierChoice object.
   */
  CertificateIdentifierChoice() {
  }

  /**
   * Contruct this CertificateIdentifierChoice from the given CertificateIdentifier
   *
   * @param ci the CertificateIdentifier to create this CertificateIdentifierChoice from.
   */
  public CertificateIdentifierChoice(CertificateIdentifier ci) {
    // 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
    if (ci.getKeyIdType() != 0 &&
        ci.getKeyIdType() != 1)
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or "+
          "SubjectKeyIdentifier are allowed!");
    certificateIdentifier = ci;
  }

  /**
   * Constructs an CertificateIdentifierChoice from enclosed ASN.1 object.
   * 
   * @param der the ASN.1 encoded CertificateIdentifierChoice object.
   * @exception iaik.asn1.CodingException if the structure of the parsed encoding is corrupted.
   */
  public CertificateIdentifierChoice(ASN1Object der) throws CodingException {
    decode(der);
  }

  /**
   * Constructs an CertificateIdentifierChoice from enclosed input stream.
   * 
   * @param stream the stream containing the DER encoded CertificateIdentifierChoice object.
   * @exception CodingException if the structure of the parsed encoding is corrupted.
   * @exception IOException if an I/O error occurs while reading the encoding.
   */
  public CertificateIdentifierChoice(InputStream stream) throws IOException, CodingException {
    decode(stream);
  }

  /**
   * getCertificateIdentifier
   *
   * @return the Certificateidentifier that this choice represents.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return certificateIdentifier;
  }

  /**
   * Checks whether the wrapped identifier identifies the given certificate.
   *
   * @param cert the certificate to check.
   *
   * @return true if the certificate is identified, false otherwise.
   */
  public boolean identifiesCert(X509Certificate cert) {
    return certificateIdentifier.identifiesCert(cert);
  }

  /**
   * Set the value of this CertificateIdentifierChoice to the content of the
   * ASN.1 encoded object. An exception is thrown, if the object does not
   * conform to the defined format.
   *
   * @param obj the DER encoded CertificateIdentifierChoice to create this
   *          CertificateIdentifierChoice from.
   * @exception CodingException if the specified ASN.1 object does not
   *              represent a valid CertificateIdentifierChoice. Can be
   *              thrown during initialization or while decoding the object.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // An untagged value is an IssuerAndSerialNumber; a context-specific one is the [0]
    // SubjectKeyIdentifier.
    if (!obj.isA(ASN.CON_SPEC)) { // this is a IssuerAndSerialNumber
      certificateIdentifier = new IssuerAndSerialNumber(obj);

      // A constructor never returns null, so this check never fires; decode errors come from the
      // constructor instead.
      if (certificateIdentifier == null) {
        throw new CodingException("Missing IssuerAndSerialNumber!");
      }

    } else { // implicitly tagged [0]
      CON_SPEC conspec = (CON_SPEC)obj;
      // Under the implicit [0] tag the content is an OCTET STRING, so it has to be read as one.
      conspec.forceImplicitlyTagged(ASN.OCTET_STRING);
      certificateIdentifier = new SubjectKeyID((ASN1Object)conspec.getValue());

      if (certificateIdentifier == null) {
        throw new CodingException("Missing SubjectKeyIdentifier!");
      }

    }
  }

  /**
   * Decodes this CertificateIdentifierChoice from the given input stream.
   * 
   * @param stream the stream containing the DER encoded CertificateIdentifierChoice object.
   * @exception iaik.asn1.CodingException if the structure of the parsed encoding is corrupted.
   * @exception IOException if an I/O error occurs while reading the encoding.
   */
  public void decode(InputStream stream) throws CodingException, IOException {

    // An existing DerInputStream is reused so its read position is kept; any other stream is
    // wrapped.
    DerInputStream derIn = (stream instanceof DerInputStream)
      ? (DerInputStream)stream
      : new DerInputStream(stream);

    if (derIn.nextIsContextSpecific()) {
      // The tag number is read first; in this choice only 0 is valid.
      int tag = derIn.readContextSpecific(4);

      if (tag != 0) {
        throw new CodingException("Invalid tag ("+tag+") for SubjectKeyIdentifier choice. Expected 0!");
      }

      certificateIdentifier = new SubjectKeyID(derIn.readOctetStringByteArray());
    } else {
      certificateIdentifier = new IssuerAndSerialNumber(DerCoder.decode(derIn));
    }
  }

  /**
   * Create a new ASN.1 representation of this type.
   *
   * @return the ASN.1 representation of this CertificateIdentifierChoice.
   */
  public ASN1Object toASN1Object() {
    ASN1Object der = null;

    try {
      // Encoding errors are turned into an unchecked exception, since this method declares no
      // checked exception.
      der = certificateIdentifier.toASN1Object();
    } catch (CodingException ex) {
      throw new InternalErrorException("Error encoding certificate identifier: "
          + ex.getMessage(), ex);
    }
    // a SubjectKeyIdentifier is tagged with [0]
    if (certificateIdentifier
        .getKeyIdType() == 1) {
      // Only a SubjectKeyIdentifier is tagged; an IssuerAndSerialNumber is written as it is.
      der = new CON_SPEC(0, der, true);
    }

    return der;
  }

  /**
   * Compares this CertificateIdentifier to the specified object.
   *
   * @param obj the object to compare this CertificateIdentifier with.
   *
   * @return true if the given object represents a CertificateIdentifier
   *         equivalent to this, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CertificateIdentifierChoice)) {
      return false;
    }

    CertificateIdentifierChoice cic = (CertificateIdentifierChoice)obj;

    // The kinds are compared first, so identifiers of different kinds are never equal.
    if (getKeyIdType() != cic.getKeyIdType()) {
      return false;
    }

    return certificateIdentifier.equals(cic.getCertificateIdentifier());
  }

  /**
   * Returns a hash code value for this CertificateIdentifier.
   *
   * @return a hash code value for this CertificateIdentifier.
   */
  public int hashCode() {
    return certificateIdentifier.hashCode();
  }

  /**
   * Get the certificate identifier type of this CertificateIdentifier.
   * 
   * @return the type id of the wrapped CertificateIdentifier.
   */
  public int getKeyIdType() {
    return certificateIdentifier.getKeyIdType();
  }

  /**
   * Get the name of the certificate identifier type of this CertificateIdentifier.
   * 
   * @return the names of this KeyIdentifier type.
   */
  public String getKeyIdTypeName() {
    return certificateIdentifier.getKeyIdTypeName();
  }
  
  /**
   * Return a string representation of this CertificateIdentifierChoice for
   * debugging purposes.
   *
   * @return a String showing the contents of this CertificateIdentifierChoice object.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + certificateIdentifier.toString();
  }
}
