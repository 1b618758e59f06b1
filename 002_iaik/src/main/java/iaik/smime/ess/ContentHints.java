package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;

/**
 * This class represents an ESS ContentHints attribute.
 * <pre>
 * ContentHints ::= SEQUENCE {
 *  	contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,-- modeled as array
 *  	contentType ContentType }
 * </pre>
 */
public class ContentHints extends ESSAttributeValue {

  /**
   * Initialised false, so the AND below keeps debugging off whatever the global CMS debug mode
   * says.
   */
  private static boolean debug_ = false;
  static {
    debug_ = DebugCMS.getDebugMode() && debug_;
  }

  /**
   * The attribute ObjectID for a content hint attribute.
   */
  public static final ObjectID oid = ObjectID.contentHint;

  static {
    // Registers this class with Attribute under the contentHint OID, so attributes with that type
    // decode into ContentHints. The cached Class is loaded once, on first use.
    Attribute.register(oid, ContentHints.cachedClass == null ?
        (cachedClass = loadClass("iaik.smime.ess.ContentHints")) : ContentHints.cachedClass);
  }

  /**
   * Limits description terms both in setContentDescriptions and in decode. With the default of 1,
   * an encoding holds at most 2 components: one description and the content type.
   */
  private static int maxDescriptions = 1;

  /**
   * This method sets the maximum number of content description terms supported
   * by this implementation. Default behavior allows 1 content description term
   * only.
   *
   * @param max
   *          the maximum number of content description terms supported.
   */
  public static void setMaxNumOfContentDescriptions(int max) {
    // Zero is allowed. Then no description terms are accepted, and decode only accepts a lone
    // content type.
    if (max < 0) {
      throw new IllegalArgumentException("max must be >= 0");
    }
    // This is a static field, so the change applies to every ContentHints in the JVM, including
    // decodes already running.
    maxDescriptions = max;
  }

  // ContentDescription
  private UTF8String[] contentDescriptions;
  // ContentType
  private ObjectID     contentType;

  /**
   * Creates an empty ContentHints object.
   */
  public ContentHints() {
  }

  /**
   * Creates a ContentHints object from the given contentType.
   *
   * @param contentType
   *          the content type.
   */
  public ContentHints(ObjectID contentType) {
    this();
    // The content type is the one mandatory field. Without it, toASN1Object would add a null
    // component, and equals and hashCode would throw.
    if (contentType == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentHints. Missing content type!");
    }
    this.contentType = contentType;
  }

  /**
   * Creates a ContentHints object from the given encoding.
   *
   * @param encoding
   *          the encoding (ASN.1 structure) of this ContentHints attribute.
   * @exception CodingException
   *              if the given ASN1Object is not a proper encoding of a
   *              ContentHints attribute.
   */
  public ContentHints(ASN1Object encoding) throws CodingException {
    this();
    decode(encoding);
  }

  /**
   * Gets the content type of the encrypted content described by this
   * ContentHints attribute.
   *
   * @return the content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Sets a content description for the encrypted content described by this
   * ContentHints attribute. This replaces all previously set content
   * description
   *
   * @param contentDescription
   *          the content description.
   */
  public void setContentDescription(String contentDescription) {
    // A null argument removes all descriptions, so the field is null rather than an empty array.
    if (contentDescription != null) {
      this.contentDescriptions = new UTF8String[] { new UTF8String(
                                       contentDescription) };
    } else {
      this.contentDescriptions = null;
    }
  }

  /**
   * Set an array of content description for the encrypted content described by
   * this ContentHints attribute. This replaces all previously set content
   * description
   *
   * @param contentDescriptions
   *          the array of content description String terms, or
   *          <code>null</code> to remove all content descriptions. No
   *          element may be <code>null</code>.
   */
  public void setContentDescriptions(String[] contentDescriptions) {
    if (contentDescriptions != null) {
      int numTerms = contentDescriptions.length;
      // Checked before anything is assigned, so an array that is too long leaves the previous
      // descriptions in place.
      if (numTerms > maxDescriptions) {
        throw new IllegalArgumentException(
            "Too many contentDescription terms! Max " + maxDescriptions
                + " allowed!");
      }
      this.contentDescriptions = new UTF8String[numTerms];
      // put descriptions in an array so its order is preserved.
      for (int i = 0; i < numTerms; i++) {
        String desc = contentDescriptions[i];
        // A null element throws after the field has already been replaced by the new, partly
        // filled array. The earlier descriptions are then lost.
        if (desc == null) {
          throw new IllegalArgumentException(
              "contentDescription element must not be null!");
        }
        this.contentDescriptions[i] = new UTF8String(desc);
      }
    } else {
      this.contentDescriptions = null;
    }
  }

  /**
   * Returns a content description String for the encrypted content described by
   * this ContentHints attribute.
   *
   * @return the content description or <code>null</code> if no content description
   * is set for this ContentHints attribute.
   */
  public String getContentDescription() {
    // Only the first term is returned. Any further terms are only available through
    // getContentDescriptions.
    return contentDescriptions == null ? null : (String) contentDescriptions[0]
        .getValue();
  }

  /**
   * Returns an array of content description String for the encrypted content
   * described by this ContentHints attribute.
   *
   * @return the content description or <code>null</code> if no content
   * description is set for this ContentHints attribute.
   */
  public String[] getContentDescriptions() {
    String[] desc = null;
    if (this.contentDescriptions != null) {
      // Returns a fresh String array, so changes to it do not reach the stored UTF8String values.
      desc = new String[this.contentDescriptions.length];
      for (int i = 0; i < this.contentDescriptions.length; i++) {
        desc[i] = (String) this.contentDescriptions[i].getValue();
      }
    }
    return desc;
  }

  /**
   * Parses a ContentHints from the given encoding.
   *
   * @param encoding
   *          the encoding (ASN.1 structure) of this ContentHints attribute.
   * @exception CodingException
   *              if the given ASN1Object is not a proper encoding of a
   *              ContentHints attribute.
   */
  public void decode(ASN1Object encoding) throws CodingException {
    int numComponents = encoding.countComponents();
    // An empty SEQUENCE is rejected, because the content type component is mandatory.
    if (numComponents == 0) {
      // must contain at least contentType
      throw new CodingException("Invalid number of components ("
          + numComponents + "). Min 1 required!");
    }
    // Every component except the last is read as a description. With max 1, three components fail
    // here, for example.
    if (numComponents > maxDescriptions + 1) {
      // this must catch multiple description fields.
      throw new CodingException("Invalid number of components ("
          + numComponents + "). Max " + maxDescriptions + " allowed!");
    }

    int index = 0;
    // A single component can only be the content type, so descriptions stay unchanged, not set to
    // null, when decode is called again.
    if (numComponents > 1) {
      // first component might be an array of description fields.
      int numDescrs = numComponents - 1;
      // Descriptions are stored in their encoded order. After the loop, index points at the last
      // component.
      this.contentDescriptions = new UTF8String[numComponents - 1];
      for (; index < numDescrs; index++) {
        // the next component is the content description field.
        ASN1Object component = encoding.getComponentAt(index);
        if (!component.isA(ASN.UTF8String)) {
          // this is an error.
          throw new CodingException("Invalid ASN.1 type ("
              + component.getAsnType() + ") of content description field! "
              + "Expected UTF8String!");
        }
        // The decoded UTF8String objects are kept as they are, not copied.
        this.contentDescriptions[index] = (UTF8String) component;
      }
    }

    // finally the content type field is mandatory.
    ASN1Object component = encoding.getComponentAt(index);
    // The last component must be an OID. A UTF8String in that position is rejected here rather
    // than taken as a description.
    if (!component.isA(ASN.ObjectID)) {
      // this is an error.
      throw new CodingException("Invalid ASN.1 type ("
          + component.getAsnType() + ") of content type field! "
          + "Expected ObjectID!");
    }
    this.contentType = (ObjectID) encoding.getComponentAt(index);
  }

  /**
   * Returns the ASN1Object of this ContentHints attribute.
   * <pre>
   * ContentHints ::= SEQUENCE { description UTF8String (SIZE (1..MAX))
   * OPTIONAL, contentType ContentType }
   * </pre>
   *
   * @return the ASN.1 DER encoding of this ContentHints.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE encoding = new SEQUENCE();

    // add first UTF8String objects
    if (this.contentDescriptions != null) {
      // Descriptions come first, in their stored order, and the content type comes last. This is
      // the same layout that decode expects.
      for (int i = 0; i < contentDescriptions.length; i++) {
        encoding.addComponent(contentDescriptions[i]);
      }
    }

    // If contentType was never set, a null component is added here.
    encoding.addComponent(this.contentType);
    return encoding;
  }

  /**
   * Returns the ObjectID of this ESS attribute. This is ObjectID.contentHint.
   *
   * @return ObjectID.contentHint.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Check for equivalence.
   *
   * @param obj
   *          this object is checked for equality to that one.
   * @return true if this object and the given object is equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ContentHints)) {
      return false;
    }
    ContentHints other = (ContentHints) obj;

    // check content description fields.
    if (this.contentDescriptions != null && other.contentDescriptions != null) {
      if (this.contentDescriptions.length != other.contentDescriptions.length) {
        return false;
      }

      // check all descriptions in their order.
      for (int i = 0; i < this.contentDescriptions.length; i++) {
        if (!this.contentDescriptions[i].equals(other.contentDescriptions[i])) {
          return false;
        }
      }
    } else {
      // only one of the fields is == null?
      if ((this.contentDescriptions == null)
          && (other.contentDescriptions == null)) {
        // both are null. In that case we continue the comparison.
      } else {
        return false;
      }
    }

    // Throws a NullPointerException if this object has no content type yet.
    return this.contentType.equals(other.contentType);

  }

  /**
   * Returns the hashCode of this ContentHints attribute.
   *
   * @return the hashCode for this object.
   */
  public int hashCode() {
    // just the contentType is important.
    return contentType.hashCode();
  }

  /**
   * Returns this ContentHints attribute as a readable String.
   *
   * @return a String representation of this object.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (this.contentDescriptions != null) {
      for (int i = 0; i < this.contentDescriptions.length; i++) {
        buf.append("contentDescription: "
            + this.contentDescriptions[i].getValue() + "\n");
      }
    }

    // Throws a NullPointerException when no content type has been set.
    buf.append("contentType: " + contentType.getName());
    return buf.toString();
  }

  static Class cachedClass;

  // loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class loadClass(String name) {
    try {
      // Class.forName also initialises the class, which runs the static registration block above.
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
