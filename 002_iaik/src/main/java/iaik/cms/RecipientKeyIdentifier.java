package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * Identifies the key used by the recipient of the encapsulated message.
 * <pre>
 *  RecipientKeyIdentifier ::= SEQUENCE {
 *      subjectKeyIdentifier OCTET STRING,
 *      date GeneralizedTime OPTIONAL,
 *      other OtherKeyAttribute OPTIONAL }
 *
 * </pre>
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  /**
   * The subjectKeyIdentifier
   */
  SubjectKeyID subjectKeyIdentifier;

  /**
   * The date.
   */
  Date date;

  /**
   * The other KeyAttribute
   */
  OtherKeyAttribute otherKeyAttribute;

  /**
   * Constructor for an empty RecipientKeyIdentifier.
   */
  public RecipientKeyIdentifier() {
  }

  /**
   * Constructor for a RecipientKeyIdentifier.
   * @param certificate X509Certificate.
   */
  public RecipientKeyIdentifier(X509Certificate certificate) throws X509ExtensionException {
    // This fails with X509ExtensionException when the certificate carries no subject key
    // identifier extension.
    this.subjectKeyIdentifier = new SubjectKeyID(certificate);
  }

  /**
   * Constructor for a RecipientKeyIdentifier.
   * @param subjectKeyIdentifier the key identifier of the recipient.
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    // A null SubjectKeyID is refused, so objects built through this constructor always have a key
    // identifier. The no-argument constructor and decode give no such guarantee.
    if (subjectKeyIdentifier == null)
      throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Constructor for a RecipientKeyIdentifier parsed from an ASN1Object.
   * @param recipientKeyIdentifierASN the ASN1Object with a valid RecipientKeyIdentifier encoding.
   */
  public RecipientKeyIdentifier(ASN1Object recipientKeyIdentifierASN) throws CodingException {
    // All fields are filled from the encoding; a malformed encoding throws CodingException.
    decode(recipientKeyIdentifierASN);
  }

  /**
   * Sets the date for this RecipientKeyIdentifier.
   * @param date the date.
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Sets the other KeyAttribute for this RecipientKeyIdentifier.
   * @param otherKeyAttribute the other KeyAttribute.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Returns the date for this RecipientKeyIdentifier.
   * @return Date the date or null if no date is contained in this RecipientKeyIdentifier.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Returns the other KeyAttribute.
   * @return OtherKeyAttribute the other KeyAttribute or null if no other KeyAttribute is contained in this RecipientKeyIdentifier.
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * Returns the SubjectKeyID.
   * @return the identifier for the recipient's key.
   */
  public SubjectKeyID getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Decodes a RecipientKeyIdentifier from the given ASN1Object.
   * @param recipientKeyIdentifierASN the RecipientKeyIdentifier ASN object
   */
  public void decode(ASN1Object recipientKeyIdentifierASN) throws CodingException {
    // Component 0 must be the subjectKeyIdentifier OCTET STRING. An encoding with no components
    // fails inside getComponentAt before any count check.
    int numberOfComponents = recipientKeyIdentifierASN.countComponents();
    subjectKeyIdentifier = new SubjectKeyID(recipientKeyIdentifierASN.getComponentAt(0));
    if (subjectKeyIdentifier == null) {
      throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
    }
    // At most three components are allowed: the identifier, an optional date and an optional
    // OtherKeyAttribute.
    if (numberOfComponents > 3) {
      throw new CodingException("Cannot create RecipientKeyIdentifier. Invalid number of components: " + numberOfComponents);
    }
    // Any component that is not a GeneralizedTime is taken as the OtherKeyAttribute. If several
    // are present, the last one wins.
    for (int i=1; i < numberOfComponents; i++) {
      if (recipientKeyIdentifierASN.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        // A GeneralizedTime is accepted only directly after the identifier, matching the order in
        // the SEQUENCE definition.
        if (i == 1) {
          this.date = new ChoiceOfTime(recipientKeyIdentifierASN.getComponentAt(i)).getDate();
        } else {
          throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
        }
      } else {
        otherKeyAttribute = new OtherKeyAttribute((ASN1Object)recipientKeyIdentifierASN.getComponentAt(i));
      }
    }
  }

  /**
   * Gets the ASN.1 representation of this RecipientKeyIdentifier.
   * @return an ASN.1 representation of this RecipientKeyIdentifier.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE result = new SEQUENCE();
    // The identifier is always written first, so it must be set before encoding.
    result.addComponent(subjectKeyIdentifier.toASN1Object());
    if (date != null) {
      ChoiceOfTime dateC = new ChoiceOfTime(date);
      // The date is forced to GeneralizedTime because the syntax allows no UTCTime here, even for
      // years that UTCTime could hold.
      dateC.setEncodingType(ASN.GeneralizedTime);
      result.addComponent(dateC.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      result.addComponent(otherKeyAttribute.toASN1Object());
    }
    return result;
  }

  /**
   * Returns if the subjectKeyIdentifier of this RecipientKeyIdentifier equals the
   * given subjectKeyIdentifier.
   * @param subjectKeyIdentifier the identifier of the recipient's key.
   * @return boolean true if the subjectKeyIdentifier of this RecipientKeyIdentifier
   * equals the given subjectKeyIdentifier.
   */
  public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    // Two null identifiers count as equal; a null on only one side counts as unequal. hasDate and
    // hasOtherKeyAttribute follow the same rule.
    if (this.subjectKeyIdentifier != null && subjectKeyIdentifier != null) {
      return this.subjectKeyIdentifier.equals(subjectKeyIdentifier);
    } else {
      return (this.subjectKeyIdentifier == null) && (subjectKeyIdentifier == null);
    }
  }

  /**
   * Returns if this RecipientKeyIdentifier contains the given date.
   * @param date the date to be checked.
   * @return boolean true when this RecipientKeyIdentifier contains the given date.
   */
  public boolean hasDate(Date date) {
    if (this.date != null && date != null) {
      return this.date.equals(date);
    } else {
      return (this.date == null) && (date == null);
    }
  }

  /**
   * Returns if this RecipientKeyIdentifier contains the given otherKeyAttribute.
   * @param otherKeyAttribute the OtherKeyAttribute to be checked.
   * @return boolean true when this RecipientKeyIdentifier contains the given otherKeyAttribute.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    if (this.otherKeyAttribute != null && otherKeyAttribute != null) {
      return this.otherKeyAttribute.equals(otherKeyAttribute);
    } else {
      return (this.otherKeyAttribute == null) && (otherKeyAttribute == null);
    }
  }

  /**
   * equals method.
   * @param obj other object to compare
   * @return true when the objects are equal
   */
  public boolean equals(Object obj) {
    // Equality needs all three fields to match, including two absent dates or two absent
    // attributes, while hashCode uses only the identifier. Equal objects therefore still always
    // share a hash code.
    if (this == obj) return true;
    if (obj instanceof RecipientKeyIdentifier) {
      RecipientKeyIdentifier other = (RecipientKeyIdentifier)obj;
      if (!hasSubjectKeyIdentifier(other.getSubjectKeyIdentifier())) return false;
      if (!hasDate(other.getDate())) return false;
      if (!hasOtherKeyAttribute(other.getOtherKeyAttribute())) return false;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Returns the hash code for this RecipientKeyIdentifier. Is computed from the
   * subjectKeyIdentifier only.
   * @return int the hash code.
   */
  public int hashCode() {
    // Returns 0 for an object that has no identifier yet, which keeps hashCode consistent with
    // equals.
    return subjectKeyIdentifier == null ? 0 : subjectKeyIdentifier.hashCode();
  }

  /**
   * Returns whether this RecipientKeyIdentifier identifies the given certificate.
   * @param certificate The certificate.
   * @return boolean True, if this RecipientKeyIdentifier identifies the given certificate, false otherwise.
   */
  public boolean identifiesCert(X509Certificate certificate) {
    try {
      // Only the subjectKeyIdentifier is compared; the date and other attribute play no part in
      // matching a certificate.
      return subjectKeyIdentifier.equals(new SubjectKeyID(certificate));
    } catch (X509ExtensionException ex) {
      // certificate has no SubjectKeyIdentifier, cannot be identified by this RecipientKeyIdentifier
      return false;
    }
  }

  /**
   * Returns the identifier type of this key identifier class.
   * @return int The key identifier type.
   */
  public int getKeyIdType() {
    // The value 2 identifies this class among key identifier types; other KeyIdentifier classes
    // presumably return different numbers.
    return 2;
  }


  /**
   * Returns the name of this key identifier class as string.
   * @return String The name of this key identifier class as string.
   */
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Returns String representation of this RecipientKeyIdentifier.
   * @return String the string.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    // This throws NullPointerException when no identifier has been set.
    result.append("subjectKeyIdentifier: "+subjectKeyIdentifier.toString());
    if (date != null) {
      result.append("\ndate: "+date.toString());
    }
    if (otherKeyAttribute != null) {
      result.append("\nother: "+otherKeyAttribute.toString());
    }
    return result.toString();
  }

}
