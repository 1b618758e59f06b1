package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHAwithPlainECDSA signature algorithm.
 */
public final class SHAWithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHAWithPlainECDSASignature() {
        // Curve order and random source must reach at least 80-bit strength when SP 800-57 rules
        // are enforced.
        super("SHA", SecurityStrength.S80_BITS);
    }

}
