package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;

/**
 * This class encapsuzales an unknown SecurityCategory. This means, that it has not been 
 * registered before and created by the default SecurityCategory instantiator.
 */
public class UnknownSecurityCategory extends SecurityCategory {
  // instance fields
  private ObjectID type;
  /**
   * The value is kept as the raw ASN.1 object, because its structure is not known for an
   * unregistered type.
   */
  private ASN1Object asn1Value;

  /**
   * Constructor needs the SecurityType OID.
   * 
   * @param type - the security category type OID
   */
  public UnknownSecurityCategory(ObjectID type) {
    this.type = type;
  }

  /* (non-Javadoc)
   * @see iaik.smime.ess.SecurityCategory#getType()
   */
  public ObjectID getType() {
    return this.type;
  }

  /* (non-Javadoc)
   * @see iaik.smime.ess.SecurityCategory#decode(iaik.asn1.ASN1Object)
   */
  public void decode(ASN1Object asn1Value) {
    this.asn1Value = asn1Value;
  }

  /* (non-Javadoc)
   * @see iaik.smime.ess.SecurityCategory#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    // Returns null until decode has been called.
    return this.asn1Value;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object otherSecurityCategory) {
    boolean result = super.equals(otherSecurityCategory);
    
    if (result) {
      try {
        // The values are compared by their DER encodings. If either side cannot be encoded, the
        // objects are treated as unequal.
        result = CryptoUtils.equalsBlock(DerCoder.encode(this.asn1Value),
            DerCoder.encode(((SecurityCategory)otherSecurityCategory).toASN1Object()));
      }
      catch (CodingException ex) {
        result = false;
      }
    }
    return result;
  }
  
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("Unknown SecurityCategory:\n");
    // Calling this before decode throws NullPointerException, because asn1Value is still null.
    result.append(this.asn1Value.toString());
    result.append("\n");
    
    return result.toString();
  }
}
