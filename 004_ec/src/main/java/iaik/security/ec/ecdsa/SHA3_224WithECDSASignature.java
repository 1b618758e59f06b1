package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA3-224withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA3_224WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA3_224WithECDSASignature() {
        // The 112-bit strength is half the 224-bit SHA3-224 output.
        super("SHA3-224", SecurityStrength.S112_BITS);
    }
}
