package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * Class representing Attribute for {@link iaik.cms.CMSSignedData CMSSignedData}.
 * <pre>
 * messageDigest ATTRIBUTE ::= {
 *      WITH SYNTAX MessageDigest
 *      SINGLE VALUE TRUE
 *      ID pkcs-9-at-messageDigest
 *      }
 * MessageDigest ::= OCTET STRING
 *      
 * pkcs-9-at-messageDigest OBJECT IDENTIFIER ::=  { pkcs-9 4 }
 * </pre>
 */
public class CMSMessageDigest extends AttributeValue {

    /** Debug flag; only set if the CMS debug mode is enabled. */
    private static boolean debugMode = false;

    /** Cached class reference used for registering this attribute. */
    static Class classRef;
    
    static {        
        // Stays false unless already true, since it is combined with its own initial false value.
        debugMode = DebugCMS.getDebugMode() && debugMode;
        // Registers this class for the messageDigest OID so attribute decoding yields
        // CMSMessageDigest instances.
        Attribute.register(ObjectID.messageDigest, classRef == null ? (classRef = loadClass("iaik.cms.attributes.CMSMessageDigest")) : classRef);
    }

    /** The asn1 object id of the message digest attribute */
    public static final ObjectID oid = ObjectID.messageDigest;

    /** The message digest value of this attribute. */
    private byte[] digest; 

    /**
     * Default constructor. 
     */
    public CMSMessageDigest() {}

    /**
     * Create message digest attribute containing the passed digest.
     *
     * @param digest the message digest value.
     */
    public CMSMessageDigest(byte[] digest) {
        this();
        // The array is stored as passed, so later changes by the caller show through this
        // attribute.
        this.digest = digest;
    }

    /**
     * Create attribute from ASN1 object.
     * @param asn1 the ASN1 object used to build the AttributeValue.
     */    
    public CMSMessageDigest(ASN1Object asn1) {
        this();
        decode(asn1);        
    }
    
    /**
     * Returns the message digest value.
     *
     * @return the message digest value.
     */
    public byte[] getDigest() {
        return digest;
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
        if (!(obj instanceof CMSMessageDigest)) {
            return false;
        }    
        CMSMessageDigest otherMsgHash = (CMSMessageDigest)obj;
            
        // Byte arrays are compared by content, not by reference; two null digests are equal.
        if (digest != null && otherMsgHash.digest != null) {
            // compare the message digest byte[]s.
            return CryptoUtils.equalsBlock(this.digest, otherMsgHash.digest);
        }        
        // return equal iff both digests are null
        return (digest == null && otherMsgHash.digest == null);
    }

    /**
     * Returns the hash code of this Object.
     *
     * @return the hash code as int.
     */
    public int hashCode() {
        return Util.calculateHashCode(digest);
    }

    /**
     * Decode the message digest attribute from the given ASN1 object.
     * @param asn1 the ASN1 object used to decode from.
     */
    public void decode(ASN1Object asn1) {
        // The value of the ASN.1 object must be a byte array, as for an OCTET STRING; otherwise a
        // ClassCastException follows.
        digest = (byte[])asn1.getValue();
    }

    /**
     * Create ASN1 object data.
     *
     * @return the ASN1 object.
     */
    public ASN1Object toASN1Object() {
        // The digest is wrapped as an OCTET STRING, the syntax required for MessageDigest.
        return new OCTET_STRING(digest);
    }

    /**
     * Get the ID of the attribute.<p>     
     *
     * @return   the object identifier of the attribute.
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Is it allowed to add multiple attributes of this type to one (Signed) Attribute object?
     *
     * @return true if adding multiple AttributeValues for this Attribute is allowed, false otherwise.
     */
    public boolean multipleAllowed() {
        // messageDigest attribute
        // SINGLE VALUE TRUE
        return false;
    }
    
    public String toString() {
        StringBuffer result=new StringBuffer();
        result.append( Util.toString(digest) );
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
