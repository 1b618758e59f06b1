package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a CompressedData object to be processed by the MIME data content handler.
 * 
 */
class CompressedContentStream extends CompressedDataStream {

     /**
     * Default constructor; sets the encapsulated content type to data.
     */
    CompressedContentStream () {
        // Content created this way encapsulates plain data.
        encapContentType_ = ObjectID.cms_data;
    }

    /**
     * Constructs a CompressedDataStream from supplied input stream.
     * 
     * @param in
     *            the CompressedData input stream.
     * @exception IOException
     *                on input/output errors.
     * @exception CMSParsingException
     *                if the compressed data cannot be parsed.
     */
    CompressedContentStream (InputStream in) throws IOException,
            CMSParsingException
    {
        super(in);
    }

    /**
     * Set the compression algorithm to be used.
     * 
     * @param compressionAlgorithmId
     *            the compressionAlgorithmId.
     */
    void setCompressionAlgorithm (final AlgorithmID compressionAlgorithmId) {
        this.compressionAlgorithm_ = (AlgorithmID) compressionAlgorithmId.clone();
    }

    /** {@inheritDoc} */
    public ASN1Object toASN1Object (final int blockSize) throws CMSException {
        this.blockSize_ = blockSize;

        // A positive block size selects indefinite-length BER for the outer SEQUENCE and its [0]
        // wrapper. A block size of 0 gives definite-length DER.
        final boolean indefinite = blockSize > 0;

        final SEQUENCE seq = new SEQUENCE (indefinite);
        seq.addComponent (this.getContentType ());
        // The outer structure is the content type OID followed by the compressed data inside
        // explicit tag [0].
        final CON_SPEC conSpec = new CON_SPEC (0, super
            .toASN1Object (this.blockSize_));
        conSpec.setIndefiniteLength (indefinite);
        seq.addComponent (conSpec);

        return seq;
    }

    /**
     * Write out this object using a block size of 2048.
     * 
     * @param out
     *            the output stream to write the contents to.
     * @exception IOException
     *                on input/output errors.
     */
    public void writeTo (final OutputStream out) throws IOException {
        // 0x800 is 2048, so the default write uses indefinite-length encoding.
        this.writeTo (out, 0x800);
    }

    /**
     * Write out this object using the specified block size.
     * 
     * @param out
     *            the output stream to write the contents to.
     * @param blockSize
     *            the size used for BER encoding the compressed data in the outer
     *            structure. If 0 then no BER encoding is used but DER.
     * @exception IOException
     *                on input/output errors.
     */
    public void writeTo (final OutputStream out, final int blockSize) throws IOException {
        // The block size is stored before encoding, so the no-argument toASN1Object below encodes
        // with it.
        this.blockSize_ = blockSize;

        try {
            DerCoder.encodeTo (this.toASN1Object (), out);
        } catch (final CMSException e) {
            // The CMSException is rethrown as an IOException carrying only its text.
            throw new IOException (e.toString ());
        }
    }

}
