package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * Base class for other revocation information.
 * 
 */
public class OtherRevocationInfo extends CRL implements ASN1Type {

    /** Type of other revocation information. */
    ObjectID format;

    /** The other revocation information itself. */
    ASN1 content;

    /**
     * Create an object representing another sort of revocation information.
     * 
     * @param type
     *            the type of revocation information
     * @param content
     *            the revocation information in unparsed form
     */
    public OtherRevocationInfo(ObjectID type, ASN1Object content) throws CodingException {
        // super() must be the first statement, so a null type throws NullPointerException here,
        // before the content check runs.
        super(type.getShortName());
        this.format = type;
        if (content == null) {
            throw new NullPointerException("OtherRevInfo must not be null!");
        }
        // The content is kept in an ASN1 wrapper, and encoding returns whatever that wrapper
        // holds.
        this.content = new ASN1(content);
    }

    /**
     * Create an object representing another sort of revocation information.
     * 
     * @param type
     *            the type of revocation information
     * @param content
     *            the DER encoded revocation information
     */
    public OtherRevocationInfo(ObjectID type, byte[] content) throws CodingException {
        super(type.getShortName());
        this.format = type;
        if (content == null) {
            throw new NullPointerException("OtherRevInfo encoding must not be null!");
        }
        // The bytes are parsed at construction, so a malformed encoding fails here as a
        // CodingException.
        this.content = new ASN1(content);
    }

    /**
     * Create an object representing another sort of revocation information.
     * 
     * @param type
     *            the type of revocation information
     * @param content
     *            DER encoded part of this revocation information
     */
    public OtherRevocationInfo(ObjectID type, InputStream content) throws CodingException {
        super(type.getShortName());
        this.format = type;
        if (content == null) {
            throw new NullPointerException("OtherRevInfo encoding must not be null!");
        }
        try {
            this.content = new ASN1(content);
        } catch (IOException ex) {
            // Any IOException from reading the stream is turned into a CodingException, which is
            // the only checked exception these constructors declare.
            throw new CodingException(ex.getMessage());
        }
    }

    public ObjectID getOtherRevInfoFormat() {
        return format;
    }

    /**
     * decode the ASN structure
     * 
     * @param input
     *            the ASN input
     * @exception CodingException
     *                if input does not contain a valid encoding of this object
     */
    public void decode(ASN1Object input) throws CodingException {
        // Only the content is replaced; the format ID set at construction stays the same.
        this.content = new ASN1(input);
    }

    /**
     * return an ASN1Object representation of this object
     * 
     * @return an ASN1Object representing this object
     */
    public ASN1Object toASN1Object() {
        return content.toASN1Object();
    }

    /**
     * Returns a DER (binary) encoding of the revocation info
     * 
     * @return the DER encoding
     * @exception CodingException
     *                on error
     */
    public byte[] getEncoded() throws CodingException {
        return this.content.toByteArray();
    }

    /**
     * Not supported for other revocation information; always throws.
     * 
     * @param cert
     *            The certificate to check for revocation.
     * @return never returns normally.
     */
    public boolean isRevoked(Certificate cert) {
        // This type can't check whether a certificate is revoked, so the call always fails and
        // never returns false.
        throw new RuntimeException("Method not supported!");
    }

    /**
     * Return a String representation of this OtherRevocationInfo.
     * 
     * @return a String representation of this OtherRevocationInfo.
     */
    public String toString() {
        return content.toString();
    }
}
