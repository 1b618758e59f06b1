// Stand-in for an outside library class: ASN.1 OBJECT IDENTIFIER with a registry of names and
// the named identifiers the project uses.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This stub registers only the handful of named identifiers below; the IAIK library's ObjectID
 * defines many more, so other identifiers have no registered name here.
 */
public class ObjectID extends ASN1Object {
  private static final Map<String, ObjectID> registry = new ConcurrentHashMap<>();

  private String id;
  private String name;
  private String shortName;

  ObjectID() {
    asnType = ASN.ObjectID;
  }

  public ObjectID(String id) {
    this();
    setID(id);
  }

  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  /** Creates the identifier and registers its name (and short name). */
  public ObjectID(String id, String name, String shortName) {
    this();
    setID(id);
    this.name = name;
    this.shortName = shortName;
    if (name != null)
      registry.putIfAbsent(id, this);
  }

  private void setID(String id) {
    String[] p = id.trim().split("\\.");
    if (p.length < 2)
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    for (String s : p)
      if (s.isEmpty() || new BigInteger(s).signum() < 0)
        throw new IllegalArgumentException("Invalid object identifier: " + id);
    this.id = id.trim();
  }

  public String getID() {
    return id;
  }

  public String getName() {
    ObjectID r = name == null ? registry.get(id) : null;
    return name != null ? name : r != null ? r.name : id;
  }

  public String getShortName() {
    ObjectID r = shortName == null ? registry.get(id) : null;
    return shortName != null ? shortName : r != null && r.shortName != null ? r.shortName : getName();
  }

  public Object getValue() {
    return id;
  }

  public static ObjectID getObjectID(String id) {
    ObjectID r = registry.get(id);
    return r != null ? r : new ObjectID(id);
  }

  public static String getRegisteredName(String id) {
    ObjectID r = registry.get(id);
    return r == null ? null : r.name;
  }

  byte[] encodeContent() {
    String[] p = id.split("\\.");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    writeArc(b, new BigInteger(p[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(p[1])));
    for (int i = 2; i < p.length; i++)
      writeArc(b, new BigInteger(p[i]));
    return b.toByteArray();
  }

  private static void writeArc(ByteArrayOutputStream b, BigInteger v) {
    int n = Math.max(1, (v.bitLength() + 6) / 7);
    for (int i = n - 1; i >= 0; i--)
      b.write(v.shiftRight(7 * i).intValue() & 0x7f | (i > 0 ? 0x80 : 0));
  }

  void decodeContent(byte[] c) throws CodingException {
    if (c.length == 0 || (c[c.length - 1] & 0x80) != 0)
      throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (byte x : c) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(x & 0x7f));
      if ((x & 0x80) == 0) {
        if (first) {
          int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      }
    }
    id = sb.toString();
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }

  private static ObjectID reg(String id, String name) {
    return new ObjectID(id, name);
  }

  private static ObjectID reg(String id, String name, String shortName) {
    return new ObjectID(id, name, shortName);
  }

  // CMS content types (RFC 5652)
  public static final ObjectID cms_data = reg("1.2.840.113549.1.7.1", "id-data");
  public static final ObjectID cms_signedData = reg("1.2.840.113549.1.7.2", "id-signedData");
  public static final ObjectID cms_envelopedData = reg("1.2.840.113549.1.7.3", "id-envelopedData");
  public static final ObjectID cms_digestedData = reg("1.2.840.113549.1.7.5", "id-digestedData");
  public static final ObjectID cms_encryptedData = reg("1.2.840.113549.1.7.6", "id-encryptedData");
  public static final ObjectID cms_authData = reg("1.2.840.113549.1.9.16.1.2", "id-ct-authData");
  public static final ObjectID cms_authEnvelopedData = reg("1.2.840.113549.1.9.16.1.23", "id-ct-authEnvelopedData");
  public static final ObjectID receipt = reg("1.2.840.113549.1.9.16.1.1", "id-ct-receipt");
  // PKCS#9 / S/MIME / ESS attributes
  public static final ObjectID emailAddress = reg("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
  public static final ObjectID contentType = reg("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = reg("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = reg("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID countersignature = reg("1.2.840.113549.1.9.6", "countersignature");
  public static final ObjectID smimeCapabilities = reg("1.2.840.113549.1.9.15", "smimeCapabilities");
  public static final ObjectID receiptRequest = reg("1.2.840.113549.1.9.16.2.1", "receiptRequest");
  public static final ObjectID securityLabel = reg("1.2.840.113549.1.9.16.2.2", "securityLabel");
  public static final ObjectID mlExpandHistory = reg("1.2.840.113549.1.9.16.2.3", "mlExpandHistory");
  public static final ObjectID contentHint = reg("1.2.840.113549.1.9.16.2.4", "contentHint");
  public static final ObjectID msgSigDigest = reg("1.2.840.113549.1.9.16.2.5", "msgSigDigest");
  public static final ObjectID contentIdentifier = reg("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
  public static final ObjectID equivalentLabels = reg("1.2.840.113549.1.9.16.2.9", "equivalentLabels");
  public static final ObjectID contentReference = reg("1.2.840.113549.1.9.16.2.10", "contentReference");
  public static final ObjectID encrypKeyPref = reg("1.2.840.113549.1.9.16.2.11", "encrypKeyPref");
  public static final ObjectID signingCertificate = reg("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  public static final ObjectID timeStampToken = reg("1.2.840.113549.1.9.16.2.14", "timeStampToken");
  // X.500 attribute types
  public static final ObjectID commonName = reg("2.5.4.3", "commonName", "CN");
  // PKIX access methods and key purposes
  public static final ObjectID ocsp = reg("1.3.6.1.5.5.7.48.1", "ocsp");
  public static final ObjectID timeStamping = reg("1.3.6.1.5.5.7.48.3", "timeStamping");
}
