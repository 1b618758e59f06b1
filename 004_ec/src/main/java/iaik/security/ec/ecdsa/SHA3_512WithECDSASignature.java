package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA3-512withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA3_512WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA3_512WithECDSASignature() {
        // The 256-bit strength is half the 512-bit SHA3-512 output.
        super("SHA3-512", SecurityStrength.S256_BITS);
    }
}
