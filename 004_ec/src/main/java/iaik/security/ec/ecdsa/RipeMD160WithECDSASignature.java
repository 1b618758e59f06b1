package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the RIPEMD160withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class RipeMD160WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public RipeMD160WithECDSASignature() {
        // The 80-bit strength is half the 160-bit RIPEMD-160 output.
        super("RIPEMD160", SecurityStrength.S80_BITS);
    }
}
