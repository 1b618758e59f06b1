// Stand-in for an outside library class (iaik.pki.store.certstore.selector.X509CertSelector):
// selects certificates of a cert store by subject name (compared in canonical form).
package iaik.pki.store.certstore.selector;

import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class X509CertSelector {

  private String subject;

  public void setSubjectDN(Principal subjectDN) {
    subject = subjectDN == null ? null : canonical(subjectDN);
  }

  public boolean match(X509Certificate cert) {
    return subject == null || subject.equals(canonical(cert.getSubjectDN()));
  }

  private static String canonical(Principal name) {
    try {
      return new X500Principal(name.getName()).getName(X500Principal.CANONICAL);
    } catch (IllegalArgumentException e) {
      return name.getName().trim().toLowerCase();
    }
  }
}
