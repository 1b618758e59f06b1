package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA256withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA256WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA256WithECDSASignature() {
        // The 128-bit strength is half the 256-bit SHA-256 output.
        super("SHA-256", SecurityStrength.S128_BITS);
    }
}
