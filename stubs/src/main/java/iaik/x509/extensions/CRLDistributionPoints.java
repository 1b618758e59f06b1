// Stand-in for an outside library class (iaik.x509.extensions.CRLDistributionPoints): the CRL
// distribution points extension (RFC 5280 4.2.1.13), parsed from its DER value.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

public class CRLDistributionPoints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

  private final Vector<DistributionPoint> points = new Vector<>();

  protected void init(byte[] value) throws Exception {
    ASN1Object sequence = DerCoder.decode(value);
    for (int i = 0; i < sequence.countComponents(); i++) {
      points.addElement(new DistributionPoint(sequence.getComponentAt(i)));
    }
  }

  /** The distribution points, as DistributionPoint objects. */
  public Enumeration getDistributionPoints() {
    return points.elements();
  }
}
