// Stand-in for an outside library class (iaik.x509.extensions.SubjectInfoAccess): the subject
// information access extension (RFC 5280 4.2.2.2); same syntax as AuthorityInfoAccess.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class SubjectInfoAccess extends AuthorityInfoAccess {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");
}
