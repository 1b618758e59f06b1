package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * One capability (an algorithm the sender supports) of an {@link SMIMECapabilities} attribute.
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *   capabilityID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 */
public class SMIMECapability {

  private ObjectID capabilityID;

  private ASN1Object parameters;

  /**
   * Creates a capability for the given algorithm.
   */
  public SMIMECapability(ObjectID capabilityID) {
    this.capabilityID = capabilityID;
  }

  /**
   * Decodes a capability from its ASN.1 SEQUENCE.
   */
  public SMIMECapability(ASN1Object obj) throws CodingException {
    // At least the capabilityID is required. Only the first two components are read; any further
    // ones are ignored.
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) {
      throw new CodingException("Invalid SMIMECapability encoding!");
    }
    // A first component that is not an OBJECT IDENTIFIER fails here with a ClassCastException.
    capabilityID = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() > 1) {
      parameters = obj.getComponentAt(1);
    }
  }

  /**
   * Sets the parameters of the capability (e.g. the key length of RC2).
   */
  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    // Parameters are omitted when null, as OPTIONAL allows; an absent parameter is not encoded as
    // NULL.
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }

  public String toString() {
    // For example, the algorithm name alone, or the name followed by its parameters in
    // parentheses.
    return capabilityID.getName() + (parameters == null ? "" : " (" + parameters + ")");
  }
}
