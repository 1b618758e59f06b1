package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Implements the logical CHOICE of the CertificateIdentifier
 * (IssuerAndSerialNumber or RecipientKeyIdentifier).
 */
class CertificateIdentifierImpl implements CertificateIdentifier {

  private CertificateIdentifier delegate;
  
  public CertificateIdentifierImpl() {
  }
  
  /**
   * Only key-id types 0 and 2 are accepted; any other type is rejected with
   * IllegalArgumentException.
   */
  public CertificateIdentifierImpl(CertificateIdentifier identifier) {
    int idType = identifier.getKeyIdType();
    // only key id types 0 and 2 are accepted
    if ((idType != 0) 
        && (idType != 2)) 
    {
      throw new IllegalArgumentException(
          "Invalid signerIdentifier! Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");        
    }
    this.delegate = identifier;
  }
  
  public CertificateIdentifierImpl(ASN1Object asn) throws CodingException {
    decode(asn);
  }
  
  /**
   * Tells whether a given X.509 certificate is identified by this CertificateIdentifier.
   *
   * @param cert the certificate to check against the id.
   * @return true if the given certificate is identified by this id
   */
  public boolean identifiesCert(X509Certificate cert) {
    return this.delegate.identifiesCert(cert);
  }

  /**
   * Decodes the CertificateIdentifier from the given ASN.1 structure.
   *
   * @param identifier the ASN.1 structure to be decoded.
   * @exception CodingException if the given ASN.1 object is not a
   *            correctly DER encoded CertificateIdentifier.
   */
  public void decode(ASN1Object identifier) throws CodingException {
    // A context-specific tag marks a RecipientKeyIdentifier; anything else is parsed as
    // IssuerAndSerialNumber.
    if (identifier.isA(ASN.CON_SPEC)) {
      CON_SPEC signerIdentifier = (CON_SPEC)identifier;
      // The [0] tag is IMPLICIT, so its content is reinterpreted as a SEQUENCE before decoding.
      signerIdentifier.forceImplicitlyTagged(ASN.SEQUENCE);
      this.delegate = new RecipientKeyIdentifier((ASN1Object)signerIdentifier.getValue());
      // A constructor never returns null, so this check cannot fire; decoding errors arrive as
      // CodingException.
      if (this.delegate == null) {
        throw new CodingException(
            "Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
      }
      
    } else {
      this.delegate = new IssuerAndSerialNumber(identifier);
      if (this.delegate == null) {
        throw new CodingException(
            "Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
      }
    }
  }
  
  
  /**
   * Returns the DER encoding of this certificate identifier.
   * If keyIdType is 0 (ISSUER_AND_SERIAL_NUMBER), the DER encoding of the
   * contained issuerAndSerialNumber is returned.
   * Otherwise the DER encoding of the contained identifier is returned
   * as constructed on context-specific class with tag number 0 ([0] IMPLICIT).

   * @return the ASN.1 representation of this object
   * @exception InternalErrorException if the ASN.1 coding fails
   */
  public ASN1Object toASN1Object() {
    ASN1Object result;
    try {
      result = this.delegate.toASN1Object();
    } catch (CodingException ex) {
      throw new InternalErrorException(
          "Error encoding certificate identifier: " + ex.getMessage(), ex);
    }
    // Mirrors decode: types other than 0 are wrapped in an implicit [0] tag; type 0 is encoded
    // bare.
    if (this.delegate.getKeyIdType() != 0) {
      result = new CON_SPEC(0, result, true);
    }
    return result;
  }

  public boolean equals(Object o) {
    // this is a trivial case
    if (this == o) {
      return true;
    }

    // check class
    if (!(o instanceof CertificateIdentifierImpl)) {
      return false;
    }

    // now cast to this class object
    CertificateIdentifierImpl obj = (CertificateIdentifierImpl) o;
    // The types are compared first, so delegates of different kinds are never compared with each
    // other.
    boolean result = getKeyIdType() == obj.getKeyIdType();
    if (result) {
      result = this.delegate.equals(obj.getDelegate());
    }
    return result;
  }


  /**
   * A delegate-based hash fits equals, which also compares delegates; a default-constructed
   * instance has a null delegate and throws NullPointerException here.
   */
  public int hashCode() {
    return this.delegate.hashCode();
  }

  public CertificateIdentifier getDelegate() {
    return this.delegate;
  }
  

  // interface methods from iaik.cms.CertificateIdentifier
  
  public int getKeyIdType() {
    return this.delegate.getKeyIdType();
  }

  public String getKeyIdTypeName() {
    return this.delegate.getKeyIdTypeName();
  }
  
  public String toString() {
    return getKeyIdTypeName() + ": " + this.delegate.toString();
  }

}
