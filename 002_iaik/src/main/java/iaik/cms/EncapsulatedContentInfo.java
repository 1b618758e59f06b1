package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class &quot;holds&quot; an instance of the encapsulated content info used for most of the CMS
 * types.
 * 
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *   eContentType ContentType,
 *   eContent
 *   [0] EXPLICIT OCTET STRING OPTIONAL
 * }
 * ContentType ::= OBJECT IDENTIFIER
 * </pre>
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

    /**
     * Holds all content in memory, unlike the stream-based parent class.
     */
    private byte[] content;

    protected EncapsulatedContentInfo() {
        // A non-positive block size makes toASN1Object write definite-length encodings with no
        // chunking.
        blockSize_ = -1;
    }

    /**
     * Creates an EncapsulatedContentInfo object with the given data and given type.
     * 
     * @param content The encapsulated content data (e.g. plaintext data or an encrypted value).
     * @param contentType The content type for the provided content data.
     */
    public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
        this();
        this.content = content;
        contentType_ = contentType;
    }

    /**
     * Creates an EncapsulatedContentInfo object with the given content type and no content data.
     * 
     * @param contentType The content type for this object.
     */
    public EncapsulatedContentInfo(ObjectID contentType) {
        this();
        contentType_ = contentType;
        content = null;
    }

    /**
     * Creates an EncapsulatedContentInfo from the given ASN.1 tree.
     * 
     * @param asn The value part of the encapsulated content info sequence.
     */
    public EncapsulatedContentInfo(ASN1Object asn) throws CMSParsingException {
        this();
        if (asn == null) {
            throw new CMSParsingException("Cannot parse a null object!");
        }
        // Expects one or two components: the content type OID, then an optional [0] wrapping an
        // OCTET STRING.
        if (asn.isA(ASN.SEQUENCE)) {
            try {
                int componentCount = asn.countComponents();
                if (componentCount == 0) {
                    // at least the content type must be set
                    throw new CMSParsingException(
                            "Missing content type in EncapsulatedContentInfo!");
                } else if (componentCount > 2) {
                    throw new CMSParsingException(
                            "EncapsulatedContentInfo must not contain "
                                    + "more than two components!");
                }

                ASN1Object type = asn.getComponentAt(0);
                if (type.isA(ASN.ObjectID)) {
                    this.contentType_ = (ObjectID) type;
                } else {
                    throw new CMSParsingException(
                            "First component of EncapsulatedContentInfo must be content type!");
                }

                if (componentCount == 2) {
                    // there should be a value

                    ASN1Object content = asn.getComponentAt(1);

                    if (content.isA(ASN.CON_SPEC)) {
                        // The CON_SPEC value is the OCTET STRING itself, which decodeContent
                        // checks.
                        this.decodeContent((ASN1Object) content.getValue());
                    } else {
                        throw new CMSParsingException(
                                "Second EncapsulatedContentInfo component must be context specfic");
                    }
                }

            } catch (CodingException ex) {
                throw new CMSParsingException("Error parsing EncapsulatedContentInfo: "
                        + ex.toString());
            }
        } else {
            throw new CMSParsingException("EncapsulatedContentInfo must be a SEQUENCE!");
        }
    }

    /**
     * Creates an EncapsulatedContentInfo object from an (ASN.1 encoded) input stream.
     * 
     * @param in The stream to decode.
     */
    public EncapsulatedContentInfo(InputStream in) throws IOException, CMSParsingException {
        this();
        if (in instanceof DerInputStream) {
            decode((DerInputStream) in);
        } else {
            decode(new DerInputStream(in));
        }
    }

    /**
     * Overrides the parent's stream-based decode: the whole content is read into memory here, and
     * contentData_ stays unset.
     */
    protected void decode(DerInputStream derIn) throws IOException, CMSParsingException {

        DerInputStream derInStream = derIn.readSequence();
        contentType_ = derInStream.readObjectID();

        // A value of -1 means the sequence has ended, so there is no eContent.
        if (derInStream.nextTag() == -1) {
            // there is no more data
            contentData_ = null;
        } else {

            DerInputStream contentStream = derInStream.readContextSpecific();

            // 4: OCTET STRING tag
            if (contentStream.nextTag() == 4) {
                try {
                    decodeContent(DerCoder.decode(contentStream));
                    // Reads the end-of-contents marker of the [0] wrapper after the OCTET STRING.
                    contentStream.readEOC(); // EOC of [0] mark
                } catch (CodingException ex) {
                    throw new CMSParsingException("Content parsing error: " + ex.toString());
                }
            } else {
                throw new CMSParsingException("Next tag no OCTET STRING!");
            }
        }
    }

    private void decodeContent(ASN1Object asn) throws CMSParsingException {
        if (asn == null) {
            throw new CMSParsingException("Cannot decode a null object!");
        }
        if (asn.isA(ASN.OCTET_STRING)) {
            try {
                // getWholeValue joins a constructed, chunked OCTET STRING into one array.
                content = ((OCTET_STRING) asn).getWholeValue();
            } catch (Exception ex) {
                throw new CMSParsingException("Error decoding octet string: " + ex.toString());
            }
        } else {
            throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
        }
    }

    /**
     * Returns the content as ASN.1 object.
     * 
     * @return The ASN.1 object representing this content info.
     */
    public ASN1Object toASN1Object() throws CMSException {
        if (contentType_ == null) {
            throw new CMSException("Cannot create ASN.1 object of CMS "
                    + "EncapsulatedContentInfo. At least the content type must "
                    + "be set!");
        }
        // Indefinite length, with chunks of blockSize_ bytes, is used only when a positive block
        // size was set.
        SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
        seq.addComponent(contentType_);
        if (content != null) {
            OCTET_STRING octetString;
            if (blockSize_ > 0) {
                octetString = new OCTET_STRING(content, blockSize_);
            } else {
                octetString = new OCTET_STRING(content);
            }
            CON_SPEC contentObj = new CON_SPEC(0, octetString);
            contentObj.setIndefiniteLength(blockSize_ > 0);
            seq.addComponent(contentObj);
        }
        return seq;
    }

    /**
     * Returns this object as a byte array (ASN.1 encoding).
     * 
     * @return This object as a byte array.
     */
    public byte[] toByteArray() throws CMSException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), bout);
            return bout.toByteArray();
        } catch (IOException ex) {
            throw new CMSException(ex.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.cms.EncapsulatedContentInfoStream#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream out) throws IOException, CMSException {
        DerCoder.encodeTo(toASN1Object(), out);
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.cms.EncapsulatedContentInfoStream#hasContent()
     */
    public boolean hasContent() {
        return (content != null);
    }

    /**
     * Returns the content data of this EncapsulatedContentInfo object.
     * 
     * @return the content data. If no data set, null is returned.
     */
    public byte[] getContent() {
        return content;
    }

    void setContent(byte[] content) {
        this.content = content;
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.cms.EncapsulatedContentInfoStream#getContentInputStream()
     */
    public InputStream getContentInputStream() {
        // Returns a new stream on each call, so the content can be read more than once.
        return (content == null) ? null : new ByteArrayInputStream(content);
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.cms.EncapsulatedContentInfoStream#getContentType()
     */
    public ObjectID getContentType() {
        return contentType_;
    }

    /**
     * Creates a string representation of this object.
     * 
     * @return String representation for this object.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Get a string representation of this object.
     * 
     * @param shortFormat whether to append the first content bytes.
     * @return a string representation of this object.
     */
    public String toString(boolean shortFormat) {
        StringBuffer res = new StringBuffer();
        res.append("ContentType: " + contentType_.getName() + " \n");
        if (content != null) {
            res.append(content.length + " bytes");
            if (shortFormat) {
                // Shows at most the first 15 bytes; "..." marks that there are more.
                res.append(": " + Util.toString(content, 0, 15));
                if (content.length > 15) {
                    res.append("...");
                }
            }
        } else {
            res.append("No content!");
        }

        return res.toString();
    }
}
