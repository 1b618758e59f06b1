package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA512withPlainECDSA signature algorithm.
 */
public final class SHA512WithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA512WithPlainECDSASignature() {
        // Curve and random source must reach 256-bit strength when SP 800-57 rules are enforced.
        super("SHA-512", SecurityStrength.S256_BITS);
    }

}
