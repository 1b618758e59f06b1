package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

/**
 * Implementation of the NONEwithPlainECDSA signature algorithm.
 */
public final class NONEWithPlainECDSASignature extends DirectHashECDSA {

    /**
     * Creates a new signature instance.
     */
    public NONEWithPlainECDSASignature() {
        // The raw digest signs caller-supplied hash bytes, with the weakest minimum strength.
        super(new RawDigest(), SecurityStrength.S80_BITS);
    }

}
