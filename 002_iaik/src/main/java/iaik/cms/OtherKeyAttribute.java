package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;

/**
 * This class implements the ASN.1 type OtherKeyAttribute of Cryptographic
 * Message Syntax (CMS) (see RFC 3852).
*  <p>
 *   <code>
 *   OtherKeyAttribute ::= SEQUENCE {
 *       keyAttrId OBJECT IDENTIFIER,
 *       keyAttr ANY DEFINED BY keyAttrId OPTIONAL
 *   }</code>
 */
public class OtherKeyAttribute implements ASN1Type
{

  /////////////////////////////////////////////////////////////////////////
  // The attribute registration functions
  /////////////////////////////////////////////////////////////////////////
  /**
   * This member variable is used to store the implementing classes that
   * are registered for the different types.
   */
  private static HashMap implementations
    = new HashMap(5);

  /**
   * This function can be used to instantiate a generic KeyAttribute implementation.
   * The class registered for the given type must extend the KeyAttribute class
   * specified by this API. A new instance of the registered class is returned.
   *
   * @param keyAttrID     the type for which to create a KeyAttribute object.
   *
   * @return a new KeyAttribute object for the given type.
   *
   * @exception InstantiationException     if there is no implementor for the
   * given type or if another error occurs while creating the KeyAttribute implementation.
   *
   * @see iaik.cms.KeyAttribute
   */
  public static KeyAttribute create(ObjectID keyAttrID)
    throws InstantiationException {

    // The lookup is keyed by ObjectID, so it relies on ObjectID equality and hashing; an
    // unregistered or null ID yields no class and falls to the else branch.
    Class implementation = (Class) implementations.get(keyAttrID);

    if(implementation != null) {

      try {
        // newInstance needs a public no-argument constructor; any exception it throws other than
        // IllegalAccessException passes straight through to the caller.
        return (KeyAttribute) implementation.newInstance();
      }
      catch(IllegalAccessException e) {
        // There is no space before "instance", so the class name and that word run together in the
        // message.
        throw new InstantiationException("Error when trying to create a " + implementation + "instance for " + keyAttrID + ": " + e.getMessage());
      }
    }
    else throw new InstantiationException("No known implementation for " + keyAttrID.getName());
  }

  /**
   * This function is used to register specific implementations of
   * {@link iaik.cms.KeyAttribute} for the given type.
   * If the given type already has an implementor,
   * it will be replaced with the new one.
   *
   * @param keyAttrID the type that is implemented.
   * @param implementation the implementing class. Must extend the KeyAttribute class
   * specified by this API.
   *
   * @see iaik.cms.KeyAttribute
   */
  public static void register(ObjectID keyAttrID,
      Class implementation) {
    // the KeyAttribute class is looked up lazily on first use
    if (!(keyAttributeClass == null ? (keyAttributeClass = classOf("iaik.cms.KeyAttribute"))
        : keyAttributeClass).isAssignableFrom(implementation)) {
      // This check runs before the put, so a rejected class never enters the map and an earlier
      // registration for the same ID is kept.
      throw new IllegalArgumentException("Only classes extended from KeyAttribute can be registered!");
    }
    // A second registration for the same ID replaces the first, and later create calls use the new
    // class; the map is not synchronized.
    implementations.put(keyAttrID, implementation);
  }

  /////////////////////////////////////////////////////////////////////////
  // Member variables
  /////////////////////////////////////////////////////////////////////////
  /**
   * The KeyAttributeID.
   */
  ObjectID keyAttributeID;

  /**
   * The KeyAttribute. This field is optional.
   */
  KeyAttribute keyAttribute;

  /**
   * The {@link iaik.cms.KeyAttribute} class
   */
  static Class keyAttributeClass;


  /////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////
  /**
   * Constructs an empty OtherKeyAttribute object.
   */
  public OtherKeyAttribute()
  {
  }

  /**
   * Constructs an OtherKeyAttribute object with the passed <code>keyAttrID</code>.
   * @param keyAttrID the KeyAttributeID.
   */
  public OtherKeyAttribute(ObjectID keyAttrID)
  {
    // A null ID is rejected here because toASN1Object, hashCode and toString all call methods on
    // the ID without checking it.
    if (keyAttrID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    this.keyAttributeID = keyAttrID;
  }

  /**
   * Constructs an OtherKeyAttribute object from a {@link iaik.cms.KeyAttribute}.
   * @param keyAttribute a KeyAttribute.
   */
  public OtherKeyAttribute(KeyAttribute keyAttribute)
  {
    this.keyAttribute = keyAttribute;
    // A null keyAttribute argument makes this line throw NullPointerException before the ID check
    // runs.
    this.keyAttributeID = keyAttribute.getKeyAttributeID();

    // The attribute is stored before this check, but the object is never returned when the check
    // fails.
    if (this.keyAttributeID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
  }

  /**
   * Constructs an OtherKeyAttribute object from its ASN.1 structure.
   * @param asn the ASN1Object containing the data.
   * @exception CodingException if data contains invalid encoding.
   */
  public OtherKeyAttribute(ASN1Object asn)
    throws CodingException
  {
    // Decoding fills the fields, so an object built this way carries an ID and, when present, a
    // parsed attribute.
    decode(asn);
  }

  /////////////////////////////////////////////////////////////////////////
  // Public functions
  /////////////////////////////////////////////////////////////////////////
  /**
   * Returns the {@link iaik.cms.KeyAttribute} or <code>null</code>
   * if the KeyAttribute is not available.
   * @return {@link iaik.cms.KeyAttribute}.
   */
  public KeyAttribute getKeyAttribute() {
    return this.keyAttribute;
  }

  /**
   * Returns the KeyAttributeID.
   * @return the KeyAttributeID.
   */
  public ObjectID getKeyAttributeID() {
    return this.keyAttributeID;
  }


  // abstract methods of ASN1Type
  /////////////////////////////////////////////////////////////////////////

  /**
   * Parses the OtherKeyAttribute from the given ASN1Object. The given ASN1Object must have the structure
   *   <code>
   *   OtherKeyAttribute ::= SEQUENCE {
   *      keyAttrId OBJECT IDENTIFIER,
   *      keyAttr ANY DEFINED BY keyAttrId OPTIONAL
   *  } </code>.
   * @param asn the ASN1Object containing the data.
   * @exception CodingException if data contains invalid encoding.
   */
  public void decode(ASN1Object asn)
    throws CodingException
  {

    // The cast throws ClassCastException if the first component is not an OBJECT IDENTIFIER; it
    // does not throw a CodingException.
    keyAttributeID = (ObjectID) asn.getComponentAt(0);
    if (keyAttributeID == null) {
      throw new CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }

    // The attribute is decoded only when exactly two components are present; with one it stays
    // null, and with three or more the extra ones are ignored.
    if (asn.countComponents() == 2) {
      try {
        // If no class is registered for the ID, the InstantiationException sends decoding to the
        // UnknownKeyAttribute fallback below, so an unregistered ID still round-trips.
        keyAttribute = create(keyAttributeID);
        keyAttribute.decode(asn.getComponentAt(1));
      }
      catch (InstantiationException ex) {
        // The fallback keeps the ID so the value can be encoded again under that same ID.
        keyAttribute = new UnknownKeyAttribute(keyAttributeID);
        keyAttribute.decode(asn.getComponentAt(1));
      }
    }
  }

  /**
   * Returns the ASN.1 encoded OtherKeyAttribute. It will have the structure
   *   <code>
   *   OtherKeyAttribute ::= SEQUENCE {
   *      keyAttrId OBJECT IDENTIFIER,
   *      keyAttr ANY DEFINED BY keyAttrId OPTIONAL
   *  } </code>.
   * @return the ASN1Object.
   */
  public ASN1Object toASN1Object()
  {

    SEQUENCE sequence = new SEQUENCE();

    // The ID is always written, and the attribute goes second only when it is present, matching
    // the OPTIONAL field.
    sequence.addComponent(keyAttributeID);

    if (keyAttribute != null) {
      sequence.addComponent(keyAttribute.toASN1Object());
    }

    return sequence;
   }

  /////////////////////////////////////////////////////////////////////////
  // Standard Java 2 class functionality
  /////////////////////////////////////////////////////////////////////////

  /**
   * Compares the specified object for equality.
   * @param obj the object to compare with.
   * @return true if both objects are equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj instanceof OtherKeyAttribute) {
      OtherKeyAttribute other = (OtherKeyAttribute) obj;
      // An object built with the no-argument constructor has a null ID, so calling equals on it
      // throws NullPointerException.
      if (keyAttributeID.equals(other.getKeyAttributeID())) {
        KeyAttribute oka = other.getKeyAttribute();
        // When either attribute is missing, the two objects are equal only if both are missing.
        if ((keyAttribute == null) || (oka == null)) {
          return (keyAttribute == null) && (oka == null);
        }
        if (oka.equals(keyAttribute)) return true;
      }
    }
    return false;
  }

  /**
   * Returns the hashcode for this object.
   *
   * @return the hash code for this object
   */
  public int hashCode()
  {
    // The hash uses only the ID, which stays consistent with equals because equal objects always
    // share an ID.
    return keyAttributeID.hashCode();
  }

  /**
   * Return a String representation of this OtherKeyAttribute.
   * @return a String representation of this object.
   */
  public String toString()
  {
    StringBuffer retval = new StringBuffer();
    retval.append(keyAttributeID.getName() + "\n");
    if (keyAttribute != null) {
      retval.append(keyAttribute);
    }
    return retval.toString();
  }

  /**
   * Turns a missing class into an Error so the lazy lookup in register needs no checked exception.
   */
  static Class classOf(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  } 
}
