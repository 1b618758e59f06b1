package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Implementation of the EntityIdentifier type as specified in RFC 2634.
 * 
 */
public class EntityIdentifier implements CertificateIdentifier {
    

    /**
     * Debug flag.
     */
    private static boolean debug = false;

    /**
     * The certificate identifier.
     */
    private CertificateIdentifier certificateIdentifier;


    static {
        // check for debug mode.
        debug = DebugCMS.getDebugMode() && debug;
    }


    /**
     * Create a new EntityIdentifier.
     * 
     * @param certificateIdentifier         an IssuerAndSerialNumber or a
     *                                      SubjectKeyIdentifier
     * @exception   IllegalArgumentException    for all other types of 
     *                                          CertificateIdentifier
     */
    public EntityIdentifier (CertificateIdentifier certificateIdentifier) {
        // key id type 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
        if (certificateIdentifier.getKeyIdType() != 0
                && certificateIdentifier.getKeyIdType() != 1) {
            // The type numbers are 0 for IssuerAndSerialNumber and 1 for SubjectKeyIdentifier. A
            // null identifier fails with a NullPointerException before this check.
            throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
        }
        this.certificateIdentifier = certificateIdentifier;
    }

    
    /**
     * Constructs an EntityIdentifier object from the given ASN.1 object.
     */
    public EntityIdentifier (ASN1Object asn) throws CodingException {
        // The choice is made from the encoding alone: see decode.
        decode(asn);
    }


    /**
     * Return the certificate identifier.
     * 
     * @return The certificate identifier.
     */
    public CertificateIdentifier getCertificateIdentifier() {
        return certificateIdentifier;
    }

 
    /**
     * Check whether the given certificate is identified by this 
     * EntityIdentifier.
     * 
     * @param certificate the certificate to compare with.
     * @return true if the given certificate matches this EntityIdentifier,
     *          else false.
     */
    public boolean identifiesCert (X509Certificate certificate) {
        return certificateIdentifier.identifiesCert(certificate);
    }
    

    
    /**
     * Checks whether this EntityIdentifier equals the mail list identifier
     * of the given MLData.
     * 
     * @param mlData the MLData to compare with.
     * @return true if this EntityIdentifier is the mail list identifier of the
     *          given MLData, else false.
     */
    public boolean isMailListIdentifierFor(MLData  mlData) {
        // Equality needs both the same key id type and an equal inner identifier. A null
        // mailing-list identifier gives false.
        return equals(mlData.getMailListIdentifier());
    }
    
    
    /**
     * Parses the EntityIdentifier object from the given ASN.1 object value.
     * @param asn the ASN.1 object encoding of an EntityIdentifier.
     * @exception CodingException if coding errors occure.
     */
    public void decode (ASN1Object asn) throws CodingException {
        // A SEQUENCE is read as IssuerAndSerialNumber. Anything else is read as a
        // SubjectKeyIdentifier. The null checks after the constructors can never be true.
        if (asn.isA(ASN.SEQUENCE)) {
            certificateIdentifier = new IssuerAndSerialNumber(asn);
            if (certificateIdentifier == null) {
                throw new CodingException("Missing IssuerAndSerialNumber!");
            }
        } else {
            certificateIdentifier = new SubjectKeyID(asn);
            if (certificateIdentifier == null) {
                throw new CodingException("Missing SubjectKeyIdentifier!");
            }
        }
        
    }


    /**
     * Create the ASN1Object representing this EntityIdentifier.
     * @return the ASN1Object representing this EntityIdentifier.
     */
    public ASN1Object toASN1Object () {
        CertificateIdentifier cid;
        try {
            cid = getCertificateIdentifier();
            return cid.toASN1Object();
        } catch (CodingException cEx) {
            throw new InternalErrorException(
                    "Error encoding certificate identifier: " + cEx.getMessage(), cEx);
        }
    }


    /**
     * Test for equality.
     * 
     * @param other         other object to compare with
     * @return true if the value of the other object is equal or 
     *              false if it is not.
     */
    public boolean equals (Object other) {
        if (this == other) {
            return true;
        }
        
        if (!(other instanceof EntityIdentifier)) {
            return false;
        }

        EntityIdentifier otherEI = (EntityIdentifier) other;
        // The type is compared first, so identifiers of different kinds are never passed to each
        // other's equals.
        if (this.getKeyIdType() != otherEI.getKeyIdType()) {
            return false;
        }
        return (certificateIdentifier.equals(otherEI.getCertificateIdentifier()));
    }


    /**
     * Calculates a hash code value for the object.
     * 
     * @return a hash code value for this EntityIdentifier object.
     */
    public int hashCode() {
        // Hashing only the inner identifier is consistent with equals, which also requires equal
        // inner identifiers.
        return certificateIdentifier.hashCode();
    }
    

    /* (non-Javadoc)
     * @see iaik.cms.CertificateIdentifier#getKeyIdType()
     */
    public int getKeyIdType() {
        return certificateIdentifier.getKeyIdType();
    }

    /* (non-Javadoc)
     * @see iaik.cms.CertificateIdentifier#getKeyIdTypeName()
     */
    public String getKeyIdTypeName() {
        return certificateIdentifier.getKeyIdTypeName();
    }
    
    /**
     * Return a string representation of this EntityIdentifier.
     * 
     * @return The string representation of this EntityIdentifier.
     */
    public String toString() {
        return certificateIdentifier.toString();
    }

}
