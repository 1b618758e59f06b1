package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Arrays;

/**
 * X9.63 compliant parameter specification as {@link KDFParameterSpec}.
 */
public final class X963KDFParameterSpec implements KDFParameterSpec {

    /**
     * Identifier of the hash; equals and hashCode compare this rather than the digest instance,
     * and toASN1Object encodes only this.
     */
    private final AlgorithmID digestId;

    /**
     * Single digest instance shared by every user of this spec; the key derivation resets it
     * before each derivation, so concurrent derivations over one spec would interfere.
     */
    private final MessageDigest messageDigest;

    /**
     * Requested key length in bits; zero is allowed here, and the key derivation rejects it only
     * when a key is generated.
     */
    private final int keyLength;

    /**
     * Exponent of the hash input limit: 61 for the 64-bit-length hashes (2^64 bits is 2^61 bytes)
     * and 125 for the 128-bit-length ones.
     */
    private final int maxHashBitLength;

    /**
     * Private copy of the caller's bytes; null means no shared information is hashed.
     */
    private final byte[] sharedInformation;

    /**
     * Object identifier written as the outer algorithm in toASN1Object and required as the first
     * component by decode.
     */
    public static final ObjectID OID = new ObjectID("1.3.132.1.17.0");

    /**
     * Creates a new instance for the given message digest.
     *
     * @param md
     *            the message digest identifier of the message digest to use,
     *            must be one of:
     *            <ul>
     *            <li>{@code AlgorithmID.sha} (SHA-1)
     *            <li>{@code AlgorithmID.sha1} (SHA-1)
     *            <li>{@code AlgorithmID.sha224} (SHA-224)
     *            <li>{@code AlgorithmID.sha256} (SHA-256)
     *            <li>{@code AlgorithmID.sha384} (SHA-384)
     *            <li>{@code AlgorithmID.sha512} (SHA-512)
     *            </ul>
     * @throws NullPointerException
     *             if {@code md} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code md} does not match one of the types given above
     * @throws ProviderException
     *             if the given {@code md} could not be recognized or the
     *             IAIK-JCE provider itself is unavailable
     */
    public X963KDFParameterSpec(AlgorithmID md) {
        // Key length 0 means the length must be supplied later when the key is generated.
        this(md, 0, (byte[])null);
    }

    /**
     * Creates a new instance for the given message digest with shared
     * information.
     *
     * @param md
     *            the message digest identifier of the message digest to use,
     *            see {@link #X963KDFParameterSpec(AlgorithmID)} for a list of
     *            possible values
     * @param sharedInformation
     *            the shared information that will be used with every hash
     *            calculation of the key derivation function
     * @throws NullPointerException
     *             if {@code md} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code md} does not match one of the types given above
     * @throws ProviderException
     *             if the given {@code md} could not be recognized or the
     *             IAIK-JCE provider itself is unavailable
     * @see #X963KDFParameterSpec(AlgorithmID)
     */
    public X963KDFParameterSpec(AlgorithmID md, byte[] sharedInformation) {
        this(md, 0, sharedInformation);
    }

    /**
     * Creates a new instance for the given message digest and key length.
     *
     * @param md
     *            the message digest identifier of the message digest to use,
     *            see {@link #X963KDFParameterSpec(AlgorithmID)} for a list of
     *            possible values
     * @param keyLength
     *            the length of the key that should be derived, in bits
     * @throws NullPointerException
     *             if {@code md} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code md} does not match one of the types given above or
     *             {@code keyLength} is negative
     * @throws ProviderException
     *             if the given {@code md} could not be recognized or the
     *             IAIK-JCE provider itself is unavailable
     * @see #X963KDFParameterSpec(AlgorithmID)
     */
    public X963KDFParameterSpec(AlgorithmID md, int keyLength) {
        this(md, keyLength, (byte[])null);
    }

    /**
     * Creates a new instance for the given message digest and key length and
     * with shared information.
     *
     * @param md
     *            the message digest identifier of the message digest to use,
     *            see {@link #X963KDFParameterSpec(AlgorithmID)} for a list of
     *            possible values
     * @param keyLength
     *            the length of the key that should be derived, in bits
     * @param sharedInformation
     *            the shared information that will be used with every hash
     *            calculation of the key derivation function
     * @throws NullPointerException
     *             if {@code md} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code md} does not match one of the types given above or
     *             {@code keyLength} is negative
     * @throws ProviderException
     *             if the given {@code md} could not be recognized or the
     *             IAIK-JCE provider itself is unavailable
     * @see #X963KDFParameterSpec(AlgorithmID, int)
     * @see #X963KDFParameterSpec(AlgorithmID, byte[])
     */
    public X963KDFParameterSpec(AlgorithmID md, int keyLength, byte[] sharedInformation) {
        // Checked explicitly so a null digest fails before any parameter validation.
        if (md == null) {
            throw new NullPointerException();
        }
        // check whether the key length is valid
        if (keyLength < 0) {
            throw new IllegalArgumentException("keyLength must not be negative!");
        }
        // check for correct digest id, set max hash length
        if (md.equals(AlgorithmID.sha) || md.equals(AlgorithmID.sha1)
                || md.equals(AlgorithmID.sha224)
                || md.equals(AlgorithmID.sha256)) {
            // SHA-1, SHA-224 and SHA-256 share the same input limit.
            this.maxHashBitLength = 61;
        } else if (md.equals(AlgorithmID.sha384) || md.equals(AlgorithmID.sha512)) {
            this.maxHashBitLength = 125;
        } else {
            throw new IllegalArgumentException("md must be "
                    + "one of SHA-1/SHA-224/SHA-256/SHA-384/SHA-512!");
        }
        // create the message digest
        try {
            // A fresh digest is requested per spec, so specs never share digest state with each
            // other.
            this.messageDigest = md.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e) {
            // The cause is dropped; only the message tells which failure occurred.
            throw new ProviderException("Either md is not a message digest id "
                    + "or the IAIK-JCE provider is unavailable!");
        }
        this.digestId = md;
        this.keyLength = keyLength;
        // Cloned so later changes to the caller's array cannot alter the derived keys.
        this.sharedInformation = sharedInformation != null ? sharedInformation.clone()
                : null;
    }

    /**
     * Creates a new instance for the given message digest and key length and
     * with shared information given as ASN.1 object.
     *
     * @param md
     *            the message digest identifier of the message digest to use,
     *            see {@link #X963KDFParameterSpec(AlgorithmID)} for a list of
     *            possible values
     * @param keyLength
     *            the length of the key that should be derived, in bits
     * @param sharedInformation
     *            the shared information that will be used with every hash
     *            calculation of the key derivation function
     * @throws NullPointerException
     *             if {@code md} or {@code sharedInformation} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code md} does not match one of the types given above or
     *             {@code keyLength} is negative
     * @throws ProviderException
     *             if the given {@code md} could not be recognized or the
     *             IAIK-JCE provider itself is unavailable
     * @see #X963KDFParameterSpec(AlgorithmID, int, byte[])
     */
    public X963KDFParameterSpec(AlgorithmID md, int keyLength, X963ASN1SharedInfo sharedInformation) {
        // The shared info is DER encoded once here; a null argument throws NullPointerException at
        // this call.
        this(md, keyLength, DerCoder.encode(sharedInformation.toASN1Object()));
    }

    /**
     * Gets the message digest used in the underlying key derivation function.
     *
     * @return the message digest used.
     */
    public final MessageDigest getMessageDigest() {
        // The live instance is returned, not a copy, so callers that update it change the state
        // seen by the key derivation.
        return this.messageDigest;
    }

    /**
     * Gets the key length of the key that should be derived in bits.
     *
     * @return the key length of the key that should be derived in bits.
     */
    public final int getKeyLength() {
        return this.keyLength;
    }

    /**
     * Gets the shared information that will be used with every hash calculation
     * of the key derivation function. Can be {@code null}.
     *
     * @return the shared information that will be used with every hash
     *         calculation.
     */
    public final byte[] getSharedInformation() {
        if (this.sharedInformation != null) {
            // A copy is returned so callers cannot change the stored shared information.
            return this.sharedInformation.clone();
        }
        return null;
    }

    /**
     * Gets the maximum bit length of the used message digest. This is used, to
     * ensure, that the maximum input length of the message digest is not
     * exceeded.
     *
     * @return the maximum bit length of the input message that can be processed
     *         by the used message digest.
     */
    public final int getMaxHashBitLength() {
        return this.maxHashBitLength;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj) {
        // compare to this instance
        if (obj == this) {
            return true;
        }

        // normal checks to see if we can be equal
        if (obj == null || (obj instanceof X963KDFParameterSpec) == false) {
            return false;
        }

        // compare relevant fields
        boolean result;
        X963KDFParameterSpec cmp = (X963KDFParameterSpec) obj;

        // compare key length
        result = this.keyLength == cmp.keyLength;
        // compare digest id
        if (result) {
            // The null branch is kept even though the constructor never leaves the digest id null.
            result = (this.digestId != null)
                    ? (this.digestId.equals(cmp.digestId)) : (cmp.digestId == null);
        }
        // compare shared information
        if (result) {
            // Arrays.equals treats two null arrays as equal, so specs without shared information
            // match each other.
            result = Arrays.equals(this.sharedInformation,
                    cmp.sharedInformation);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // Uses the same three fields as equals, so equal specs give the same hash; the key length
        // is boxed into the array.
        return Arrays.deepHashCode(new Object[] {this.sharedInformation,
                this.digestId, this.keyLength});
    }

    /*
     * (non-Javadoc)
     * @see iaik.security.ec.common.KDFParameterSpec#toASN1Object()
     */
    @Override
    public final ASN1Object toASN1Object() {
        // Only the OID and the digest are encoded; the key length and shared information are not,
        // so decode cannot restore them.
        return new AlgorithmID(OID, this.digestId.toASN1Object()).toASN1Object();
    }

    /**
     * Decodes the given {@code ASN.1} Object into a {@code X963KDFParameterSpec}.
     *
     * @param parameters
     *            the ASN.1 Object containing the parameters
     * @return a new instance of {@code X963KDFParameterSpec} containing the
     *         read parameters, without shared information
     * @throws NullPointerException
     *             if {@code parameters} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code parameters} does not contain a valid X9.63
     *             parameter structure
     */
    public static X963KDFParameterSpec decode(ASN1Object parameters) {
        // check null
        if (parameters == null) {
            throw new NullPointerException("parameters is null!");
        }
        try {
            // The count is only checked to be positive; a single-component object fails later on
            // the second component.
            int count;
            // check number of components
            if ((count = parameters.countComponents()) <= 0) {
                throw new IllegalArgumentException(
                        "Invalid X963KDF Parameters!");
            }
            // get encapsulating OID
            ObjectID oid;
            // A first component that is not an ObjectID throws ClassCastException, which is not
            // turned into IllegalArgumentException.
            if ((oid = (ObjectID) parameters.getComponentAt(0))
                    .equals(X963KDFParameterSpec.OID) == false) {
                throw new IllegalArgumentException("No X963KDF Parameters: "
                        + "wrong OID!");
            }
            // extract digest id
            SEQUENCE sequence = (SEQUENCE) parameters.getComponentAt(1);
            // The second component must be a SEQUENCE holding an AlgorithmID, or a
            // ClassCastException escapes.
            AlgorithmID id = new AlgorithmID(sequence);

            // The decoded spec always has key length 0 and no shared information.
            return new X963KDFParameterSpec(id);
        } catch (CodingException e) {
            // the parameters could not be decoded
            throw new IllegalArgumentException("Invalid X963KDF Parameters!");
        }
    }
}
