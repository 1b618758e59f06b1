package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class &quot;holds&quot; an instance of the encapsulated content info used for most of the CMS
 * types.
 * 
 * <pre>
 *  EncapsulatedContent ::= OCTET STRING                          
 * </pre>
 * <p>
 * The content data is supplied as an input stream.
 */

public class EncapsulatedContentInfoStream {

    /** The object id of content carried by the ContentInfo. */
    protected ObjectID contentType_;

    /** The content data stream. */
    protected InputStream contentData_;

    /** block size to be used when encoding */
    protected int blockSize_ = 2048;

    /**
     * Default blockSize_ of 2048 means streamed encodings are chunked unless this is changed.
     */
    protected EncapsulatedContentInfoStream() {
    }

    /**
     * Creates an EncapsulatedContentInfo object with the given data and given type.
     * 
     * @param contentData The encapsulated content's input stream.
     * @param contentType The content type for the provided content data.
     */
    public EncapsulatedContentInfoStream(InputStream contentData, ObjectID contentType) {
        this();
        contentType_ = contentType;
        contentData_ = contentData;
    }

    /**
     * Creates an EncapsulatedContentInfo object with the given content type and no content data.
     * 
     * @param contentType The content type for this object.
     */
    public EncapsulatedContentInfoStream(ObjectID contentType) {
        this();
        contentType_ = contentType;
        contentData_ = null;
    }

    /**
     * Creates an EncapsulatedContentInfo object from an (ASN.1 encoded) input stream.
     * 
     * @param in The stream to decode.
     */
    public EncapsulatedContentInfoStream(InputStream in) throws IOException, CMSParsingException {
        this(in, false);
    }

    EncapsulatedContentInfoStream(InputStream in, boolean allowMagicContentType)
            throws IOException, CMSParsingException {
        this();

        // Reuses an existing DerInputStream so that its position stays shared with the caller.
        DerInputStream derIn = (in instanceof DerInputStream) ? ((DerInputStream) in)
                : new DerInputStream(in);
        decodeContentInfo(derIn, allowMagicContentType);
    }

    /**
     * Decodes an EncapsulatedContentInfo from the given ASN.1 input stream.
     * 
     * @param derIn The encoding ASN.1 input stream to be positioned at the content to be read in.
     * @throws IOException ...in case of i/o errors.
     * @throws CMSParsingException if a parsing error occurred.
     */
    protected void decode(DerInputStream derIn) throws IOException, CMSParsingException {
        decodeContentInfo(derIn, false);
    }

    private void decodeContentInfo(DerInputStream derIn, boolean allowMagicContentType)
            throws IOException, CMSParsingException {
        DerInputStream derInStream = derIn.readSequence();

        if (allowMagicContentType) {
            // keep the raw encoding of the content type object id
            RecordingInputStream recordIn = new RecordingInputStream(derInStream, 20);
            ObjectID contentType = (new DerInputStream(recordIn)).readObjectID();
            this.contentType_ = new CMSObjectID(contentType, recordIn.getData());

        } else {
            this.contentType_ = derInStream.readObjectID();
        }

        if (derInStream.nextTag() == -1) {
            // there is no more data
            contentData_ = null;
        } else {
            DerInputStream contentStream = derInStream.readContextSpecific();

            // 4: OCTET STRING tag
            if (contentStream.nextTag() == 4) {
                // The content is left unread here. Callers must read it all before reading any
                // field that follows in the outer structure.
                this.contentData_ = Utils.unwrapOctetStream(contentStream);
                // At the end of the content the rest of this element (the end-of-contents of
                // [0] and of the SEQUENCE) is read through the given stream too, which copies it
                // when it is a tee (SignedDataInOutStream).
                final DerInputStream rest = derInStream;
                NotifyEOFInputStream eofIn = new NotifyEOFInputStream(contentData_);
                eofIn.addEOFListener(() -> rest.skip(Long.MAX_VALUE));
                this.contentData_ = eofIn;
            } else {
                throw new CMSParsingException("Next tag no OCTET STRING!");
            }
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
        // A positive block size gives chunked, indefinite-length output, so content of unknown
        // length can be streamed; zero or less gives definite length.
        boolean writeLength = (blockSize_ > 0);

        SEQUENCE seq = new SEQUENCE(writeLength);
        seq.addComponent(contentType_);
        if (contentData_ != null) {
            OCTET_STRING octetString;
            if (blockSize_ > 0) {
                octetString = new OCTET_STRING(contentData_, blockSize_);
            } else {
                octetString = new OCTET_STRING(contentData_);
            }
            CON_SPEC contentObj = new CON_SPEC(0, octetString);
            contentObj.setIndefiniteLength(writeLength);
            seq.addComponent(contentObj);
        }
        return seq;
    }

    /**
     * Writes this object (DER encoded) to the given output stream.
     * 
     * @param out The stream to write to.
     */
    public void writeTo(OutputStream out) throws IOException, CMSException {
        DerCoder.encodeTo(this.toASN1Object(), out);
    }

    /**
     * Set the block size to be used, while encoding this encoding.
     * 
     * @param blockSize the block size to be used for partly processing the content of this encoding.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize_ = blockSize;
    }

    /**
     * Checks whether this data blob contains content.
     * 
     * @return True if this data blob contains content, false otherwise.
     */
    public boolean hasContent() {
        return (contentData_ != null);
    }

    /**
     * Returns the content data of this EncapsulatedContentInfo object.
     * 
     * @return the content data. If no data set, null is returned.
     */
    public InputStream getContentInputStream() {
        return contentData_;
    }

    /**
     * Returns the object id representing the content type of the data contained in this data blob.
     * 
     * @return the object id representing the content type.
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
     * @param shortFormat print short format.
     * @return a string representation of this object.
     */
    public String toString(boolean shortFormat) {
        StringBuffer res = new StringBuffer();
        res.append("ContentType: " + contentType_.getName() + " \n");
        if (contentData_ != null) {
            res.append("Content data supplied from input stream.");
        } else {
            res.append("no content!");
        }

        return res.toString();
    }

}
