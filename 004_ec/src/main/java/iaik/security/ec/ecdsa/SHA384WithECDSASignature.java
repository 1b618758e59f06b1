package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA384withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHA384WithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHA384WithECDSASignature() {
        // The 192-bit strength is half the 384-bit SHA-384 output.
        super("SHA-384", SecurityStrength.S192_BITS);
    }
}
