// Stand-in for an outside library class (iaik.x509.attr.AttCertIssuer): the issuer of an attribute
// certificate (RFC 5755 4.2.3), either a V1Form or a V2Form.
package iaik.x509.attr;

public abstract class AttCertIssuer {

  /** 1 for a V1Form, 2 for a V2Form. */
  public abstract int getVForm();
}
