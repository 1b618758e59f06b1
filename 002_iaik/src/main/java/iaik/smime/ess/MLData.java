package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.Utils;

import java.util.Date;

/**
 * The MLData EXTENSION AND ATTRIBUTE to the Cryptographic Message Syntax
 * (CMS) is the same as defined in RFC 2634. 
 */
public class MLData implements ASN1Type {
  
  /**
   * The mailListIdentifier.
   */
  private EntityIdentifier mailListIdentifier;

  /**
   * The expansionTime.
   */
  private ChoiceOfTime expansionTime;
 
  /**
   * The mlReceiptPolicy.
   */
  private MLReceiptPolicy mlReceiptPolicy;
  
  
  /**
   * Create an empty MLData.
   */
  public MLData() {
  }

  /**
   * Create a MLData with then given parameters.
   *
   * @param mailListIdentifier the list identier. M U S T NOT be null.
   * @param expansionTime the time of the expansion. M U S T NOT be null.
   */
  public MLData(EntityIdentifier mailListIdentifier,
                Date expansionTime) {
    // Both checks run before any field is set, so a rejected call leaves no half-built object;
    // toASN1Object repeats them for instances made by the empty constructor.
    if (mailListIdentifier == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing mailListIdentifier!");
    }
    if (expansionTime == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing expansionTime!");
    }
    this.mailListIdentifier = mailListIdentifier;
    // Wraps the date and forces GeneralizedTime so the encoded expansionTime matches the ASN.1
    // type in the structure, whatever encoding ChoiceOfTime would pick by default.
    this.expansionTime = new ChoiceOfTime(expansionTime);
    this.expansionTime.setEncodingType(ASN.GeneralizedTime);
  }

  /**
   * Create a MLData from an ASN1Object.
   *
   * @param asn1 the ASN1Object to decode.
   *
   * @exception CodingException if <code>asn1</code> does not represent a
   * valid MLData.
   */
  public MLData(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }
  
  
  /**
   * Set the MLReceiptPolicy.
   *
   * @param mlReceiptPolicy the mail list receipt policy.
   */
  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy) {
    this.mlReceiptPolicy = mlReceiptPolicy;
  }
  
  /**
   * Get the mailListIdentifier.
   *
   * @return the EntityIdentifier identifiying the mail list.
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }
  
  /**
   * Get the expansion time.
   *
   * @return the expansion time.
   */
  public Date getExpansionTime() {
    return (expansionTime == null) ? null : expansionTime.getDate();
  }
  
  /**
   * Get the mlReceiptPolicy.
   *
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy;
  }
  
  /**
   * Checks, if this MLData belongs to the given EntityIndentifier.
   *
   * @param entityIdentifier the EntityIdentifier to check for.
   *
   * @return boolean true, if this MLData belongs to the given EntityIdentifier, false otherwise. 
   */
  public boolean belongsTo(EntityIdentifier entityIdentifier) {
    // Throws NullPointerException on an MLData made by the empty constructor and not yet decoded,
    // since mailListIdentifier is still null.
    return mailListIdentifier.equals(entityIdentifier);
  }


  /*
   * Compares mail list identifier, expansion time and receipt policy.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof MLData)) {
      return false;
    } else {
      MLData compMLData = (MLData) obj;
      
      // Dereferences expansionTime on both sides, so comparing an empty MLData throws instead of
      // returning false.
      boolean expEqual = mailListIdentifier.equals(compMLData.mailListIdentifier) &&
          expansionTime.getDate().equals(compMLData.expansionTime.getDate());
      
      if (expEqual) {
        // Receipt policies count as equal only when both are null or both are non-null and equal;
        // one null and one set gives false.
        if (mlReceiptPolicy != null && compMLData.mlReceiptPolicy != null) {
          return mlReceiptPolicy.equals(compMLData.mlReceiptPolicy);
        } else {
          return (mlReceiptPolicy == null && compMLData.mlReceiptPolicy == null);
        }
      } else {
        return false;
      }
    }
  }


  /**
   * Returns the hash code for this MLData. 
   *
   *@return int the hash code for this object.
   */
  public int hashCode() {
    // Hashes only the list identifier, which equals also compares, so equal objects share a hash;
    // entries for the same list with different times collide.
    return mailListIdentifier.hashCode();
  }


  //*******************************************************************************************
  // ASN1Type interface implementation
  //*******************************************************************************************
  /**
   * Decode this MLData from the ASN1Object provided and store the data
   * in the local member variables.
   *
   * @param asn the ASN1 object containing an encoded MLData.
   */
  public void decode(ASN1Object asn) throws CodingException {
    // SEQUENCE { MailListIdentifier, expansionTime, mlReceiptPolicy }
    mailListIdentifier = new EntityIdentifier(asn.getComponentAt(0));
    expansionTime = new ChoiceOfTime(asn.getComponentAt(1));

    // The receipt policy is optional: it is read only when a third component is present, and
    // otherwise keeps its current value, null for a freshly decoded object.
    if (asn.countComponents() == 3) {
      mlReceiptPolicy = new MLReceiptPolicy(asn.getComponentAt(2));
    }
  }

  
  /**
   * Get the ASN.1 structure of this MLData object.
   *
   * @return an ASN1Object representing the MLData.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (mailListIdentifier == null) {
      throw new CodingException("Invalid MLData. Missing mailListIdentifier!");
    }
    if (expansionTime == null) {
      throw new CodingException("Invalid MLData. Missing expansionTime!");
    }
    
    SEQUENCE asn1 = new SEQUENCE();
    // SEQUENCE { MailListIdentifier, expansionTime, mlReceiptPolicy }
    asn1.addComponent(mailListIdentifier.toASN1Object());

    asn1.addComponent(expansionTime.toASN1Object());
    
    // An absent policy is left out of the sequence, matching the two-component form that decode
    // accepts.
    if (mlReceiptPolicy != null) {
      asn1.addComponent(mlReceiptPolicy.toASN1Object());
    }
    return asn1;
  }
  //*******************************************************************************************
  // end of ASN1Type implementation
  //*******************************************************************************************

  /**
   * Returns a string representation of this MLData intended for getting
   * a quick overview about this object.
   *
   * @return a string representation of this MLData
   */
  public String toString() {
    // 
    // MLData ::= SEQUENCE { 
    //    MailListIdentifier EntityIdentifier, 
    //    expansionTime GeneralizedTime, 
    //    MLReceiptPolicy OPTIONAL
    // }
    StringBuffer sb = new StringBuffer();
    sb.append("mailListIdentifier:\n");
    // Needs a non-null identifier; printing an empty MLData throws.
    Utils.printIndented(mailListIdentifier.toString(),
                        true, "  ", sb);
    sb.append("\nexpansionTime: " + expansionTime);
    if (mlReceiptPolicy != null) {
      sb.append("\nmlReceiptPolicy: " + mlReceiptPolicy);
    }
    return sb.toString();
  }

  
}
