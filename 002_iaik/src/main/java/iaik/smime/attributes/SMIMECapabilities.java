package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

/**
 * The S/MIME capabilities attribute (RFC 8551, 2.5.2): the algorithms the sender supports, the
 * preferred first.
 * <pre>
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 * </pre>
 */
public class SMIMECapabilities extends AttributeValue {

  /** The object identifier of this attribute: smimeCapabilities. */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  static {
    // Lets Attribute decode smimeCapabilities values into this class once the class is loaded.
    Attribute.register(oid, SMIMECapabilities.class);
  }

  /**
   * Starts empty, so an attribute never set encodes as an empty SEQUENCE and prints as "".
   */
  private SMIMECapability[] capabilities = new SMIMECapability[0];

  /**
   * Creates an empty attribute, to be decoded.
   */
  public SMIMECapabilities() {
  }

  /**
   * Creates the attribute for the given capabilities, the preferred first.
   */
  public SMIMECapabilities(SMIMECapability[] capabilities) {
    // The array is kept as given, not copied. Its order is the preference order and is encoded as
    // it is.
    this.capabilities = capabilities;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("Invalid SMIMECapabilities encoding!");
    }
    // One capability per component, in encoded order, so the preference order survives. An empty
    // SEQUENCE gives an empty array.
    capabilities = new SMIMECapability[obj.countComponents()];
    for (int i = 0; i < capabilities.length; i++) {
      capabilities[i] = new SMIMECapability(obj.getComponentAt(i));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < capabilities.length; i++) {
      seq.addComponent(capabilities[i].toASN1Object());
    }
    return seq;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * SINGLE VALUE
   */
  public boolean multipleAllowed() {
    return false;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < capabilities.length; i++) {
      // The separator goes before every entry but the first, e.g. "a, b".
      sb.append(i == 0 ? "" : ", ").append(capabilities[i]);
    }
    return sb.toString();
  }
}
