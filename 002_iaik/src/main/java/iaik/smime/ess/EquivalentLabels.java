package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * EquivalentLabels attribute as defined in RFC 2634.
 * Equivalent labels attribute is registered in a static way.
 * 
 */
public class EquivalentLabels extends ESSAttributeValue {

    /**
     * Debug flag.
     */
    private static boolean debug = false;

    /**
     * The equivalent labels attribute object identifier.
     */
    public static final ObjectID oid;
    
    // the ESSSecurityLabel objects
    private ESSSecurityLabel[] securityLabels;
    
    // Help variables for gluing the used classes together at run time ...
    static Class equivalentLabelsClass;
    static Class securityLabelClass;


    /**
     * Static initializer. Registers the EquivalentLabels attribute,
     * id-aa-equivalentLabels.
     */
    static {
        // check for debug mode.
        debug = DebugCMS.getDebugMode() && debug;

        // Registering here lets Attribute decode id-aa-equivalentLabels values into this class
        // once it is loaded.
        Attribute.register(ObjectID.equivalentLabels, (equivalentLabelsClass != null) ? equivalentLabelsClass : (equivalentLabelsClass = classForName("iaik.smime.ess.EquivalentLabels")));
        oid = ObjectID.equivalentLabels;
    }

    
    /**
     * Construct an empty EquivalentLabels object.
     */
    public EquivalentLabels() {
        // do nothing
    }



    /**
     * Construct an EquivalentLabels object with the given
     * ESSSecurityLabel objects.
     * @param securityLabels the ESSSecurityLabel objects.
     */
    public EquivalentLabels(ESSSecurityLabel[] securityLabels) {
        this();
        // The array is stored as given, not copied, and may be null. Null is kept distinct from an
        // empty array in equals.
        this.securityLabels = securityLabels;
    }



    /**
     * Constructs an EquivalentLabels object from the given ASN.1 encoded object.
     * @param asn the ASN.1 encoded object representing the equivalentLabels.
     * @exception CodingException if the given ASN.1 object does not represent
     * a valid EquivalentLabels value.
     */
    public EquivalentLabels(ASN1Object asn) throws CodingException {
        this();
        decode(asn);
    }




    /**
     * Get the contained ESSSecurityLabel objects.
     * 
     * @return the ESSSecurityLabel objects.
     */
    public ESSSecurityLabel[] getESSSecurityLabels() {
        return securityLabels;
    }



    /**
     * Search for an ESSSecurityLabel contained in this EquivalentLabels object
     * with the given Policy Identifier.
     * 
     * @param securityPolicyIdentifier
     *            the policy identifier to search for.
     * @return the matching ESSSecurityLabel objects or null if none of the
     *         label objects matches the given policy identifier.
     */
    public ESSSecurityLabel getESSSecurityLabel(ObjectID securityPolicyIdentifier) {
        if (securityLabels != null && securityLabels.length > 0) {
            for (int i = 0; i < securityLabels.length; i++) {
                // This returns the first match. Each label's policy id is assumed non-null, which
                // decode guarantees for decoded labels.
                if (securityLabels[i].getSecurityPolicyIdentifier().equals(
                        securityPolicyIdentifier)) {
                    return securityLabels[i];
                }
            }
        }
        return null;
    }



    /**
     * Check whether the contained security labels are unique, i.e. whether no
     * two ESSSecurityLabel objects with the same security policy identifier are
     * included.
     * 
     * @return an array containing two ESSSecurityLabel objects with the same
     *         security policy identifier or null if no such labels exist, which
     *         means that the contained security labels are unique.
     */
    public ESSSecurityLabel[] checkForUniqueness() {
        if (securityLabels != null && securityLabels.length > 0) {
            // The pairwise scan is O(n^2) and reports only the first duplicate pair found. For
            // example, with labels A, B and A, it returns the labels at positions 0 and 2.
            for (int i = 0; i < securityLabels.length - 1; i++) {
                for (int j = i + 1; j < securityLabels.length; j++) {
                    if (securityLabels[i].getSecurityPolicyIdentifier().equals(
                            securityLabels[j].getSecurityPolicyIdentifier())) {
                        return new ESSSecurityLabel[] { securityLabels[i],
                                securityLabels[j] };
                    }
                }
            }
        }
        return null;
    }



    /**
     * Decode this EquivalentLabels object from an ASN.1 object.
     * 
     * @param asn
     *            the ASN.1 encoding of an EquivalentLabels object.
     * @exception CodingException
     *                when coding errors occur.
     */
    public void decode(ASN1Object asn) throws CodingException {
        // Each element is decoded by the ESSSecurityLabel ASN.1 constructor. The cast relies on
        // parseSequenceOf returning an array of that type.
        securityLabels = (ESSSecurityLabel[]) ASN.parseSequenceOf(asn, 
                (securityLabelClass!=null)? securityLabelClass : (securityLabelClass = classForName("iaik.smime.ess.ESSSecurityLabel"))
        );
    }



    /**
     * Return this EquivalentLabels object as ASN.1 object.
     * 
     * @return the ASN1Object representing the EquivalentLabels.
     * @exception CodingException
     *                when coding errors occur.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // This throws if securityLabels is null, so an empty EquivalentLabels object cannot be
        // encoded.
        return ASN.createSequenceOf((ASN1Type[]) securityLabels);
    }

    
    /**
     * Get the OID for this attribute value object.
     * @return the ObjectID of this attribute value object.
     */
    public ObjectID getAttributeType() {
        return oid;
    }


    /**
     * Test for equality.
     * 
     * @param other
     *            object to compare with
     * @return true if the value of the other object is equal otherwise false.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ( !(other instanceof EquivalentLabels)) {
            return false;
        }
        EquivalentLabels _other = (EquivalentLabels)other;

        // The null check runs before encoding, because toASN1Object fails on a null array. Two
        // null arrays are equal; null and non-null are not.
        if (securityLabels == null || _other.securityLabels == null) {
            return securityLabels == null && _other.securityLabels == null;
        }
        
        try {
            // Labels are compared as SEQUENCE OF, so their order matters. The same labels in a
            // different order are unequal.
            return CryptoUtils.equalsBlock(DerCoder.encode(this.toASN1Object()),
                    DerCoder.encode(_other.toASN1Object()));
        } catch (CodingException cEx) {
            return false;
        }
    }


    /**
     * Calculate a hash code value for the object.
     * 
     * @return a hash code value for this object.
     */
    public int hashCode() {
        if (securityLabels != null && securityLabels.length > 0) {
            // The first label's hash, which is its policy id hash, is used. This is consistent
            // with equals because order matters there. super.hashCode is identity-based, so empty
            // or null-label objects that are equal by value may still hash differently.
            return securityLabels[0].hashCode(); 
        }
        return super.hashCode();
    }


    /**
     * Returns a simple string representation of this EquivalentLabels.
     * 
     * @return a simple string representation of this EquivalentLabels.
     */
    public String toString() {
        return toString(false);
    }



    /**
     * Returns a string representation of this EquivalentLabels.
     * @param verbose If <code>true</code> also ESSSecurityLabel objects
     * are printed in detail, else only their policy identifiers are listed.
     * @return a string representation of this EquivalentLabels.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();
        if (securityLabels != null && securityLabels.length > 0) {
            int count = securityLabels.length;
            buffer.append("This EquivalentLabels contains " + count 
                    + " security label" + (count == 1 ? ":\n" : "s:\n"));
            for (int i = 0; i < count; i++) {
                if (verbose) {
                    buffer.append("ESSSecurityLabel No " + (i + 1) + ":\n");
                    buffer.append(securityLabels[i].toString(true) + "\n");
                } else {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(securityLabels[i].getSecurityPolicyIdentifier().getName());
                }
            }
        } else {
            buffer.append("This EquivalentLabels does not contain any ESSSecurityLabel");
        }
        return buffer.toString();
    }
    
    // loads the class with the given name
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
