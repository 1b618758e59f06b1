package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents the ASN.1 type
 *
 * <pre>
 * KEKIdentifier ::= SEQUENCE {
 *   keyIdentifier OCTET STRING,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL
 * }
 * </pre>
 *
 * <p>used in the KEKRecipientInfo.</p>
 *
 * @see iaik.cms.OtherKeyAttribute
 * @see iaik.cms.KEKRecipientInfo
 */
public class KEKIdentifier implements KeyIdentifier
{

  /**
   * The key identifier (mandatory).
   */
  private byte[] keyIdentifier;
  

  
  
  /**
   * The date (optional).
   */
  private Date date;


  /**
   * Other key attribute (optional).
   */
  private OtherKeyAttribute otherKeyAttribute;




  /**
   * Create a KEKIdentifier object that is not decoded from its ASN.1 structure.
   */
  public KEKIdentifier()
  {
  }



  /**
   * Creates a new KEKIdentifier object with the given key identifier.
   *
   * @param keyIdentifier the key identifier.
   */
  public KEKIdentifier(byte[] keyIdentifier)
  {
    if (keyIdentifier == null)
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
    
    this.keyIdentifier = keyIdentifier;
  }
  
  
  
  
  
  /**
   * Decodes the specified ASN.1 structure to a KEKIdentifier.
   *
   * @param asn1 The KEKIdentifier in its ASN.1 encoded form.
   * @exception CodingException If the data could not be decoded.
   */
  public KEKIdentifier(ASN1Object asn1) throws CodingException
  {
    decode(asn1);
  }



  /**
   * Sets the date for this KEKIdentifier.
   *
   * @param date The date for this KEKIdentifier.
   */
  public void setDate(Date date)
  {
    this.date = date;
  }




  /**
   * Sets the OtherKeyAttribute for this KEKIdentifier.
   *
   * @param otherKeyAttribute The OtherKeyAttribute for this KEKIdentifier.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute)
  {
    this.otherKeyAttribute = otherKeyAttribute;
  }




  /**
   * Retrieves the date of this KEKIdentifier.
   *
   * @return Date The date of this KEKIdentifier.
   */
  public Date getDate()
  {
    return date;
  }




  /**
   * Retrieves the OtherKeyAttribute of this KEKIdentifier.
   *
   * @return OtherKeyAttribute The OtherKeyAttribute of this KEKIdentifier.
   */
  public OtherKeyAttribute getOtherKeyAttribute()
  {
    return otherKeyAttribute;
  }
  
  
  
  
  /**
   * Retrieves the key identifier.
   * 
   * @return The key identifier.
   */
  public byte[] getKeyIdentifier()
  {
    return keyIdentifier;
  }
  
  
  
  
  /**
   * Decodes this KEKIdentifier from its ASN.1 encoded form.
   *
   * @param asn1 The KEKIdentifier in its ASN.1 encoded form.
   * @exception CodingException If the data could not be decoded.
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    ASN1Object subAsn1;
    int componentCount = asn1.countComponents();

    // The first component must hold a byte array value, so a non-OCTET STRING first element fails
    // on the cast.
    keyIdentifier = (byte []) asn1.getComponentAt(0).getValue();
    
    if (keyIdentifier == null)
      throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
    
    
    // At most keyIdentifier, date and other may be present, so more than three components are
    // rejected before the optional ones are read.
    if (componentCount > 3)
      throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " +
                                componentCount);
    
    // get optional components:
    for (int i = 1; i < componentCount; i++) {
      subAsn1 = (ASN1Object) asn1.getComponentAt(i);
      // The date is recognised only by its GeneralizedTime tag and must be the second component;
      // any other element is taken as the OtherKeyAttribute. If two non-date elements follow, the
      // later one overwrites the earlier.
      if (subAsn1.isA(ASN.GeneralizedTime)) {
        if (i != 1)
          throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
        date = (new ChoiceOfTime(subAsn1)).getDate();
      }
      else {
        otherKeyAttribute = new OtherKeyAttribute((ASN1Object) asn1.getComponentAt(i));
      }
    }
  }




  /**
   * Returns this KEKIdentifier in its ASN.1 encoded form.
   *
   * @return ASN1Object The ASN.1 encoded form of this KEKIdentifier.
   */
  public ASN1Object toASN1Object()
  {
    SEQUENCE kekIdentifierSequence = new SEQUENCE();

    // Components are added in schema order, so decode finds the date at position 1 whenever it is
    // present.
    kekIdentifierSequence.addComponent(new OCTET_STRING(keyIdentifier));
    
    if (date != null) {
      ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
      // Forced to GeneralizedTime because decode recognises the date only by that tag; a UTCTime
      // encoding would be read back as an OtherKeyAttribute.
      choiceOfTime.setEncodingType(ASN.GeneralizedTime);
      kekIdentifierSequence.addComponent(choiceOfTime.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      kekIdentifierSequence.addComponent(otherKeyAttribute.toASN1Object());
    }

    return kekIdentifierSequence;
  }




  /**
   * Checks if the specified key identifier equals the key identifier
   * of this KEKIdentifier.
   *
   * @param keyIdentifier The key identifier to compare this KEKIdentifier with.
   * @return True if the keyIdentifier equals the one of this KEKIdentifier, false
   * otherwise.
   */
  public boolean hasKeyIdentifier(byte[] keyIdentifier)
  {
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }




  /**
   * Checks if the specified Date represents the same KEKIdentifier object
   * than this object.
   *
   * @param dat The  date to compare this KEKIdentifier with.
   * @return True if the specified date equals this KEKIdentifier, false
   * otherwise.
   */
  public boolean hasDate(Date dat)
  {
    if ((this.date != null) && (dat != null)) {
      return this.date.equals(dat);
    }
    else {
      // When at least one side is null, the result is true only if both are null.
      return !((this.date != null) || (dat != null));
    }
  }




  /**
   * Checks if the specified OtherKeyAttribute represents the same
   * KEKIdentifier object than this object.
   *
   * @param okAttr The OtherKeyAttribute to compare this KEKIdentifier with.
   * @return True if the specified OtherKeyAttribute equals this KEKIdentifier, false
   * otherwise.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute okAttr)
  {
    if ((this.otherKeyAttribute != null) && (okAttr != null)) {
      return this.otherKeyAttribute.equals(okAttr);
    }
    else {
      // Same null rule as hasDate: a missing attribute matches only another missing attribute.
      return !((this.otherKeyAttribute != null) || (okAttr != null));
    }
  }




  /**
   * Checks if the specified object represents the same KEKIdentifier object
   * than this object.
   *
   * @param obj The object to compare this KEKIdentifier with.
   * @return True if <I>obj</I> is a KEKIdentifier object and the attributes of
   *         this and the specified KEKIdentifier objects are equal, false
   *         otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj instanceof KEKIdentifier) {
      KEKIdentifier other = (KEKIdentifier) obj;
      // Key identifier, date and other attribute must all match for two identifiers to be equal.
      if (!hasKeyIdentifier(other.getKeyIdentifier())) {
        return false;
      }
      if (!hasDate(other.getDate())) {
        return false;
      }
      return hasOtherKeyAttribute(other.getOtherKeyAttribute());

    }
    return false;
  }


  
  
  /**
   * Computes a hash code from the key identifier.
   *
   * @return A suitable hash code for this object.
   */
  public int hashCode()
  {
    // Only the key identifier is hashed, which stays consistent with equals because equal objects
    // always share it.
    return Util.calculateHashCode(keyIdentifier);
  }
  
  

  /**
   * Get the type of this KeyIdentifier.
   *
   * @return the type of this KeyIdentifier, 3 for kekIdentifier.
   */
  public int getKeyIdType()
  {
    return 3;
  }




  /**
   * Get the name of the type of this KeyIdentifier.
   *
   * @return the name of the type of this KeyIdentifier which is "KEKIdentifier".
   */
  public String getKeyIdTypeName()
  {
    return "KEKIdentifier";
  }




  /**
   * Returns a string representation of this KEKIdentifier.
   *
   * @return A string representation of this KEKIdentifier.
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("keyIdentifier: " + Util.toString(keyIdentifier));
    
    if (date != null) {
      result.append("\ndate: " + date.toString());
    }
    
    if (otherKeyAttribute != null) {
      result.append("\nother: " + otherKeyAttribute.toString());
    }

    return result.toString();
  }
  


}
