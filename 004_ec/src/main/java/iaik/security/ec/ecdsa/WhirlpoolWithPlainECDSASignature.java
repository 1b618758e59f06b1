package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the WHIRLPOOLwithPlainECDSA signature algorithm.
 */
public final class WhirlpoolWithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public WhirlpoolWithPlainECDSASignature() {
        // Curve and random source must reach 256-bit strength when SP 800-57 rules are enforced.
        super("WHIRLPOOL", SecurityStrength.S256_BITS);
    }

}
