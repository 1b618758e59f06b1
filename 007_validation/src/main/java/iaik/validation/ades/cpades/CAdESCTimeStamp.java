/*
 * Detects CAdES-C-timestamp unsigned attributes, of the type given by oid, on one signer.
 * internLoad stores any matches and returns true only if at least one exists. CAdESBaseLineLT
 * registers this unit as not present, so at B-LT its presence is what matters.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.validation.utils.ValidationDriver;

/**
 * This validation unit detects the CAdES-C-timestamp element.
 */
public class CAdESCTimeStamp extends CAdESProperty {
 
  public static String NAME = "CAdES-C-timestamp";
  
  static {
    ValidationDriver.registerProperty(NAME, CAdESCTimeStamp.class);
  }
  
  public CAdESCTimeStamp(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
  }
  
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.25");
  
  private Attribute[] attributes;
  
  protected boolean internLoad() {
    attributes = signerInfo_.getUnsignedAttributes(oid);
    return (attributes != null) && (attributes.length > 0);
  }
  
  protected void internValidate() {
    
  }


}
