package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the RIPEMD160withPlainECDSA signature algorithm.
 */
public final class RipeMD160WithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public RipeMD160WithPlainECDSASignature() {
        // Curve order and random source must reach at least 80-bit strength when SP 800-57 rules
        // are enforced.
        super("RIPEMD160", SecurityStrength.S80_BITS);
    }

}
