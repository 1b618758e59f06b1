// Stand-in for an outside library class (iaik.pki.utils.NameUtils): the canonical string form of a
// distinguished name (RFC 2253 canonical: case, spacing and encoding of values evened out).
package iaik.pki.utils;

import iaik.asn1.structures.Name;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public final class NameUtils {

  private NameUtils() {
  }

  public static String getNormalizedName(Name name) throws UtilsException {
    Object dn = name;
    try {
      return new X500Principal(dn instanceof Principal ? ((Principal) dn).getName()
          : String.valueOf(dn)).getName(X500Principal.CANONICAL);
    } catch (IllegalArgumentException e) {
      throw new UtilsException("Cannot normalize name " + dn, e);
    }
  }
}
