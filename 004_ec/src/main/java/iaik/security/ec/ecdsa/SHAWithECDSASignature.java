package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the SHA1withECDSA signature algorithm (ANSI X9.62, DER encoded signature).
 */
public final class SHAWithECDSASignature extends TruncatedHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public SHAWithECDSASignature() {
        // SHA is the JCA alias of SHA-1; 80 bits is half its 160-bit output.
        super("SHA", SecurityStrength.S80_BITS);
    }
}
