package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.VisibleString;
import iaik.pdf.cmscades.CmsCadesException;

import java.math.BigInteger;

/**
 * This class represents the SpUserNotice type. SpUserNotice =
 * SigPolicyQualiferInfo used to present a user notice to a human subscriber.
 */
public class SpUserNotice extends SignaturePolicyQualifierInfo {
  /**
   * SpUserNotice OID
   */
  public static final ObjectID oid = new ObjectID(
      "1.2.840.113549.1.9.16.5.2", "SPUserNotice");

  /**
   * Explicit siganture policy text.
   */
  private String explicitText_;

  /**
   * Notice reference organization.
   */
  private String noticeRefOrganization_;

  /**
   * Notice reference numbers.
   */
  private BigInteger[] noticeRefNumbers_;

  /**
   * Creates a new {@link SpUserNotice} from the given ASN.1 object.
   * 
   * @param asn1object
   *          the ASN.1 object containing an SpUserNotice
   * @throws CodingException
   *           if the format is incorrect.
   */
  public SpUserNotice(ASN1Object asn1object) throws CodingException {
    super(asn1object);
  }

  /**
   * Creates a new {@link SpUserNotice}.
   */
  public SpUserNotice() {
    super(oid, new SEQUENCE());
  }

  /**
   * Creates a new {@link SpUserNotice} using the given parameters.
   * 
   * @param explicitText
   *          the explicit text
   * @throws CmsCadesException
   *           if the explicit text has more than 200 characters or if it
   *           cannot be encoded
   * 
   */
  // CHECKSTYLE:OFF
  public SpUserNotice(String explicitText) throws CmsCadesException {
    this();
    // ensure that the string has a correct encoding
    if (getCorrectASN1String(explicitText) == null) {
      throw new CmsCadesException(
          "Invalid encoding of explicit text. Supported"
              + " encodings: Unicode 1.1 or UTF8.");
    }
    // The encoding check runs before the length check, so a null text fails inside the probe
    // rather than here; the limit counts UTF-16 chars, so 200 emoji surrogate pairs give length
    // 400 and are rejected.
    if (explicitText.length() > 200) {
      throw new CmsCadesException(
          "Explict text shall not exceed 200 characters.");
    }
    this.explicitText_ = explicitText;
  }

  // CHECKSTYLE:ON

  /**
   * Creates a new {@link SpUserNotice} using the given parameters.
   * 
   * @param explicitText
   *          the explicit text
   * @param noticeRefOrganization
   *          the notice reference organization
   * @param noticeRefNumbers
   *          the notice reference numbers
   * @throws CmsCadesException
   *           if the explicit text or the notice reference organization
   *           exceeds 200 characters or cannot be encoded
   */
  // CHECKSTYLE:OFF
  public SpUserNotice(String explicitText, String noticeRefOrganization,
                      int[] noticeRefNumbers) throws CmsCadesException {
    this(explicitText);
    // ensure correct encoding of noticeRefOrganization
    if (getCorrectASN1String(noticeRefOrganization) == null) {
      throw new CmsCadesException("Invalid encoding of notice reference"
          + " organization. Supported encodings: Unicode 1.1 or UTF8.");
    }
    if (noticeRefOrganization.length() > 200) {
      throw new CmsCadesException(
          "notice reference organization shall not exceed 200 characters.");
    }
    this.noticeRefOrganization_ = noticeRefOrganization;
    if (noticeRefNumbers != null) {
      this.noticeRefNumbers_ = new BigInteger[noticeRefNumbers.length];
      for (int i = 0; i < noticeRefNumbers.length; i++) {
        // Each int is widened to BigInteger so all constructors and decode keep the numbers in one
        // type.
        this.noticeRefNumbers_[i] = BigInteger.valueOf(noticeRefNumbers[i]);
      }
    }
  }

  // CHECKSTYLE:ON

  /**
   * Creates a new {@link SpUserNotice} using the given parameters.
   * 
   * @param explicitText
   *          the explicitText
   * @param noticeRefOrganization
   *          the notice reference organization
   * @param noticeRefNumbers
   *          the notice reference numbers
   * @throws CmsCadesException
   *           if the length of the explicite text is greater than 200
   *           characters, if the notice reference organization could not be
   *           encoded correctly, or if the length of the notice reference
   *           organization exceeds 200 characters
   */
  public SpUserNotice(String explicitText, String noticeRefOrganization,
                      BigInteger[] noticeRefNumbers) throws CmsCadesException {
    this(explicitText);
    // ensure correct encoding of noticeRefOrganization
    if (getCorrectASN1String(noticeRefOrganization) == null) {
      throw new CmsCadesException("Invalid encoding of notice reference"
          + " organization. Supported encodings: Unicode 1.1 or UTF8.");
    }
    if (noticeRefOrganization.length() > 200) {
      throw new CmsCadesException(
          "notice reference organization shall not exceed 200 characters.");
    }

    this.noticeRefOrganization_ = noticeRefOrganization;
    // The caller's array is stored without copying, so later changes to it alter this notice.
    this.noticeRefNumbers_ = noticeRefNumbers;
  }

  /**
   * Returns the explicit text or <code>null</code> if not set.
   * 
   * @return the explicitText
   */
  public String getExplicitText() {
    return this.explicitText_;
  }

  /**
   * Returns the notice refernece organization or <code>null</code> if not set.
   * 
   * @return the noticeRefOrganization
   */
  public String getNoticeReferenceOrganization() {
    return this.noticeRefOrganization_;
  }

  /**
   * Returns the notice reference numbers or <code>null</code> if not set.
   * 
   * @return the notice reference numbers
   */
  public BigInteger[] getNoticeReferenceNumbers() {
    return this.noticeRefNumbers_;
  }

  /**
   * Decodes this {@link SpUserNotice} from the given ASN.1 object.
   * 
   * @param asn1object
   *          the ASN.1 object containing an SpUserNotice.
   * @throws CodingException {@inheritDoc}.
   */
  public void decode(ASN1Object asn1object) throws CodingException {
    super.decode(asn1object);
    // test if the SigPolicyqualifierId
    // is an SpUserSigPolicyQualiferInfo
    if (!this.sigPolicyQualifierId_.equals(oid)) {
      throw new CodingException("Incorrect SigPolicyQualifierId ("
          + this.sigPolicyQualifierId_ + ") of SpUserSigPolicyQualiferInfo."
          + " Expected " + oid + "!");
    }
  }

  /**
   * @see iaik.pdf.asn1objects.SignaturePolicyQualifierInfo#decodeValue(iaik.asn1.ASN1Object)
   */
  protected void decodeValue(ASN1Object asn1object) throws CodingException {
    // The value is SEQUENCE { noticeRef OPTIONAL, explicitText OPTIONAL }; an empty SEQUENCE is
    // accepted and leaves all three fields null.
    if (!(asn1object.isA(ASN.SEQUENCE)) || asn1object.countComponents() > 2) {
      throw new CodingException("Invalid ASN.1 type ("
          + asn1object.getAsnType() + ") of SigPolicyQualifer. Expected"
          + " SEQUENCE with 0 to 2 components!");
    }

    if (asn1object.countComponents() > 0) {
      // first component might be choice
      ASN1Object explicitText = asn1object.getComponentAt(0);
      // A SEQUENCE first component can only be the noticeRef, since explicitText is always a
      // string type; any other first component is taken as the explicit text.
      if (explicitText.isA(ASN.SEQUENCE)) {
        if (explicitText.countComponents() != 2) {
          throw new CodingException("Invalid ASN.1 type ("
              + asn1object.getAsnType() + ") of SigPolicyQualifer. Expected"
              + " SEQUENCE with 2 components!");
        }
        ASN1Object noticeRefOrganization = explicitText.getComponentAt(0);
        if (!(noticeRefOrganization instanceof ASN1String)) {
          throw new CodingException("Invalid ASN.1 type ("
              + noticeRefOrganization.getAsnType() + ") of "
              + "NoticeReferenceOrganization. Expected VisibleString, "
              + "BMPString or UTF8String!");
        }
        this.noticeRefOrganization_ = (String) noticeRefOrganization.getValue();

        ASN1Object noticeRefNumbers = explicitText.getComponentAt(1);
        if (!noticeRefNumbers.isA(ASN.SEQUENCE)) {
          throw new CodingException("Invalid ASN.1 type ("
              + noticeRefNumbers.getAsnType() + ") of NoticeReferenceNumbers."
              + " Expected SEQUENCE of INTEGER!");
        }
        this.noticeRefNumbers_ = new BigInteger[noticeRefNumbers
            .countComponents()];
        for (int i = 0; i < noticeRefNumbers.countComponents(); i++) {
          ASN1Object num = noticeRefNumbers.getComponentAt(i);
          if (!num.isA(ASN.INTEGER)) {
            throw new CodingException("Invalid ASN.1 type (" + num.getAsnType()
                + ") of NoticeReferenceNumbers element."
                + " Expected INTEGER!");
          }
          this.noticeRefNumbers_[i] = (BigInteger) num.getValue();
        }
        // With a noticeRef present, the explicit text, if any, is the second component; a
        // one-component SEQUENCE holding only a noticeRef leaves the explicit text null.
        if (asn1object.countComponents() < 2) {
          this.sigQualifier_ = asn1object;
          return;
        }
        explicitText = asn1object.getComponentAt(1);
      } else {
        // explicitText as choice id already set
        if (asn1object.countComponents() > 1) {
          throw new CodingException("Invalid ASN.1 type ("
              + asn1object.getAsnType() + ") of SigPolicyQualifer."
              + " Expected SEQUENCE!");
        }
      }

      // second component choice text
      if (!(explicitText instanceof ASN1String)) {
        throw new CodingException("Invalid ASN.1 type ("
            + explicitText.getAsnType() + ") of explicitText."
            + " Expected VisibleString, BMPString or UTF8String!");
      }
      this.explicitText_ = (String) explicitText.getValue();
    }

    // Keeps the received ASN.1 value as is, so re-encoding after decode without changing fields
    // starts from the original structure.
    this.sigQualifier_ = asn1object;
  }

  /**
   * Encodes this {@link SpUserNotice} as an ASN.1 object.
   * 
   * @return the ASN.1 object representing this SpUserNotice.
   * @throws CodingException
   *           if the notice reference is incomplete or a text cannot be
   *           encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The qualifier value is rebuilt from the fields on every encode, so changes made through the
    // constructors are what get written, not any previously decoded value.
    encodeSigQualifierValue();
    return super.toASN1Object();
  }

  /**
   * Encodes the signature policy qualifier value.
   * 
   * @throws CodingException
   *           if something goes wrong while encoding.
   */
  private void encodeSigQualifierValue() throws CodingException {
    // syntax
    // <NoticeRef>
    // <ExplicitText>
    // CHECKSTYLE:OFF
    SEQUENCE SpUserSigPolicyQualiferInfo = new SEQUENCE();

    // An empty organization counts as unset; numbers without an organization are rejected below,
    // so a noticeRef is written only as an organization and numbers pair.
    if (this.noticeRefOrganization_ != null
        && !this.noticeRefOrganization_.equals("")) {
      if (this.noticeRefNumbers_ == null) {
        throw new CodingException("Notice numbers shall not be null if"
            + " organization is set.");
      }
      // sequence length 2 -- noticeRef set
      SEQUENCE noticeRef = new SEQUENCE();
      ASN1String organization = getCorrectASN1String(this.noticeRefOrganization_);
      if (organization == null) {
        throw new CodingException(
            "Could not encode notice reference organization. Supported"
                + " encodings: Unicode 1.1 or UTF8.");
      }
      noticeRef.addComponent(organization);
      SEQUENCE noticeNumbers = new SEQUENCE();
      // An empty numbers array is allowed and yields an empty SEQUENCE OF INTEGER.
      for (int i = 0; i < this.noticeRefNumbers_.length; i++) {
        noticeNumbers.addComponent(new INTEGER(this.noticeRefNumbers_[i]));
      }
      noticeRef.addComponent(noticeNumbers);
      SpUserSigPolicyQualiferInfo.addComponent(noticeRef);
    } else if (this.noticeRefNumbers_ != null) {
      throw new CodingException("Notice organization shall not be null if"
          + " notice numbers are set.");
    }

    // An empty explicit text is skipped, so decoding the result returns null instead of "" for it.
    if (this.explicitText_ != null && !this.explicitText_.equals("")) {
      ASN1String explictiTextAsn1 = getCorrectASN1String(this.explicitText_);
      if (explictiTextAsn1 == null) {
        throw new CodingException(
            "Could not encode explicit text. Supported"
                + " encodings: Unicode 1.1 or UTF8.");
      }
      // explicit text set
      SpUserSigPolicyQualiferInfo.addComponent(explictiTextAsn1);
    }
    // set the qualifer value
    this.sigQualifier_ = SpUserSigPolicyQualiferInfo;

  }

  // CHECKSTYLE:ON

  /**
   * Returns the ASN1String of correct encoding.
   * 
   * @param value
   *          the string value.
   * @return the ASN1String with correct encoding or <code>null</code> if none
   *         was found.
   */
  private ASN1String getCorrectASN1String(String value) {
    ASN1String asn1String;
    // Probes VisibleString, then BMPString, then UTF8String and keeps the first whose decoded
    // value round-trips to the input, so plain ASCII always encodes as VisibleString. Reordering
    // the cases changes the produced DER.
    for (int i = 0; i < 3; i++) {
      switch (i) {
      case 1:
        asn1String = new BMPString(value);
        break;
      case 2:
        asn1String = new UTF8String(value);
        break;
      default:
        asn1String = new VisibleString(value);
        break;
      }
      String res = (String) asn1String.getValue();
      if (value.equals(res)) {
        return asn1String;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}.
   */
  public boolean equals(Object obj) {
    boolean result = false;
    if (this == obj) {
      result = true;
    } else if (obj != null && obj instanceof SpUserNotice) {
      SpUserNotice other = (SpUserNotice) obj;
      // The qualifier id is compared too, although decode only admits this class's oid.
      if (this.sigPolicyQualifierId_.equals(other.sigPolicyQualifierId_)
          && ((this.explicitText_ != null && this.explicitText_
              .equals(other.explicitText_)) || (this.explicitText_ == null && other.explicitText_ == null))
          && ((this.noticeRefOrganization_ != null && this.noticeRefOrganization_
              .equals(other.noticeRefOrganization_)) || (this.noticeRefOrganization_ == null && other.noticeRefOrganization_ == null))) {
        // Numbers are compared element by element; an array of length 0 equals only another empty
        // array, not null.
        if (this.noticeRefNumbers_ != null && other.noticeRefNumbers_ != null) {
          if (this.noticeRefNumbers_.length == other.noticeRefNumbers_.length) {
            boolean nrEqual = true;
            for (int i = 0; i < this.noticeRefNumbers_.length && nrEqual; i++) {
              nrEqual = this.noticeRefNumbers_[i]
                  .equals(other.noticeRefNumbers_[i]);
            }
            if (nrEqual) {
              result = true;
            }
          }
        } else if (this.noticeRefNumbers_ == null
            && other.noticeRefNumbers_ == null) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("SpUserNotice:");
    if (this.noticeRefOrganization_ != null) {
      buf.append("\nNotice reference organization: "
          + this.noticeRefOrganization_);
    }
    if (this.noticeRefNumbers_ != null && this.noticeRefNumbers_.length > 0) {
      buf.append("\nNotice reference numbers: ");
      // Numbers are joined with single spaces, e.g. {1, 2, 3} prints as "1 2 3".
      buf.append(this.noticeRefNumbers_[0]);
      for (int i = 1; i < this.noticeRefNumbers_.length; i++) {
        buf.append(" " + this.noticeRefNumbers_[i]);
      }
    }
    if (this.explicitText_ != null) {
      buf.append("\nExplicit text: " + this.explicitText_);
    }
    return buf.toString();
  }
}
