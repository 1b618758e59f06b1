package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA224withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA224WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA224WithECDSASignature() {
        // The 112-bit strength is half the 224-bit SHA-224 output.
        super("SHA-224", SecurityStrength.S112_BITS);
    }
}
