package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Streaming CMS DigestedData. In IMPLICIT mode the content is read through a hash engine and the
 * digest is filled in while encoding; in EXPLICIT mode no content is written and the digest must
 * be supplied. When parsing, the digest that follows the content is read only after the content
 * stream hits EOF.
 */
public class DigestedDataStream implements EncodeListener, ContentStream, EOFListener {
    /**
     * The "&& false" keeps this flag false whatever DebugCMS reports.
     */
    private static boolean debugMode = DebugCMS.getDebugMode() && false;

    /** Parser mode constant for implicit tagging */
    public static final int IMPLICIT = 1;

    /** Parser mode constant for explicit tagging */
    public static final int EXPLICIT = 2;

    /** the version CMSVersion of the CMS object */
    protected int version_ = 0;

    /** encapsulated digest algorithm */
    protected AlgorithmID digestAlgorithm_;

    /**
     * Wraps inputStream_: every byte read through the replaced inputStream_ feeds this engine, so
     * the digest only covers what has actually been read.
     */
    private InputStreamHashEngine hashEngine;

    /** type of the digested content */
    protected ObjectID contentType_;

    /**
     * Set by decode so that notifyEOF can read the digest octet string that follows the
     * encapsulated content.
     */
    private DerInputStream derStream;

    /** block size to be used when encoding */
    protected int blockSize_ = 2048;

    /**
     * the encapsulated encapContentInfo
     */
    protected EncapsulatedContentInfoStream encapContentInfo_;

    /** the digest value */
    byte[] digestValue;

    /**
     * Cached by verify; a second call compares against it instead of asking the hash engine again.
     */
    byte[] computedDigest;

    /** true if digestValue was computed by the hash engine rather than supplied or parsed */
    private boolean digestComputed;

    /* data to be encapsulated */
    protected InputStream inputStream_;

    /** the mode used to compute or parse the content */
    protected int mode_ = IMPLICIT;

    /** the security provider to be used (maybe null !) */
    protected SecurityProvider securityProvider_;

    /**
     * Leaves every field at its default; each public constructor starts from here and fills in its
     * own fields.
     */
    protected DigestedDataStream() {
    }

    /**
     * Creates an DigestedDataStream object with content type id-data.
     * 
     * @param inputStream the content to be digested.
     * @param digestAlgorithm the digest algorithm to use
     * @param mode the mode used to digest the data. Either IMPLICIT (implicit mode: digest is
     *        computed that means all data are read from inputStream) or EXPLICIT (explicit mode:
     *        digest is already known, that means no digest is computed).
     */
    public DigestedDataStream(InputStream inputStream, AlgorithmID digestAlgorithm, int mode)
            throws CMSException {
        // Encapsulated content type defaults to id-data, which keeps the version at 0.
        this(ObjectID.cms_data, inputStream, digestAlgorithm, mode);
    }

    /**
     * Creates an DigestedDataStream object with possibly other than id-data type
     * 
     * @param contentType object id of encapsulated content type (e.g. id-data).
     * @param inputStream the content to be digested.
     * @param digestAlgorithm the digest algorithm to use
     * @param mode the mode used to digest the data. Either IMPLICIT (implicit mode: digest is
     *        computed that means all data are read from inputStream) or EXPLICIT (explicit mode:
     *        digest is already known, that means no digest is computed).
     */
    public DigestedDataStream(ObjectID contentType, InputStream inputStream,
            AlgorithmID digestAlgorithm, int mode) throws CMSException {
        // A null provider falls back to the default SecurityProvider in initHashEngine.
        this(contentType, inputStream, digestAlgorithm, mode, null);
    }

    /**
     * Creates an DigestedDataStream object with possibly other than id-data type
     * 
     * @param contentType object id of encapsulated content type (e.g. id-data).
     * @param inputStream the content to be digested.
     * @param digestAlgorithm the digest algorithm to use
     * @param mode the mode used to digest the data. Either IMPLICIT (implicit mode: digest is
     *        computed that means all data are read from inputStream) or EXPLICIT (explicit mode:
     *        digest is already known, that means no digest is computed).
     * @param securityProvider the security provider to be used
     */
    public DigestedDataStream(ObjectID contentType, InputStream inputStream,
            AlgorithmID digestAlgorithm, int mode, SecurityProvider securityProvider)
            throws CMSException {
        // The null checks come before any field is assigned, so a rejected call leaves no
        // half-built state behind.
        this();

        if (digestAlgorithm == null) {
            throw new NullPointerException("No digestAlgorithm specified!");
        }
        if (mode != DigestedDataStream.IMPLICIT && mode != DigestedDataStream.EXPLICIT) {
            throw new IllegalArgumentException("Illegal mode specification: " + mode
                    + "! Expected " + DigestedDataStream.IMPLICIT + " (implicit) or "
                    + DigestedDataStream.EXPLICIT + " (explicit)");
        }

        if (inputStream != null) {
            securityProvider_ = securityProvider;

            contentType_ = contentType;
            mode_ = mode;
            inputStream_ = inputStream;
            // Cloned so that later changes to the caller's AlgorithmID do not alter this object's
            // encoding.
            digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();

            // Any encapsulated type other than id-data raises the version to 2.
            if (!contentType_.equals(ObjectID.cms_data)) {
                version_ = 2;
            }
            try {
                // After this call inputStream_ is the hashing wrapper, not the stream the caller
                // passed in.
                initHashEngine(digestAlgorithm_);
            } catch (NoSuchAlgorithmException ex) {
                throw new CMSException(ex.getMessage());
            }

        } else {
            throw new NullPointerException("No data input stream specified!");
        }
    }

    /**
     * Creates an DigestedDataStream object with possibly other than id-data type and a digest value
     * calculated somewhere else.
     * 
     * @param contentType object id of encapsulated content type (e.g. id-data).
     * @param digestAlgorithm the digest algorithm to use
     * @param digest the digest value as octet string.
     */
    public DigestedDataStream(ObjectID contentType, AlgorithmID digestAlgorithm, byte[] digest) {
        // EXPLICIT mode with a precomputed digest: no input stream or hash engine is created, so
        // verify() throws unless a digest was computed some other way.
        this();
        if (digestAlgorithm == null) {
            throw new NullPointerException("No digestAlgorithm specified!");
        }
        mode_ = EXPLICIT;
        contentType_ = contentType;
        encapContentInfo_ = new EncapsulatedContentInfoStream(contentType);
        // Stored without cloning, unlike the streaming constructor.
        digestAlgorithm_ = digestAlgorithm;
        digestValue = digest;
        if (!contentType_.equals(ObjectID.cms_data)) {
            version_ = 2;
        }
    }

    /**
     * Create a DigestedDataStream object from ASN.1 encoded data.
     * 
     * @param inputStream an ASN.1 encoded DigestedDataStream object.
     */
    public DigestedDataStream(InputStream inputStream) throws IOException, CMSParsingException {
        // Parses at once; the content is not consumed here.
        this(inputStream, (SecurityProvider) null);
    }

    /**
     * Create a DigestedDataStream object from ASN.1 encoded data.
     * 
     * @param inputStream an ASN.1 encoded DigestedDataStream object.
     */
    public DigestedDataStream(InputStream inputStream, SecurityProvider securityProvider)
            throws IOException, CMSParsingException {
        this();
        securityProvider_ = securityProvider;
        decode(inputStream);
    }

    /**
     * Create a DigestedDataStream object in explicit mode for the given input stream.
     * 
     * @param inputStream an input stream from which the data to be digested can be read.
     * @param digestAlgorithm the digestAlgorithm to use for the digest computation.
     */
    public DigestedDataStream(InputStream inputStream, AlgorithmID digestAlgorithm)
            throws IOException {
        this(inputStream, digestAlgorithm, null);
    }

    /**
     * Create a DigestedDataStream object in explicit mode for the given input stream, using the
     * given security provider for creating the hash engine.
     * 
     * @param inputStream an input stream from which the data to be digested can be read.
     * @param digestAlgorithm the digestAlgorithm to use for the digest computation.
     * @param securityProvider the security provider to be used for creating the message digest.
     */
    public DigestedDataStream(InputStream inputStream, AlgorithmID digestAlgorithm,
            SecurityProvider securityProvider) throws IOException {
        // Unlike the other creating constructors, this one leaves contentType_ and
        // encapContentInfo_ unset and reports bad arguments as IOException.
        this();
        securityProvider_ = securityProvider;
        if (digestAlgorithm == null) {
            throw new IOException("No digestAlgorithm specified!");
        }
        if (inputStream == null) {
            throw new IOException("No input stream supplied!");
        }
        inputStream_ = inputStream;
        // EXPLICIT mode means toASN1Object writes no content. The hash engine is still set up, so
        // reading from getInputStream() produces the digest that encodeCalled uses.
        mode_ = EXPLICIT;
        digestAlgorithm_ = digestAlgorithm;
        try {
            // Re-points inputStream_ at the hashing wrapper.
            initHashEngine(digestAlgorithm_);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Set a security provider, which may be used for content processing this data as well as for
     * later decoding message parts.
     * 
     * @param securityProvider the security provider to be used.
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
        securityProvider_ = securityProvider;
    }

    /**
     * Get the security provider set while parsing or creating this encoding.
     * 
     * @return the security provider set while parsing or creating this encoding.
     */
    public SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }

    /**
     * Initializes the internal hash engine.
     * 
     * @param digestAlgorithm the identifier of the hash algorithm to use.
     * @throws NoSuchAlgorithmException if there is no implementation of the requested hash
     *         algorithm registered with this application.
     */
    void initHashEngine(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        // A provider set on this instance wins; otherwise the default provider is used.
        SecurityProvider provider = securityProvider_;
        if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
        }
        this.hashEngine = provider.getInputStreamHashEngine(digestAlgorithm, inputStream_);
        // Must come after the engine is created. Readers have to use this wrapper, not the
        // original stream, or nothing gets hashed.
        inputStream_ = hashEngine.getInputStream();
    }

    /**
     * Accepts either a bare DigestedData SEQUENCE or one wrapped in a ContentInfo with the
     * digestedData OID and a [0] tag. Afterwards derStream is positioned just past the
     * encapsulated content.
     */
    public void decode(InputStream in) throws IOException, CMSParsingException {
        DerInputStream derIn;
        if (in instanceof DerInputStream) {
            derIn = (DerInputStream) in;
        } else {
            derIn = new DerInputStream(in);
        }
        derIn = derIn.readSequence();

        int tag = derIn.nextTag();
        // Tag 6 is the universal OBJECT IDENTIFIER tag, so the outer ContentInfo wrapper is
        // present.
        if (tag == 6) {
            // an object identifier tag: we have a complete DigestedData
            ObjectID id = derIn.readObjectID();
            if (!id.equals(ObjectID.cms_digestedData)) {
                throw new CMSParsingException("Content type not DigestedData!");
            }
            derIn = derIn.readContextSpecific().readSequence();
        }
        // Saved before the fields are read so notifyEOF can read the trailing digest from the same
        // stream.
        derStream = derIn;

        version_ = derIn.readInteger().intValue();

        digestAlgorithm_ = new AlgorithmID(derIn);

        encapContentInfo_ = new EncapsulatedContentInfoStream(derIn);

        contentType_ = encapContentInfo_.getContentType();
        // With no content, the digest comes right after the encapContentInfo and can be read at
        // once.
        if (!encapContentInfo_.hasContent()) {
            mode_ = EXPLICIT;
            notifyEOF();
            return;
        }
        // The content has to be read to EOF before the digest field in the outer sequence is
        // reachable; the NotifyEOF wrapper triggers notifyEOF at that point.
        inputStream_ = encapContentInfo_.getContentInputStream();
        try {
            initHashEngine(digestAlgorithm_);
            // we read digest when the EOF of the stream is reached.
            inputStream_ = new NotifyEOFInputStream(inputStream_);
            ((NotifyEOFInputStream) inputStream_).addEOFListener(this);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
        }
    }

    /**
     * @return the content type. Returns ObjectID.cms_digestedData
     */
    public ObjectID getContentType() {
        // This is always the outer type; the inner type comes from getEncapsulatedContentType.
        return ObjectID.cms_digestedData;
    }

    /**
     * Returns the encapsulated content type of the content.
     * 
     * @return the encapsulated content type of the content.
     */
    public ObjectID getEncapsulatedContentType() {
        return contentType_;
    }

    /**
     * @return the version of the DigestedDataStream CMSObject.
     */
    public int getVersion() {
        return version_;
    }

    /**
     * Returns the digest algorithm used for the message digest.
     * 
     * @return the digest algorithm.
     */
    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm_;
    }

    /**
     * Returns the message digest.
     * 
     * @return the message digest, if set. null otherwise.
     */
    public byte[] getDigest() {
        return digestValue;
    }

    /**
     * Sets the message digest.
     * 
     * @param digestValue the digest as octet string.
     */
    public void setDigest(byte[] digestValue) {
        this.digestValue = digestValue;
        digestComputed = false;
    }

    /**
     * Set the block size to be used, while encoding this encoding.
     * 
     * @param blockSize the block size to be used for partly processing the content of this
     *        encoding.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize_ = blockSize;
    }

    /**
     * @return the block size used, while encoding this encoding.
     */
    public int getBlockSize() {
        return blockSize_;
    }

    /**
     * Indicates whether this DigestedDataStream implementation works in implicit or explicit mode.
     * 
     * @return IMPLICIT if this parser works in implicit mode, EXPLICIT if it works in explicit
     *         mode.
     */
    public int getMode() {
        return mode_;
    }

    /**
     * Returns the input stream to be digested.
     * 
     * @return the input stream for that the digest is to be computed or which carries the parsed
     *         content, null if no <CODE>InputStream</CODE> is set.
     */
    public InputStream getInputStream() {
        return inputStream_;
    }

    /**
     * Set a new data input stream for computing the digested data. The content will be digested
     * according to the settings made.
     * 
     * @param inputStream the input stream for that the digest is to be computed.
     * @throws CMSException if there is a problem with the newly assigned <CODE>InputStream</CODE>.
     */
    public void setInputStream(InputStream inputStream) throws CMSException {
        // A null argument is ignored and leaves the previous stream and engine in place.
        if (inputStream != null) {
            inputStream_ = inputStream;
            computedDigest = null;
            if (digestComputed) {
                digestValue = null;
                digestComputed = false;
            }
            try {
                // Builds a new engine, so any hash state from the earlier stream is dropped.
                initHashEngine(digestAlgorithm_);
            } catch (NoSuchAlgorithmException ex) {
                throw new CMSException(ex.toString());
            }
        }
    }

    /**
     * Get the content as ASN.1 object, i.e. a type independent representation. The object will
     * have the SEQUENCE type.
     * 
     * @return the content as ASN.1 object.
     * @exception CMSException the ASN.1 representing ASN.1 object cannot be generated.
     * @see iaik.asn1.ASN1Object
     * @see iaik.asn1.SEQUENCE
     */
    public ASN1Object toASN1Object() throws CMSException {
        return toASN1Object(-1);
    }

    /**
     * Get the content as ASN.1 object, i.e. a type independent representation. The object will
     * have the SEQUENCE type.
     * 
     * @param blockSize the block size to be used for encoding this object. Any value less or equal
     *        than 0 means the block size set for this object is used. Ignored if explicit mode is
     *        set!
     * @return the content as ASN.1 object.
     * @exception CMSException the ASN.1 representing ASN.1 object cannot be generated.
     * 
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        // For example, -1 from toASN1Object() picks blockSize_, which defaults to 2048.
        if (blockSize <= 0) {
            blockSize = blockSize_;
        }
        if (digestAlgorithm_ == null) {
            throw new CMSException("digestAlgorithm not set!");
        }
        if (mode_ == IMPLICIT) {
            if (hashEngine == null) {
                throw new CMSException(
                        "Message Digest not initialized for digest computation!");
            }
            if (inputStream_ == null) {
                throw new CMSException("InputStream not set!");
            }
            // Rebuilt on every call from the current hashing stream. Encoding consumes that
            // stream, so a second encoding in IMPLICIT mode finds it already read.
            encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
            encapContentInfo_.setBlockSize(blockSize);
        } else {
            if (encapContentInfo_ == null) {
                encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
            }
        }
        // SEQUENCE(true) is passed the same flag that EncapsulatedContentInfoStream derives from a
        // positive block size, asking for indefinite-length form.
        SEQUENCE seq = new SEQUENCE(true);
        seq.addComponent(new INTEGER(version_));
        seq.addComponent(digestAlgorithm_.toASN1Object());
        seq.addComponent(encapContentInfo_.toASN1Object());
        if (digestValue != null) {
            seq.addComponent(new OCTET_STRING(digestValue));
        } else {
            // The digest is only known once the content has been streamed out, so an empty OCTET
            // STRING is added and filled in by encodeCalled during encoding.
            OCTET_STRING digest = new OCTET_STRING();
            digest.addEncodeListener(this, 1);
            seq.addComponent(digest);
        }
        return seq;
    }

    /**
     * Called by the encoder for the placeholder digest. Content comes before it in the sequence,
     * so by now the hash engine has seen all of it.
     */
    public void encodeCalled(ASN1Object component, int encodingPhase) throws CodingException {
        try {
            if (digestValue != null) {
                // digest is already known
                component.setValue(digestValue);
            } else {
                if (hashEngine == null) {
                    throw new CodingException("Message Digest not initialized!");
                }
                // Cached so that later getDigest calls and encodings reuse this value.
                digestValue = hashEngine.getHash();
                digestComputed = true;
                component.setValue(digestValue);
            }
        } catch (Exception ex) {
            throw new CodingException("Unable to calculate digest: " + ex.getMessage());
        }
    }

    /**
     * Called when the content stream hits EOF, or straight from decode when there is no content.
     * Reads the digest that follows the encapsulated content.
     */
    public void notifyEOF() throws IOException {
        digestValue = derStream.readOctetStringByteArray();
        // The end-of-contents read only happens when the provider version is at least 3.16.
        if (Utils.getIaikProviderVersion() >= 3.16) {
            // read the end-of-contents marker following the digest
            derStream.readEOC();
        }
    }

    /**
     * Verifies the digest contained in this instance.
     * 
     * @return true if the supplied digest value matches the encapsulated content, false otherwise.
     * @exception CMSException if no digest content was parsed or the
     *            <CODE>MessageDigest<CODE> object has not been initially set to compute the digest. 
     */
    public boolean verify() throws CMSException {
        // Only a parsed or set digest can be verified; a freshly created IMPLICIT instance has
        // none until it is encoded.
        if (digestValue == null) {
            throw new CMSException("digest value not parsed from encoding!");
        }

        if (computedDigest != null) {
            return CryptoUtils.equalsBlock(computedDigest, digestValue);
        }

        if (hashEngine == null) {
            throw new CMSException("MessageDigest not initialized for digest computation!");
        }

        // Correct only if the content stream was read completely beforehand, because the engine
        // hashes just what has passed through it.
        computedDigest = hashEngine.getHash();
        return CryptoUtils.equalsBlock(computedDigest, digestValue);
    }

    /**
     * Writes the BER encoded representation of this object to the supplied stream. This is a
     * time-consuming operation because even implicit-mode digests have to be computed!
     * 
     * @param out the <CODE>OutputStream<CODE> to write the data to.
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            // No block size is passed, so blockSize_ is used.
            DerCoder.encodeTo(toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Writes the BER encoded representation of this object to the supplied stream. This is a
     * time-consuming operation because even implicit-mode digests have to be computed!
     * 
     * @param out the <CODE>OutputStream<CODE> to write the data to.
     * @param blockSize the block size to use when the implicitly specified content is written
     *        itself to the output stream. Any value less or equal than 0 means the block size set
     *        for this object is used. Ignored if explicit mode is set!
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Get a string representation of this object.
     * 
     * @return a string representation of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Get a string representation of this object.
     * 
     * @param verbose whether to print detailed information about the encapsulated content.
     * @return a string representation of this object.
     * @see java.lang.Object#toString()
     */
    public String toString(boolean verbose) {
        StringBuffer res = new StringBuffer();
        res.append("Version: " + version_ + "\n");
        res.append("DigestAlgorithm: ");
        if (digestAlgorithm_ != null) {
            res.append(digestAlgorithm_.getName());
        }
        res.append("\n");
        res.append("EncapsulatedContentInfo: {\n");
        if (encapContentInfo_ != null) {
            Utils.printIndented(encapContentInfo_.toString(verbose), true, res);
        }
        res.append("\n}\n");

        res.append("Digest: ");
        if (digestValue != null) {
            res.append(Util.toString(digestValue));
        }
        return res.toString();
    }
}
