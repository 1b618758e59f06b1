package iaik.security.ec.ecdsa;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class may modify the behavior of signature operations by providing
 * parameters like an {@link AlgorithmID}.
 */
public final class DeterministicSigning implements AlgorithmParameterSpec {
    /**
     * Centralized check, whether the Signature has to be verified before returning the signature.
     */
    private static Boolean signatureCheckEnabled = null;

    /**
     * Defines, if signatures should be secured by verifying them after signing.
     *
     * @param enable
     *      <p>
     *          {@code true} enable signature verification.<br/>
     *          {@code false} disable signature verification.
     *      </p>
     */
    public static void setECDSASignatureCheckEnabled(boolean enable) {
        // Global for the whole JVM. It overrides the per-engine default for all signature
        // instances initialised afterwards.
        signatureCheckEnabled = enable;
    }

    /**
     * Central check, whether or not the ECDSA signature verification shall be executed.
     * @return Returns the configuration:
     *      {@code null} - in RFC6979 deterministic cases to ensure standard conformity.
     *      {@code true} enable signature verification.
     *      {@code false} disable signature verification.
     */
    static Boolean getSignatureCheckEnabled() {
        // null means no explicit setting. Engines then verify after signing only when they sign
        // deterministically.
        return signatureCheckEnabled;
    }

    /**
     * When false, passing this object to a signature switches it back to random nonces and clears
     * any separate hash.
     */
    private final boolean deterministic;
    private final AlgorithmID hashAlgorithm;

    /**
     * If the digest used by a
     * {@link AbstractECDSASignature} instance is a raw digest (i.e.
     * {@link java.security.MessageDigest MessageDigest.getInstance("RAW")}), this
     * instance may be used in such a {@link AbstractECDSASignature} instance as an
     * {@link AlgorithmParameterSpec algorithm parameters} object in order to
     * create and check signatures according to RFC 6979.
     *
     * @param hash             If deterministic is enabled and a raw digest is used, this
     *                         parameter has to be specified.
     * @param enableDeterministic turn deterministic signing using RFC 6979 nonces on/off
     */
    public DeterministicSigning(AlgorithmID hash, boolean enableDeterministic) {
        // May be null. That is only accepted if the signature's own digest is not raw, or if
        // deterministic signing is off.
        hashAlgorithm = hash;
        deterministic = enableDeterministic;
    }

    /**
     * By using this constructor, the deterministic signature algorithm will be
     * used, but any internally computed digest values will be used.
     */
    public DeterministicSigning() {
        // Deterministic, without a separate hash, so it cannot be used with a raw digest.
        this(null, true);
    }

    /**
     * By using this constructor, the deterministic signature algorithm will be
     * used, with digest values computed using the ALgorithmID's corresponding
     * implementation for
     * {@link AlgorithmID#getMessageDigestInstance()}.
     *
     * @param hash The hash algorithm to use in the deterministic signature scheme.
     */
    public DeterministicSigning(AlgorithmID hash) {
        this(hash, true);
    }

    final boolean isDeterministic() {
        return this.deterministic;
    }

    final AlgorithmID getHashAlgorithm() {
        return this.hashAlgorithm;
    }
}
