package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;

/**
 * This class represents the SPuri type. SPuri = SigPolicyQualiferInfo used to
 * present a URI to the signature policy from the signer.
 */
public class Spuri extends SignaturePolicyQualifierInfo {
  /**
   * SPuri OID
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.5.1",
      "SPuri");

  /**
   * Creates a new {@link Spuri} object from the given ASN.1 object.
   * 
   * @param asn1object
   *          the ASN.1 object containing an SPuri.
   * @throws CodingException
   *           if the format is incorrect.
   */
  public Spuri(ASN1Object asn1object) throws CodingException {
    super(asn1object);
  }

  /**
   * Creates a new {@link Spuri} using the given URI.
   * 
   * @param spUri
   *          the URI to the signature policy
   */
  public Spuri(IA5String spUri) {
    super(oid, spUri);
  }

  /**
   * Returns the URI to the signature policy or <code>null</code>.
   * 
   * @return {@link IA5String} representation of URI.
   */
  public IA5String getSigQualifierValue() {
    return (IA5String) this.sigQualifier_;
  }

  /**
   * Decodes this Spuri from the given ASN.1 object.
   * 
   * @param asn1object
   *          the ASN.1 object containing an Spuri.
   * @see iaik.asn1.ASN1Object#decode(iaik.asn1.ASN1Object)
   */
  public void decode(ASN1Object asn1object) throws CodingException {
    super.decode(asn1object);
    // test if the SigPolicyqualifierId
    // is an SpSpuriSigPolicyQualiferInfo
    if (!this.sigPolicyQualifierId_.equals(oid)) {
      throw new CodingException("Incorrect SigPolicyQualifierId ("
          + this.sigPolicyQualifierId_ + ") of SpuriSigPolicyQualiferInfo. Expected "
          + oid + "!");
    }
  }

  /**
   * @see iaik.pdf.asn1objects.SignaturePolicyQualifierInfo#decodeValue(iaik.asn1.ASN1Object)
   */
  protected void decodeValue(ASN1Object asn1object) throws CodingException {
    // Only an IA5String is accepted, so the cast in getSigQualifierValue and equals holds for
    // decoded objects.
    if (!asn1object.isA(ASN.IA5String)) {
      throw new CodingException("Invalid ASN.1 type ("
          + asn1object.getAsnType() + ") of SigPolicyQualifer. Expected IA5String!");
    }
    this.sigQualifier_ = (IA5String) asn1object;
  }
  
  /**
   * {@inheritDoc}.
   */
  public boolean equals(Object obj) {
    boolean result = false;
    if (this == obj) {
      result = true;
    } else if (obj != null && obj instanceof Spuri) {
      Spuri other = (Spuri) obj;
      if (this.sigPolicyQualifierId_.equals(other.sigPolicyQualifierId_)
          && ((IA5String)this.sigQualifier_).equals((IA5String)other.sigQualifier_)) {
        result = true;
      }
    }
    return result;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Spuri:");
    buf.append(((IA5String)this.sigQualifier_).toString());
    return buf.toString();
  }
}
