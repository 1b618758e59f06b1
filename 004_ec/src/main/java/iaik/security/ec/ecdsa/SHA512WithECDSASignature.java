package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA512withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA512WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA512WithECDSASignature() {
        // The 256-bit strength is half the 512-bit SHA-512 output.
        super("SHA-512", SecurityStrength.S256_BITS);
    }
}
