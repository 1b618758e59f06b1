// Stand-in for an outside library class: an attribute (type and SET OF values); values are
// decoded into the AttributeValue class registered for the type, else kept as
// UnknownAttributeValue.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds an attribute type and its values. The three-argument-free paths that take raw ASN.1 values
 * (the ObjectID/array constructor and decode) turn each value into a new instance of the class
 * registered for the type in a shared static map, built by reflection through its no-argument
 * constructor. They fall back to UnknownAttributeValue when no class is registered or decoding
 * fails. toASN1Object and equals re-encode every value through getValue, which rethrows a
 * CodingException as IllegalStateException. addAttributeValue rejects a value of another type, and
 * rejects a second value when the first disallows several.
 */
public class Attribute implements ASN1Type, Cloneable {
  private static final Map<ObjectID, Class<?>> registry = new ConcurrentHashMap<>();

  private ObjectID type;
  private AttributeValue[] values = new AttributeValue[0];

  public Attribute() {
  }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    if (values != null) {
      this.values = new AttributeValue[values.length];
      for (int i = 0; i < values.length; i++)
        this.values[i] = toValue(type, values[i]);
    }
  }

  public Attribute(AttributeValue value) throws CodingException {
    this.type = value.getAttributeType();
    this.values = new AttributeValue[] { value };
  }

  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Registers the AttributeValue class for values of the given attribute type. */
  public static void register(ObjectID type, Class cls) {
    registry.put(type, cls);
  }

  /** A new, empty instance of the class registered for the type. */
  public static AttributeValue create(ObjectID type) throws InstantiationException {
    Class<?> c = registry.get(type);
    if (c == null)
      throw new InstantiationException("No AttributeValue class registered for " + type.getName());
    try {
      java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
      k.setAccessible(true);
      return (AttributeValue) k.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException("Cannot create " + c.getName() + ": " + e);
    }
  }

  private static AttributeValue toValue(ObjectID type, ASN1Object value) {
    try {
      AttributeValue v = create(type);
      v.decode(value);
      return v;
    } catch (Exception e) {
      return new UnknownAttributeValue(type, value);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Invalid Attribute encoding");
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new AttributeValue[set.countComponents()];
    for (int i = 0; i < values.length; i++)
      values[i] = toValue(type, set.getComponentAt(i));
  }

  /** The values are sorted by their encodings (DER SET OF). */
  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(type);
    SET set = new SET();
    for (ASN1Object v : getValue())
      set.addComponent(v);
    s.addComponent(set);
    return s;
  }

  public ObjectID getType() {
    return type;
  }

  /** The values as ASN.1 objects. */
  public ASN1Object[] getValue() {
    ASN1Object[] res = new ASN1Object[values.length];
    for (int i = 0; i < res.length; i++) {
      try {
        res[i] = values[i].toASN1Object();
      } catch (CodingException e) {
        throw new IllegalStateException("Cannot encode attribute value: " + e.getMessage(), e);
      }
    }
    return res;
  }

  public AttributeValue getAttributeValue() throws CodingException {
    return values.length == 0 ? null : values[0];
  }

  public AttributeValue[] getAttributeValues() throws CodingException {
    return values;
  }

  public void addAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    if (type == null)
      type = value.getAttributeType();
    else if (value.getAttributeType() != null && !type.equals(value.getAttributeType()))
      throw new IllegalArgumentException("Value type " + value.getAttributeType() + " does not match " + type);
    if (values.length > 0 && !values[0].multipleAllowed())
      throw new IllegalArgumentException("Attribute " + type.getName() + " allows a single value only");
    values = Arrays.copyOf(values, values.length + 1);
    values[values.length - 1] = value;
  }

  public void setAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    type = value.getAttributeType();
    values = new AttributeValue[] { value };
  }

  public Object clone() {
    try {
      Attribute a = (Attribute) super.clone();
      a.values = values.clone();
      return a;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof Attribute && Arrays.equals(iaik.asn1.DerCoder.encode(toASN1Object()),
        iaik.asn1.DerCoder.encode(((Attribute) o).toASN1Object()));
  }

  public int hashCode() {
    return type == null ? 0 : type.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(type == null ? "?" : type.getName()).append(':');
    for (AttributeValue v : values)
      sb.append(' ').append(v);
    return sb.toString();
  }
}
