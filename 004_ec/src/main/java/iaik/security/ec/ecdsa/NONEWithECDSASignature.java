package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the NONEwithECDSA signature algorithm.
 */
public final class NONEWithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public NONEWithECDSASignature() {
        // The raw digest signs caller-supplied hash bytes. Deterministic signing then needs a hash
        // named through DeterministicSigning.
        super(new RawDigest(), SecurityStrength.S80_BITS);
    }
}
