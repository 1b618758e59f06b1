// Stand-in for an outside library class (iaik.x509.attr.V2Form): the v2Form issuer of an attribute
// certificate (RFC 5755 4.2.3), with its issuerName and the distinguished name in it.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

import java.security.Principal;

public class V2Form extends AttCertIssuer {

  private final GeneralNames issuerName;

  private final Name issuerDN;

  V2Form(GeneralNames issuerName, Name issuerDN) {
    this.issuerName = issuerName;
    this.issuerDN = issuerDN;
  }

  public int getVForm() {
    return 2;
  }

  /** The issuerName, or null if absent. */
  public GeneralNames getIssuerName() {
    return issuerName;
  }

  /** The directoryName in the issuerName, or null if it holds none. */
  public Principal getIssuerDN() {
    return issuerDN;
  }
}
