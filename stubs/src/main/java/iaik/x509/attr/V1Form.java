// Stand-in for an outside library class (iaik.x509.attr.V1Form): the v1Form issuer of an attribute
// certificate, a GeneralNames.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

public class V1Form extends AttCertIssuer {

  private final GeneralNames generalNames;

  V1Form(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public int getVForm() {
    return 1;
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }
}
