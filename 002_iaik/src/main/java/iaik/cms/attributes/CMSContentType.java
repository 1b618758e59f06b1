package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

/**
 * Class representing Attribute for {@link iaik.cms.CMSSignedData CMSSignedData}.
 * <pre>
 * contentType ATTRIBUTE ::= {
 *      WITH SYNTAX ContentType
 *      SINGLE VALUE TRUE 
 *      ID pkcs-9-at-contentType
 *      }
 *
 * ContentType ::= OBJECT IDENTIFIER
 * 
 * pkcs-9-at-contentType OBJECT IDENTIFIER ::=  { pkcs-9 3 }
 * </pre>
 */
public class CMSContentType extends AttributeValue {

    /** Debug flag; only set if the CMS debug mode is enabled. */
    private static boolean debugMode;

    /** Cached class reference used for registering this attribute. */
    static Class classRef;
    
    static {        
        // The flag can only become true if it was already true, so it stays false unless set
        // elsewhere before this block runs.
        debugMode = DebugCMS.getDebugMode() && debugMode;
        // Registers this class for the contentType OID so decoded attributes of that type are
        // built as CMSContentType; a missing class surfaces as NoClassDefFoundError during class
        // initialisation.
        Attribute.register(ObjectID.contentType, classRef == null ? (classRef = loadClass("iaik.cms.attributes.CMSContentType")) : classRef);
    }

    /** The asn1 object id of the content type attribute */
    public static final ObjectID oid = ObjectID.contentType;

    /** The asn1 object id of the content type contained in this contentType */
    private ObjectID contentType;

    /**
     * Default constructor. 
     */
    public CMSContentType() {}

    /**
     * Create contentType attribute containing the passed content type.
     *
     * @param contentType the content type.
     */    
    public CMSContentType(ObjectID contentType) {
        this();
        this.contentType = contentType;
    }

    /**
     * Create attribute from ASN1 object.
     * @param asn1 the ASN1 object used to build the AttributeValue.
     */
    public CMSContentType(ASN1Object asn1) {
        this();
        decode(asn1);
    }

    /**
     * Returns the content type.
     *
     * @return the content type.
     */    
    public ObjectID get() {
        return contentType;
    }

    /**
     * Compare if the given object is equal to this object.
     *
     * @param obj an object to be compared with this object.
     * @return true if both objects are equal, false else.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CMSContentType)) {
            return false;
        }    
        CMSContentType otherContentType = (CMSContentType)obj;
            
        // Two instances with null content types compare equal, while one null and one set never
        // do.
        if (contentType != null && otherContentType.contentType != null) {
            return contentType.equals(otherContentType.contentType);
        }        
        // return equal iff both content types are null
        return (contentType == null && otherContentType.contentType == null);
    }

    /**
     * Returns the hash code of this Object.
     *
     * @return the hash code as int.
     */
    public int hashCode() {
        // A null content type hashes to 0, matching equals treating two nulls as equal.
        return contentType != null ? contentType.hashCode() : 0;
    }

    /**
     * Decode the content type attribute from the given ASN1 object.
     * @param asn1 the ASN1 object used to decode from.
     */
    public void decode(ASN1Object asn1) {
        // The ASN.1 object must itself be an ObjectID; any other type fails here with a
        // ClassCastException.
        contentType = (ObjectID)asn1;
    }

    /**
     * Create ASN1 object data.
     *
     * @return the ASN1 object.
     * @exception CodingException if this object cannot be encoded.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // A default-constructed instance has no OID, so encoding is refused rather than producing
        // an empty value.
        if (contentType == null) {
            throw new CodingException("Missing content type oid!");
        }
        return contentType;
    }

    /**
     * Get the ID of the attribute.<br>     
     *
     * @return   the object identifier of the attribute.
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Is it allowed to add multiple attributes of this type to one
     * Attribute object?
     *
     * @return true if adding multiple AttributeValues for this 
     * Attribute is allowed, false otherwise.
     */
    public boolean multipleAllowed() {
        // ContentType attribute
        // SINGLE VALUE TRUE
        return false;
    }
    
    /**
     * The string representation of the content type attribute value.
     *
     * @return the string representation of the content type object id.
     */
    public String toString() {
        StringBuffer result=new StringBuffer();
        // Appending a null content type yields the text "null" instead of throwing.
        result.append(contentType);
        return result.toString();
    }


    /**
     * HELPER METHOD
     */
    static Class loadClass(String s) {
        try { return Class.forName(s); } 
        catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}        
    }
}
