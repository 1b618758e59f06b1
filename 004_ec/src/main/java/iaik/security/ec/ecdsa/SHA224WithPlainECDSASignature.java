package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA224withPlainECDSA signature algorithm.
 */
public final class SHA224WithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA224WithPlainECDSASignature() {
        // Curve and random source must reach 112-bit strength when SP 800-57 rules are enforced.
        super("SHA-224", SecurityStrength.S112_BITS);
    }

}
