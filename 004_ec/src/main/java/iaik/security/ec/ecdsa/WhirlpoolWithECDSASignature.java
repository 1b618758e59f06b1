package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the WHIRLPOOLwithECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class WhirlpoolWithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public WhirlpoolWithECDSASignature() {
        // The 256-bit strength is half the 512-bit Whirlpool output.
        super("WHIRLPOOL", SecurityStrength.S256_BITS);
    }
}
