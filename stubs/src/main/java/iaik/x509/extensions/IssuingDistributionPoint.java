// Stand-in for an outside library class (iaik.x509.extensions.IssuingDistributionPoint): the CRL
// issuing distribution point extension (RFC 5280 5.2.5), parsed from its DER value by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.ReasonFlags;

public class IssuingDistributionPoint extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

  private int reasonFlags;

  protected void init(byte[] value) {
    ReasonFlags reasons = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(value)
        .getOnlySomeReasons();
    reasonFlags = reasons == null ? -1 : reasons.intValue();
  }

  /** The onlySomeReasons bits as an int, or -1 if the CRL covers all reasons. */
  public int getReasonFlags() {
    return reasonFlags;
  }
}
