// Stand-in for an outside library class: a CRL DistributionPoint; loadCrl fetches the CRL over
// HTTP (or any URL scheme Java supports) from the first URI of its full name.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.Enumeration;

/**
 * Keeps only the fullName GeneralNames of the [0] distributionPoint field and skips other fields.
 * loadCrl reads a CRL from the first URI in that list, with a 15 s connect timeout and a 30 s read
 * timeout.
 */
public class DistributionPoint {
  private GeneralNames fullName;

  public DistributionPoint(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
      if (c.getAsnType().getTag() == 0) {
        // distributionPoint [0] DistributionPointName: fullName [0] GeneralNames
        CON_SPEC dpName = (CON_SPEC) c.getValue();
        if (dpName.getAsnType().getTag() == 0) {
          dpName.forceImplicitlyTagged(iaik.asn1.ASN.SEQUENCE);
          fullName = new GeneralNames((ASN1Object) dpName.getValue());
        }
      }
    }
  }

  private String uri() {
    if (fullName != null)
      for (Enumeration e = fullName.getNames(); e.hasMoreElements(); ) {
        GeneralName n = (GeneralName) e.nextElement();
        if (n.getType() == GeneralName.uniformResourceIdentifier)
          return (String) n.getName();
      }
    return null;
  }

  public boolean containsUriDpName() {
    return uri() != null;
  }

  public X509CRL loadCrl() throws IOException, CRLException {
    String uri = uri();
    if (uri == null)
      throw new IOException("Distribution point has no URI");
    URLConnection con = new URL(uri).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(30000);
    try (InputStream in = con.getInputStream()) {
      return new X509CRL(in);
    }
  }
}
