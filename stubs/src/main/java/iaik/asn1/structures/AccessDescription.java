// Stand-in for an outside library class: an AccessDescription (access method OID and location)
// of the AuthorityInfoAccess / SubjectInfoAccess extensions.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AccessDescription implements ASN1Type {
  private ObjectID accessMethod;
  private GeneralName accessLocation;

  public AccessDescription(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2)
      throw new CodingException("Invalid AccessDescription");
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(accessMethod);
    s.addComponent(accessLocation.toASN1Object());
    return s;
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  public GeneralName getAccessLocation() {
    return accessLocation;
  }

  /** The location if it is a URI, else null. */
  public String getUriAccessLocation() {
    return accessLocation.getType() == GeneralName.uniformResourceIdentifier ? (String) accessLocation.getName()
        : null;
  }
}
