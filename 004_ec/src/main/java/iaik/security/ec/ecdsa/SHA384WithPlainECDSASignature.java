package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA384withPlainECDSA signature algorithm.
 */
public final class SHA384WithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA384WithPlainECDSASignature() {
        // Curve and random source must reach 192-bit strength when SP 800-57 rules are enforced.
        super("SHA-384", SecurityStrength.S192_BITS);
    }

}
