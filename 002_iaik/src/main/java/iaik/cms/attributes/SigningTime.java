package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.DebugCMS;

import java.util.Date;

/**
 * Class representing a Attribute for {@link iaik.cms.CMSSignedData CMSSignedData}.
 * <pre>
 * signingTime ATTRIBUTE ::= {
 *      WITH SYNTAX SigningTime
 *      SINGLE VALUE TRUE
 *      ID pkcs-9-at-signingTime
 * }
 *
 * Instead of the ASN.1 type UTCTime, the ASN.1 type Time SHOULD be used.
 * UTCTime values in this object must be interpreted as follows:
 * YYMMDDHHMMSSZ where YY is greater than or equal to 50, the
 * year SHALL be interpreted as 19YY; and YY is less than 50, the
 * year SHALL be interpreted as 20YY. (RFC's 3852 and 3370) 
 *
 * SigningTime ::= Time
 * 
 * Time ::= CHOICE {
 *      utcTime UTCTime,
 *      generalTime GeneralizedTime }
 *
 * pkcs-9-at-signingTime OBJECT IDENTIFIER ::= { pkcs-9 5 }
 * </pre>
 */
public class SigningTime extends AttributeValue {

    /** Debug flag; only set if the CMS debug mode is enabled. */
    private static boolean debugMode = false;

    /** Cached class reference used for registering this attribute. */
    static Class classRef;
    
    static {        
        // The flag only stays true if it already was, so it remains false here.
        debugMode = DebugCMS.getDebugMode() && debugMode;
        // Registers this class for the signingTime OID so decoding returns SigningTime instances.
        Attribute.register(ObjectID.signingTime, classRef == null ? (classRef = loadClass("iaik.cms.attributes.SigningTime")) : classRef);
    }

    /** The asn1 object id of the this attribute */
    public static final ObjectID oid = ObjectID.signingTime;

    /** The signing time contained in this signing time attribute. */
    private ChoiceOfTime time;

    /**
     * Default constructor. Creates a signing time attribute with current time and <code>asn</code>
     * structure determined by current date.
     */
    public SigningTime() {
        this(new Date());
    }

    /**
     * Create signing time attribute containing <code>time</code>.
     * The <code>asn</code> structure is determined by <code>time</code>.
     *
     * @param time the signing time attribute value.
     */    
    public SigningTime(Date time) {
        // The flag passed with the date lets ChoiceOfTime pick the ASN.1 time type from the date.
        this.time = new ChoiceOfTime(time, true);
    }

    /**
     * Create signing time attribute containing <code>time</code> in <code>asn</code> structure.
     *
     * @param time the signing time attribute value.
     * @param asn the ASN.1 type (UTCTime or GeneralizedTime) to be used for encoding
     * <code>time</code>.
     * @see iaik.asn1.ASN
     */ 
    public SigningTime(Date time, ASN asn) {
        this.time = new ChoiceOfTime(time, asn);
    }

    /**
     * Create signing time attribute from the given ASN1 object.
     * @param asn1 the ASN1 object used to build this AttributeValue.
     */
    public SigningTime(ASN1Object asn1) throws CodingException {
        // Unlike the other constructors, this one does not chain to the no-argument constructor,
        // which would stamp the current time.
        decode(asn1);
    }

    /**
     * Returns the signing time value.
     *
     * @return the signing time as Date.
     */    
    public Date get() {        
        // Returns null when no time is held instead of throwing.
        return time == null ? null : time.getDate();
    }

    /**
     * Decode the signing time attribute from the given ASN1 object.
     * @param asn1 the ASN1 object used to decode from.
     */
    public void decode(ASN1Object asn1) throws CodingException {
        time = new ChoiceOfTime(asn1);
    }

    /**
     * Create ASN1 object representing the attribute value.
     *
     * @return an ASN1 object (GeneralizedTime or UTCTime)
     */
    public ASN1Object toASN1Object() throws CodingException {
        // Encoding without a time fails with a CodingException rather than writing an empty value.
        if (time == null)
            throw new CodingException("Missing signing time value!");

        return time.toASN1Object();
    }

    /**
     * Get the ID of the attribute.<br>     
     * @return the object identifier of the attribute.
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Compare if the given object is equal to this object.
     *
     * @param obj an object to be compared with this object.
     * @return true if both objects are equal, false else.
     */ 
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;
        }
        else if (!(obj instanceof SigningTime)) {
            result = false;
        }
        else {
            SigningTime otherSigningTime = (SigningTime) obj;
            // Equality rests on the text form, so two times that print the same compare equal; a
            // null time makes toString throw here.
            result = toString().equals(otherSigningTime.toString());
        }

        return result;
    }
    
    /**
     * Returns the hash code of this Object.
     */
    public int hashCode()
    {
        // Uses the same text as equals so equal objects share a hash code.
        return toString().hashCode();
    }

    /**
     * Is it allowed to add multiple attributes of this type to one
     * Attribute object?
     *
     * @return true if adding multiple AttributeValues for this 
     * Attribute is allowed, false otherwise.
     */
    public boolean multipleAllowed() {
        // SigningTime attribute
        // SINGLE VALUE TRUE
        return false;
    }

    /**
     * The string representation of the signing time attribute value.
     *
     * @return the string representation of the signing time attribute value.
     */
    public String toString() {
        // Throws a NullPointerException when no time is held.
        return time.toString();
    }

    // HELPER METHOD
    
    static Class loadClass(String s) {
        try { return Class.forName(s); } 
        catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}        
    }
}
