// Stand-in for an outside library class (iaik.pki.store.revocation.RevocationSource): a CRL or OCSP
// response that gave the revocation status of a certificate.
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Date;

public interface RevocationSource {

  /** The time the information was issued (thisUpdate). */
  Date getTime();

  /** The time the next information is due, or null. */
  Date getNextUpdate();

  /** The issuer of the certificate whose status this source gives. */
  X509Certificate getIssuer();
}
