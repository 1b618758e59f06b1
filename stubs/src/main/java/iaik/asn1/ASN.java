// Stand-in for an outside library class: describes an ASN.1 type (tag class, tag number, name)
// and builds/parses SEQUENCE OF and SET OF from ASN1Type arrays.
package iaik.asn1;

import java.lang.reflect.Array;
import java.util.Vector;

public class ASN {
  public static final int UNIVERSAL_CLASS = 0x00, CONTEXT_SPECIFIC = 0x80;

  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN"), INTEGER = new ASN(2, "INTEGER"),
      BIT_STRING = new ASN(3, "BIT STRING"), OCTET_STRING = new ASN(4, "OCTET STRING"),
      NULL = new ASN(5, "NULL"), ObjectID = new ASN(6, "OBJECT IDENTIFIER"),
      ENUMERATED = new ASN(10, "ENUMERATED"), UTF8String = new ASN(12, "UTF8String"),
      SEQUENCE = new ASN(16, "SEQUENCE"), SET = new ASN(17, "SET"),
      NumericString = new ASN(18, "NumericString"), PrintableString = new ASN(19, "PrintableString"),
      T61String = new ASN(20, "T61String"), IA5String = new ASN(22, "IA5String"),
      UTCTime = new ASN(23, "UTCTime"), GeneralizedTime = new ASN(24, "GeneralizedTime"),
      VisibleString = new ASN(26, "VisibleString"), UniversalString = new ASN(28, "UniversalString"),
      BMPString = new ASN(30, "BMPString"), CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

  final int tag;
  final int tagClass;
  final String name;

  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL_CLASS);
  }

  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  public int getTag() {
    return tag;
  }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() {
    return tag ^ (tagClass << 8);
  }

  public String toString() {
    return tagClass == UNIVERSAL_CLASS ? name : "[" + (tagClass == CONTEXT_SPECIFIC ? "" : tagClass + ":") + tag + "]";
  }

  /** Creates an ASN.1 object of the given universal type holding the given value. */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    ASN1Object o = DerCoder.newUniversal(type.tag);
    if (o == null)
      throw new InstantiationException("Cannot create ASN.1 object of type " + type);
    o.setValue(value);
    return o;
  }

  public static SEQUENCE createSequenceOf(ASN1Type[] items) throws CodingException {
    SEQUENCE s = new SEQUENCE();
    for (ASN1Type t : items)
      s.addComponent(t.toASN1Object());
    return s;
  }

  public static SEQUENCE createSequenceOf(Vector items) throws CodingException {
    return createSequenceOf((ASN1Type[]) items.toArray(new ASN1Type[0]));
  }

  public static SET createSetOf(ASN1Type[] items) throws CodingException {
    return createSetOf(items, true);
  }

  /** @param sort whether the components are sorted by their encodings (DER) when encoded */
  public static SET createSetOf(ASN1Type[] items, boolean sort) throws CodingException {
    SET s = new SET(sort);
    for (ASN1Type t : items)
      s.addComponent(t.toASN1Object());
    return s;
  }

  public static SET createSetOf(Vector items) throws CodingException {
    return createSetOf((ASN1Type[]) items.toArray(new ASN1Type[0]));
  }

  /**
   * Parses each component of the given SEQUENCE/SET OF into an instance of the given ASN1Type class
   * (through a constructor taking an ASN1Object, else the no-arg constructor and decode).
   */
  public static Object[] parseSequenceOf(ASN1Object seq, Class type) throws CodingException {
    int n = seq.countComponents();
    Object[] res = (Object[]) Array.newInstance(type, n);
    for (int i = 0; i < n; i++) {
      ASN1Object c = seq.getComponentAt(i);
      try {
        try {
          res[i] = type.getConstructor(ASN1Object.class).newInstance(c);
        } catch (NoSuchMethodException e) {
          java.lang.reflect.Constructor k = type.getDeclaredConstructor();
          k.setAccessible(true);
          ASN1Type t = (ASN1Type) k.newInstance();
          t.decode(c);
          res[i] = t;
        }
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        throw t instanceof CodingException ? (CodingException) t : new CodingException(t.toString());
      } catch (CodingException e) {
        throw e;
      } catch (Exception e) {
        throw new CodingException("Cannot parse " + type.getName() + ": " + e);
      }
    }
    return res;
  }
}
