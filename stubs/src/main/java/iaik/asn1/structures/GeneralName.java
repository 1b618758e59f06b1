// Stand-in for an outside library class: a GeneralName CHOICE (e-mail, DNS name, URI, directory
// name, IP address, registered ID, or other forms kept as ASN.1).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.util.Arrays;

/**
 * Holds a context tag and a value decoded by tag: an IA5 string for e-mail, DNS and URI, a Name,
 * IP octets, a registeredID OID, and for any other tag the content as a SEQUENCE. toASN1Object
 * rebuilds the tagging and turns an IP address given as text into bytes. equals compares DER
 * encodings, while hashCode uses only the tag.
 */
public class GeneralName implements ASN1Type {
  public static final int otherName = 0, rfc822Name = 1, dNSName = 2, x400Address = 3, directoryName = 4,
      ediPartyName = 5, uniformResourceIdentifier = 6, iPAddress = 7, registeredID = 8;

  private int type;
  private Object value;

  /**
   * @param value a String (rfc822Name, dNSName, uniformResourceIdentifier, iPAddress as text),
   *     a Name (directoryName), an ObjectID (registeredID), a byte[] (iPAddress) or an ASN1Object
   */
  public GeneralName(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC))
      throw new CodingException("GeneralName must be context specific tagged");
    CON_SPEC c = (CON_SPEC) obj;
    type = c.getAsnType().getTag();
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        c.forceImplicitlyTagged(ASN.IA5String);
        value = ((ASN1Object) c.getValue()).getValue();
        break;
      case directoryName:
        value = new Name((ASN1Object) c.getValue());
        break;
      case iPAddress:
        c.forceImplicitlyTagged(ASN.OCTET_STRING);
        value = ((ASN1Object) c.getValue()).getValue();
        break;
      case registeredID:
        c.forceImplicitlyTagged(ASN.ObjectID);
        value = c.getValue();
        break;
      default:
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        value = c.getValue();
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String) value), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) value).toASN1Object());
      case iPAddress:
        return new CON_SPEC(type, new OCTET_STRING(value instanceof byte[] ? (byte[]) value
            : ipAddress((String) value)), true);
      default:
        return new CON_SPEC(type, (ASN1Object) value, true);
    }
  }

  private static byte[] ipAddress(String s) throws CodingException {
    try {
      return java.net.InetAddress.getByName(s).getAddress();
    } catch (java.net.UnknownHostException e) {
      throw new CodingException("Invalid IP address " + s);
    }
  }

  public int getType() {
    return type;
  }

  public Object getName() {
    return value;
  }

  public boolean equals(Object o) {
    try {
      return o instanceof GeneralName && Arrays.equals(DerCoder.encode(toASN1Object()),
          DerCoder.encode(((GeneralName) o).toASN1Object()));
    } catch (CodingException e) {
      return false;
    }
  }

  public int hashCode() {
    return type;
  }

  public String toString() {
    return value instanceof byte[] ? iaik.utils.Util.toString((byte[]) value) : String.valueOf(value);
  }
}
