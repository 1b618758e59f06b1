// Stand-in for an outside library class (iaik.x509.extensions.CertificatePolicies): the
// certificate policies extension (RFC 5280 4.2.1.4), parsed from its DER value.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

public class CertificatePolicies extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  private PolicyInformation[] policies;

  protected void init(byte[] value) throws Exception {
    ASN1Object sequence = DerCoder.decode(value);
    policies = new PolicyInformation[sequence.countComponents()];
    for (int i = 0; i < policies.length; i++) {
      policies[i] = new PolicyInformation(sequence.getComponentAt(i));
    }
  }

  public PolicyInformation[] getPolicyInformation() {
    return policies;
  }
}
