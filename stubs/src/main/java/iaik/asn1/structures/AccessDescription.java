// Stand-in for an outside library class: an AccessDescription (access method OID and location)
// of the AuthorityInfoAccess / SubjectInfoAccess extensions.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class AccessDescription {
  private final ObjectID accessMethod;
  private final GeneralName accessLocation;

  public AccessDescription(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2)
      throw new CodingException("Invalid AccessDescription");
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  /** The location if it is a URI, else null. */
  public String getUriAccessLocation() {
    return accessLocation.getType() == GeneralName.uniformResourceIdentifier ? (String) accessLocation.getName()
        : null;
  }
}
