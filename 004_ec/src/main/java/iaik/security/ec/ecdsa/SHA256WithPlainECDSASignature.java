package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA256withPlainECDSA signature algorithm.
 */
public final class SHA256WithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA256WithPlainECDSASignature() {
        // Curve and random source must reach 128-bit strength when SP 800-57 rules are enforced.
        super("SHA-256", SecurityStrength.S128_BITS);
    }

}
