package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA3-384withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA3_384WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA3_384WithECDSASignature() {
        // The 192-bit strength is half the 384-bit SHA3-384 output.
        super("SHA3-384", SecurityStrength.S192_BITS);
    }
}
