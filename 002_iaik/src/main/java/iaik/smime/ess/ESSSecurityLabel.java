package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * SecurityLabel as defined in RFC 2634.
 * The security label attribute is registered in a static way.
 * <p>SecurityCategory objects can be created by means of the {@link #create(ObjectID)} method
 * which checks which Security Category OIDs are known and returns the respective
 * implementation. Unknown Security Category OIDs met during decoding result in
 * UnknownSecurityCategory objects.
 * <p>If you want to handle new Security Categories, you have to write a 
 * class which extends the SecurityCategory class. The {@link #register(ObjectID, Class)} method can
 * then be used to register that new Security Category implementation. 
 * 
 */
public class ESSSecurityLabel extends ESSAttributeValue {

    /**
     * Debug flag.
     */
    private static boolean debug = false;

    /**
     * The security label attribute object identifier.
     */
    public static final ObjectID oid;
    
    private static HashMap categoryClasses;
    
    /**
     * Unmarked value for security classification.
     */
    public static final int UNMARKED = 0;
    
    /**
     * UnClassified value for security classification.
     */
    public static final int UNCLASSIFIED = 1;

    /**
     * Restricted value for security classification.
     */
    public static final int RESTRICTED = 2;

    /**
     * Confidential value for security classification.
     */
    public static final int CONFIDENTIAL = 3;

    /**
     * Secret value for security classification.
     */
    public static final int SECRET = 4;

    /**
     * Top Secret value for security classification.
     */
    public static final int TOP_SECRET = 5;

    /**
     * Upper bound for ESSSecurityLabel classification as defined in RFC2634.
     */
    public static final int UB_INTEGER_OPTIONS = 256;
    
    /**
     * Upper bound for privacy mark length as defined in RFC2634.
     */
    public static final int UB_PRIVACY_MARK_LENGTH = 128;

    /** 
     * Upper bound for security category count as defined in RFC2634.
     */
    public static final int UB_SECURITY_CATEGORIES = 64;

    // the mappings from classification id to classification name
    private static Hashtable classificationNames;


    // fields for ESSSecurityLabel content
    
    private ObjectID policyIdentifier;

    private int classification  = -1;

    private ASN1Object privacyMark;
    
    private SecurityCategory[] securityCategories;
    
    // Help variables for gluing the used classes together at run time ...
    static Class selfClass;
    static Class securityCategoryClass;
   
    
    /**
     * Static initializer. Registers the ESSSecurityLabel,
     * id-aa-securityLabel.
     */
    static {
        // check for debug mode.
        debug = DebugCMS.getDebugMode() && debug;

        // Registering here lets Attribute decode id-aa-securityLabel values into this class as
        // soon as the class is loaded. The cached selfClass avoids a second lookup.
        Attribute.register(ObjectID.securityLabel, (selfClass != null) ? selfClass : (selfClass = classForName("iaik.smime.ess.ESSSecurityLabel")));
        oid = ObjectID.securityLabel;
     
        // This starts empty; only register adds SecurityCategory implementations. Unregistered
        // category OIDs decode as UnknownSecurityCategory.
        categoryClasses = new HashMap(5);
        
        // initialize the default mapping from classification integer to name.
        classificationNames = new Hashtable();
        classificationNames.put(new Integer(UNMARKED), "unmarked");
        classificationNames.put(new Integer(UNCLASSIFIED), "unclassified");
        classificationNames.put(new Integer(RESTRICTED), "restricted");
        classificationNames.put(new Integer(CONFIDENTIAL), "confidential");
        classificationNames.put(new Integer(SECRET), "secret");
        classificationNames.put(new Integer(TOP_SECRET), "top-secret");
    }

    
    /**
     * Factory method for creating SecurityCategory objects.
     * 
     * @param typeId
     *            the security category type id.
     * @return the matching SecurityCategory object.
     * @exception InstantiationException
     *                when no implementation of SecurityCategory has been
     *                registered for the given type identifier.
     */
    public static synchronized SecurityCategory create(ObjectID typeId)
            throws InstantiationException {
        // The map is keyed by the category ObjectID, so lookup relies on ObjectID equality. Access
        // is synchronized together with register.
        Class categoryClass = (Class)categoryClasses.get(typeId);
        if (categoryClass == null) {
            throw new InstantiationException("No known implementation for "
                    + typeId.getName());
        }
        try {
            // newInstance requires an accessible no-argument constructor. An
            // IllegalAccessException is turned into an InstantiationException so that decode falls
            // back to UnknownSecurityCategory.
            return (SecurityCategory)categoryClass.newInstance();
        } catch (IllegalAccessException iaEx) {
            throw new InstantiationException(
                    "Error when trying to create a " + categoryClass
                            + "instance for " + typeId + ": "
                            + iaEx.getMessage());
        }

    }

    
    /**
     * Register a SecurityCategory implementation for the given ObjectID.
     * 
     * 
     * @param typeId
     *            the security category type id.
     * @param categoryClass
     *            a class extended from SecurityCategory.
     * @exception IllegalArgumentException
     *                if the given Class is not extended from SecurityCategory.
     */
    public static synchronized void register(ObjectID typeId,
            Class categoryClass) throws IllegalArgumentException {
        if (securityCategoryClass==null) {
            // The SecurityCategory class is loaded lazily on the first registration and cached for
            // later checks.
            securityCategoryClass = classForName("iaik.smime.ess.SecurityCategory");
        }
        // This check fails here instead of at the cast in create, so a wrong class is rejected
        // when it is registered, not when it is decoded.
        if (!securityCategoryClass.isAssignableFrom(categoryClass)) {
            throw new IllegalArgumentException(
                    "Only classes extended from SecurityCategory can be "
                            + "registered!");
        }
        categoryClasses.put(typeId, categoryClass);
    }

    
    /**
     * Set the security classification names.
     * 
     * @param classificationNames
     *            the mapping of classification IDs [Integer] to their
     *            classification names [String].
     *            <p>
     *            The values allowed for the IDs are defined in the range
     *            0..UB_INTEGER_OPTIONS and are only local.
     */
    public static void setSecurityClassificationNames(Hashtable classificationNames) {
        // This replaces the whole table, including the defaults set in the static block. Passing
        // null makes every name lookup return null.
        ESSSecurityLabel.classificationNames = classificationNames;
    }
    

    /**
     * Get the names for the given security classification.
     * 
     * @param classification
     *            the value of this security classification's type is defined
     *            only locally. Therefore the SecurityPolicyIdentifier
     *            identifies uniquely how the tag values are used.
     * @return the classification name or null if none was defined for the given
     *         classification.
     */
    public static String getSecurityClassificationName(int classification) {
        String name = null;
        if (classificationNames != null) {
            Object object = classificationNames.get(new Integer(classification));
            // Entries that are not Strings are treated as having no name.
            if (object instanceof String) {
                name = (String) object;
            }
        }
        return name;
    }

    
    
    /**
     * Creates a new ESSSecurityLabel.
     */
    public ESSSecurityLabel() {
        // nothing to do
    }



    /**
     * Creates a new ESSSecurityLabel.
     * 
     * @param securityPolicyIdentifier
     *            the security policy identifier of this label.
     * @exception NullPointerException
     *                if securityPolicyIdentifier is null.
     */
    public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
        this();
        if (securityPolicyIdentifier == null) {
            throw new NullPointerException(
                    "securityPolicyIdentifier must not be null!");
        }
        this.policyIdentifier = securityPolicyIdentifier;
    }



    /**
     * Constructs an ESSSecurityLabel object from the given ASN.1 encoded object.
     * @param asn the ASN.1 encoded object representing the essSecurityLabel.
     * @exception CodingException if the given ASN.1 object does not 
     * represent a valid ESSSecurityLabel value.
     */
    public ESSSecurityLabel(ASN1Object asn) throws CodingException {
        this();
        decode(asn);
    }



    /**
     * Gets the policy identifier used with this label.
     * 
     * @return the policy identifier for this label.
     */
    public ObjectID getSecurityPolicyIdentifier() {
        return policyIdentifier;
    }



    /**
     * Set the classification of this label.
     * 
     * @param classification
     *            the security classification.
     * @exception IllegalArgumentException
     *                when the given classification exceeds UB_INTEGER_OPTIONS.
     */
    public void setSecurityClassification(int classification)
            throws IllegalArgumentException {
        // Only the upper bound is checked. A value of 256 is accepted, and any negative value is
        // accepted; a negative value is then left out of the encoding.
        if (classification > UB_INTEGER_OPTIONS) {
            throw new IllegalArgumentException("Classification ("
                    + classification + ") out of range!");
        }
        this.classification = classification;
    }



    /**
     * Get the classification of this label, note that the coding of this
     * classification is local, and is not defined by this API.
     * 
     * @return the security classification, coded according to local rules.
     */
    public int getSecurityClassification() {
        return classification;
    }
    
    /**
     * Get the name for the classification of this label.
     * 
     * @return the security classification's name or null if none was set.
     */
    public String getSecurityClassificationName() {
        return getSecurityClassificationName(classification);
    }


    /**
     * Set the privacy mark of this label.
     * 
     * @param privacyMark
     *            the privacy mark or null.
     * @exception IllegalArgumentException
     *                when the given PrintableString privacyMark length is out of
     *                range or the ASN.1 object is neither a PrintableString nor
     *                a UTF8String.
     */
    public void setPrivacyMark(ASN1Object privacyMark)
            throws IllegalArgumentException {

        if (privacyMark != null) {
            ASN type = privacyMark.getAsnType();
            // Only a PrintableString mark is held to 1 to 128 characters. A UTF8String is accepted
            // at any length, for example an empty one.
            if (type.equals(ASN.PrintableString)) {
                String privacyMarkString = (String) privacyMark.getValue();
                int length = privacyMarkString.length();
                if (length < 1 || length > UB_PRIVACY_MARK_LENGTH) {
                    throw new IllegalArgumentException(
                            "ESSPrivacyMark has invalid length: " + length);
                }
                this.privacyMark = privacyMark;
            } else if (type.equals(ASN.UTF8String)) {
                this.privacyMark = privacyMark;
            } else {
                throw new IllegalArgumentException(
                        "Invalid essPrivacyMark type: " + type);
            }
        } else {
            this.privacyMark = null;
        }
    }



    /**
     * Set the privacy mark of this label as simple String.
     * 
     * @param privacyMarkString
     *            the privacy mark or null.
     */
    public void setPrivacyMarkString(String privacyMarkString) {
        if (privacyMarkString != null) {
            // A String is always stored as UTF8String, so the PrintableString length check does
            // not apply here.
            privacyMark = new UTF8String(privacyMarkString);
        } else {
            privacyMark = null;
        }
    }



    /**
     * Return the privacy mark of this label.
     * 
     * @return the privacy mark ASN.1 object or null.
     */
    public ASN1Object getPrivacyMark() {
        return privacyMark;
    }



    /**
     * Return the privacy mark as simple String.
     * 
     * @return the privacy mark as String object or null.
     */
    public String getPrivacyMarkString() {
        String privacyMarkString = null;
        if (privacyMark != null) {
            // The cast relies on the mark holding a String value, which both accepted string types
            // do.
            privacyMarkString = (String) privacyMark.getValue();
        }
        return privacyMarkString;
    }



    /**
     * Set the security categories of this label.
     * 
     * @param categories
     *            the security categories or null for setting none.
     * @exception IllegalArgumentException
     *                when more than 64 SecurityCategory objects are provided.
     */
    public void setSecurityCategories(SecurityCategory[] categories)
            throws IllegalArgumentException {
        if (categories != null) {
            // 64 categories are allowed and 65 are rejected. The array is stored as given, not
            // copied, so later changes to it change this label.
            if (categories.length > UB_SECURITY_CATEGORIES) {
                throw new IllegalArgumentException("Only up to "
                        + UB_SECURITY_CATEGORIES + " security categories allowed!");
            }
            this.securityCategories = categories;
        } else {
            this.securityCategories = null;
        }
    }



    /**
     * Get the security categories of this label.
     * 
     * @return the security categories or null.
     */
    public SecurityCategory[] getSecurityCategories() {
        return securityCategories;
    }



    /**
     * Decode this ESSSecurityLabel from an ASN.1 object.
     * 
     * @param asn
     *            the ASN.1 encoding of an ESSSecurityLabel object.
     * @exception CodingException
     *                when coding errors occur.
     */
    public void decode(ASN1Object asn) throws CodingException {

        int componentCount = asn.countComponents();
        // A label holds 1 to 4 components: policy id, classification, privacy mark and category
        // set. Any other count is rejected before the loop.
        if (componentCount < 1 || componentCount > 4) {
            throw new CodingException("Invalid number of components: "
                    + componentCount);
        }
        ASN1Object component;
        ASN type;
        boolean policyIdSet = false;
        // Components are recognised by their ASN.1 type, not by their position, so their order is
        // not checked. A repeated type overwrites the earlier value.
        for (int i = 0; i < componentCount; i++) {
            component = asn.getComponentAt(i);
            type = component.getAsnType();
            if (type.equals(ASN.ObjectID)) {
                policyIdentifier = (ObjectID) component;
                policyIdSet = true;
            } else if (type.equals(ASN.INTEGER)) {
                // intValue keeps only the low 32 bits, so a large encoded classification is not
                // range-checked here.
                classification = ((BigInteger) component.getValue()).intValue();
            } else if (type.equals(ASN.PrintableString)
                    || type.equals(ASN.UTF8String)) {
                    privacyMark = component;
            } else if (type.equals(ASN.SET)) {
                int securityCategoryCount = component.countComponents();
                securityCategories = new SecurityCategory[securityCategoryCount];
                for (int j = 0; j < securityCategoryCount; j++) {
                    ASN1Object securityCategoryAsn = component.getComponentAt(j);
                    // Each category is a SEQUENCE: element 0 is the [0] tagged type OID and
                    // element 1 is the value.
                    ASN1Object securityCategoryInnerAsn = securityCategoryAsn.getComponentAt(0);
                    
                    CON_SPEC conSpec = (CON_SPEC) securityCategoryInnerAsn;
                    // The tag is implicit, so the content has to be reinterpreted as an ObjectID
                    // before getValue can return the type id.
                    conSpec.forceImplicitlyTagged(ASN.ObjectID);
                    
                    ObjectID categoryId = (ObjectID) conSpec.getValue();
                    SecurityCategory category;
                    try {
                        category = create(categoryId);
                    } catch (InstantiationException iEx) {
                        // Unknown category types are kept as UnknownSecurityCategory instead of
                        // failing, so labels with foreign categories still decode.
                        category = new UnknownSecurityCategory(categoryId);
                    }
                    category.decode(securityCategoryAsn.getComponentAt(1));
                    securityCategories[j] = category;
                }
            } else {
                throw new CodingException("Invalid component type: " + type);
            }
        }
        // The policy identifier is the only component that must be present. Without it,
        // toASN1Object and hashCode would fail.
        if (!policyIdSet) {
            // we must have at least a policy identifier!
            throw new CodingException("Invalid ESSSecurityLabel encoding! "
                    + "Missing Security policy identifier!");
        }
    }



    /**
     * Return this ESSSecurityLabel as ASN.1 object.
     * 
     * @return the ASN1Object representing the ESSSecurityLabel.
     * @exception CodingException
     *                when coding errors occur.
     */
    public ASN1Object toASN1Object() throws CodingException {
        if (policyIdentifier == null) {
            // policyIdentifier is mandatory
            throw new CodingException("Cannot encode ESSSecurityLabel. "
                    + "Missing security policy identifier!");
        }
        // SET(true) sorts the components for DER. equals compares encodings, so two labels built
        // in different orders compare equal.
        SET sequence = new SET(true);
        sequence.addComponent(policyIdentifier);
        // The default of -1 marks the classification as unset, and it is then left out.
        if (classification > -1) {
            sequence.addComponent(new INTEGER(classification));
        }
        if (privacyMark != null) {
            sequence.addComponent(privacyMark);
        }
        if (securityCategories != null && securityCategories.length > 0) {

            SET securityCategoriesSequence = new SET(true);
            for (int i = 0; i < securityCategories.length; i++) {
                SEQUENCE sequ = new SEQUENCE();
                // The type OID is encoded as an implicit [0] tag, which matches the
                // forceImplicitlyTagged call in decode.
                sequ.addComponent(new CON_SPEC(0, securityCategories[i]
                        .getType(), true));
                sequ.addComponent(securityCategories[i].toASN1Object());
                securityCategoriesSequence.addComponent(sequ);
            }
            sequence.addComponent(securityCategoriesSequence);
        }

        return sequence;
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
        if ( !(other instanceof ESSSecurityLabel)) {
            return false;
        }
        ESSSecurityLabel _other = (ESSSecurityLabel)other;

        try {
            // Equality is decided by the DER encodings. If either label fails to encode, for
            // example because its policy id is missing, the labels are unequal.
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
        // Only the policy id is hashed. This is consistent with equals, because equal encodings
        // contain equal policy ids. It throws if no policy id is set.
        return policyIdentifier.hashCode(); 
    }



    /**
     * Returns a simple string representation of this ESSSecurityLabel.
     * 
     * @return a simple string representation of this ESSSecurityLabel.
     */
    public String toString() {
        return toString(false);
    }



    /**
     * Returns a detailed string representation of this ESSSecurityLabel.
     * 
     * @param verbose
     *            If <code>true</code> also Security Categories are printed in
     *            detail, else only their types are listed.
     * @return a string representation of this ESSSecurityLabel.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("security-policy-identifier: "
                + policyIdentifier.getName() + "\n");
        if (classification > -1) {
            buffer.append("security-classification: " + classification);
            if (classificationNames != null) {
                Object name = classificationNames.get(new Integer(classification));
                if (name != null) {
                    buffer.append(" (" + name + ")");
                }
            }
            buffer.append("\n");
        }
        if (privacyMark != null) {
            buffer.append("privacy-mark: " + privacyMark.getValue() + "\n");
        }
        if (securityCategories != null && securityCategories.length > 0) {
            int count = securityCategories.length;
            buffer.append("This ESSSecurityLabel contains " + count
                    + " security categor"
                    + (count == 1 ? "y:\n" : "ies:\n"));
            for (int i = 0; i < count; i++) {
                if (verbose) {
                    buffer.append("SecurityCategory No " + (i + 1) + " (type: "
                            + securityCategories[i].getType().getName()
                            + "):\n");
                    buffer.append(securityCategories[i] + "\n");
                } else {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(securityCategories[i].getType().getName());
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Loads the class with the given name.
     * 
     * @param classname the fully qualified class name
     * @return the loaded class
     * @exception NoClassDefFoundError if the class cannot be found
     */
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            // A missing class is turned into an Error, so failures inside static initializers are
            // not checked exceptions.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
