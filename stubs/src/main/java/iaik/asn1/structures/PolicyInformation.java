// Stand-in for an outside library class: a PolicyInformation of the CertificatePolicies
// extension (policy OID and optional qualifiers kept as ASN.1).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Reads the policy OID and keeps a second component, the qualifiers, as raw ASN.1. Any further
 * components are dropped.
 */
public class PolicyInformation implements ASN1Type {
  private ObjectID policyIdentifier;
  private ASN1Object qualifiers;

  public PolicyInformation(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() < 1)
      throw new CodingException("Invalid PolicyInformation");
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    qualifiers = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(policyIdentifier);
    if (qualifiers != null)
      s.addComponent(qualifiers);
    return s;
  }

  public ObjectID getPolicyIdentifier() {
    return policyIdentifier;
  }

  public String toString() {
    return policyIdentifier.getName();
  }
}
