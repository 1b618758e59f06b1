package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

import java.util.Arrays;

/**
 * The MLReceiptPolicy EXTENSION AND ATTRIBUTE to the Cryptographic Message Syntax
 * (CMS) is the same as defined in RFC 2634. 
 *
 * 
 * <b>RFC 2634</b>: There is no signed attribute type for the MLReceiptPolicy or 
 * an attribute value type for the MLData. 
 * MLData is attribute value of the mlExpansionHistory signed attribute and sent from 
 * the mail list to the originator to provide an audit trail of the expansion of the 
 * mail list.
 * <p>
 * MLReceiptPolicy is placed with the MLData attribute value of the mlExpansionHistory. 
 * MLData also include the mailListIdentifier and the expansionTime.
 */
public class MLReceiptPolicy implements Cloneable {

  /**
   * No receipts shall be returned.
   */
  public static final int NONE                   = 0;
  
  /**
   * These values double as the context-specific tags of the CHOICE encoding, so they must stay 0,
   * 1 and 2.
   */
  public static final int INSTEAD_OF             = 1;
  public static final int IN_ADDITION_TO         = 2;
  
  
  /**
   * The receipt policy value.
   */
  private int value;
  
  /**
   * The recipientList.
   */
  private GeneralNames[] recipientList;
  
  
  /**
   * Create a MLReceiptPolicy with the given value.
   *
   * @param value one of NONE, INSTEAD_OF, or IN_ADDITION_TO.
   */
  public MLReceiptPolicy(int value) {
    // Only 0 to 2 are accepted, the same range decode enforces on tags.
    if (value < NONE || value > IN_ADDITION_TO) {
      throw new IllegalArgumentException("Invalid value: " + value +
                                         ". Must be " + NONE  +
                                         ", " + INSTEAD_OF  +
                                         ", or "  + IN_ADDITION_TO);
    }
    this.value = value;
  }

  /**
   * Create a MLReceiptPolicy from an ASN1Object.
   *
   * @param asn1 the ASN1Object to decode.
   *
   * @exception CodingException if <code>asn1</code> does not represent a
   * valid MLReceiptPolicy.
   */
  public MLReceiptPolicy(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }
  
  /**
   * Set the recipientList.
   *
   * @param recipientList the recipientList.
   */
  public void setRecipientList(GeneralNames[] recipientList) {
    // A NONE policy carries no recipients, so setting a list on it is refused.
    if (value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    this.recipientList = recipientList;
  }
  
  /**
   * Set the recipientList.
   *
   * @param recipientList the recipientList.
   */
  public void setRecipientList(String[] recipientList) {
    if (value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    // Each string is converted on its own; a null array throws NullPointerException before any
    // list is set.
    this.recipientList = new GeneralNames[recipientList.length];
    for (int i=0; i<recipientList.length; i++) {
      this.recipientList[i] = ESSUtil.createGeneralNames(recipientList[i]);
    }
    
  }

  /**
   * Get the receipt policy value.
   *
   * @return one of NONE, INSTEAD_OF, or IN_ADDITION_TO.
   */
  public int getValue() {
    return value;
  }

  /**
   * Get the recipientList.
   *
   * @return the recipientList.
   */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }


  /**
   * Compare this MLReceiptPolicy with the given one.
   *
   * @param obj the object to compare.
   *
   * @return true, if this MLReceiptPolicy equals <code>obj</code>, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof MLReceiptPolicy)) {
      return false;
    } else {
      MLReceiptPolicy compPolicy = (MLReceiptPolicy) obj;
      
      if (value != compPolicy.value) {
        return false;
      } else {
        if (value == NONE) {
          return true;
        } else {
          // For INSTEAD_OF and IN_ADDITION_TO the recipient lists must match element by element in
          // order; for NONE any stored list is ignored.
          return Arrays.equals(recipientList, compPolicy.recipientList);
        }
      }
    }
  }


  /**
   * Returns the hash code for this MLReceiptPolicy. 
   *
   *@return int the hash code for this object.
   */
  public int hashCode() {
    // Only the value is hashed, which stays consistent with equals since equal policies share it.
    return value;
  }


  /**
   * Decode this MLReceiptPolicy from the ASN1Object provided and store the data
   * in the local member variables.
   *
   * @param asn the ASN1 object containing an encoded MLReceiptPolicy.
   */
  private void decode(ASN1Object asn) throws CodingException {
    if (!asn.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    // MLReceiptPolicy ::= CHOICE {
    //   none                                    [0] NULL,
    //   insteadOf                               [1] SEQUENCE OF GeneralNames,
    //   inAdditionTo                            [2] SEQUENCE OF GeneralNames }
  
    CON_SPEC receiptPolicy = (CON_SPEC) asn;
    // The tag number selects the choice and becomes the policy value directly.
    value = receiptPolicy.getAsnType().getTag();
    
    if (value < NONE || value > IN_ADDITION_TO) {
      throw new CodingException("Invalid tag: " + value + ". Must be " + NONE  +
                                         ", " + INSTEAD_OF  +
                                         ", or "  + IN_ADDITION_TO);
    }
    if (value > NONE) {
      // The inner value is implicitly tagged, so it is reinterpreted as a SEQUENCE before parsing
      // the GeneralNames list.
      receiptPolicy.forceImplicitlyTagged(ASN.SEQUENCE);
      recipientList = (GeneralNames[])
                      ASN.parseSequenceOf((ASN1Object)receiptPolicy.getValue(),
                                          (generalNamesClass == null)
                                            ? (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames"))
                                             : generalNamesClass);
    }
  }

  
  /**
   * Get the ASN.1 structure of this MLReceiptPolicy object.
   *
   * @return an ASN1Object representing the MLReceiptPolicy.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object asn1;
    if (value == NONE) {
      asn1 = new NULL();
    } else {
      // A policy other than NONE needs at least one recipient; an empty SEQUENCE OF is refused on
      // encoding.
      if (recipientList == null || recipientList.length == 0) {
        throw new CodingException("Missing recipient list to return to a receipt " +
            ((value == INSTEAD_OF) ? "instead of" : "in addition to") + " the originator!");
      }
      asn1 = ASN.createSequenceOf((ASN1Type[]) recipientList);
    }
    
    // MLReceiptPolicy ::= CHOICE {
    //   none                                    [0] NULL,
    //   insteadOf                               [1] SEQUENCE OF GeneralNames, 
    //   inAdditionTo                            [2] SEQUENCE OF GeneralNames }
    return new CON_SPEC(value, asn1, true);
  }

  /**
   * Creates and returns a copy of this MLReceiptPolicy.
   */
  public Object clone() {
    MLReceiptPolicy clone = null;
    try {
      clone = (MLReceiptPolicy) super.clone();

      clone.value = value;

      if ((value > NONE) && (recipientList != null) && recipientList.length > 0) {
        // clone the recipientList
        clone.recipientList = new GeneralNames[recipientList.length];
        for (int i=0; i<recipientList.length; i++) {
          // Each GeneralNames is copied by encoding and re-decoding, so the clone shares no names
          // with this policy.
          clone.recipientList[i] = new GeneralNames(DerCoder.decode(DerCoder.encode(recipientList[i].toASN1Object())));
        }
      }
    } catch (CloneNotSupportedException ex) {
      // cannot happen
    } catch (CodingException ex) {
      // Encoding errors are rethrown as a runtime exception because clone cannot declare checked
      // exceptions.
      throw new ESSRuntimeException("Error cloning recipientList: " + ex.toString());
    }

    return clone;
  }

  /**
   * Returns a string representation of this MLReceiptPolicy.
   *
   * @return a string representation of this MLReceiptPolicy.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Receipts " + ((value == NONE) ? "must not" : "should") + " be returned");
    if ((value > NONE) && (recipientList != null) && (recipientList.length > 0)) {
      buffer.append(" to the following list of recipients " +
          ((value == INSTEAD_OF) ? "instead of" : "in addition to") + " the originator:");
    
      for (int i=0; i<recipientList.length; i++) {
        buffer.append("\nrecipient " + (i+1) + ": " + recipientList[i]);
      }
    }
      
    return buffer.toString();
  }


  
  /**
   * Internal helper method.
   *
   * @param className the class name.
   *
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // internal class caches
  static Class generalNamesClass;

  
}
