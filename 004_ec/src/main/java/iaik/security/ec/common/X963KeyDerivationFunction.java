package iaik.security.ec.common;

import java.security.MessageDigest;

/**
 * X9.63 compliant key derivation function implementation.
 */
public final class X963KeyDerivationFunction implements KeyDerivationFunction {

    /**
     * The initial counter.
     */
    private static final byte[] initialCounter = new byte[] { 0x00, 0x00, 0x00, 0x01 };

    /**
     * The current counter.
     */
    private byte[] counter;

    /**
     * The parameters supplied in the last call to {@link #engineInit(KDFParameterSpec)}.
     */
    private X963KDFParameterSpec params;

    /**
     * The cached number of blocks to be generated.
     */
    private int blockCount;

    /**
     * The cached byte-length of the key to be generated
     */
    private int keyLengthBytes;

    /**
     * The cached digest length of the message digest used by
     * {@link #engineGenerateKey(byte[])}.
     */
    private int digestLength;

    /*
     * (non-Javadoc)
     * @see
     * iaik.security.ec.common.KeyDerivationFunction#engineInit(iaik.security
     * .ec .common.KDFParameterSpec)
     */
    @Override
    public final void engineInit(KDFParameterSpec params) {
        // check and cast params
        if (params instanceof X963KDFParameterSpec == false) {
            // Any other spec type, or null, is rejected before any state changes.
            throw new IllegalArgumentException("params are not "
                    + "of type X963KeyDerivationFunction!");
        }
        this.params = (X963KDFParameterSpec) params;
        // initialize the counter
        this.counter = X963KeyDerivationFunction.initialCounter.clone();
        // cache values derived from the parameters
        this.keyLengthBytes = this.params.getKeyLength() >>> 3;
        // The digest length is cached once here; a spec from a later init replaces it.
        this.digestLength = this.params.getMessageDigest().getDigestLength();
        // Number of hash blocks needed, rounded up; a 40-byte key with a 32-byte digest needs 2
        // blocks.
        this.blockCount = (int) Math
                .ceil((double) (this.keyLengthBytes) / (double) (this.digestLength));
    }

    /*
     * (non-Javadoc)
     * @see
     * iaik.security.ec.common.KeyDerivationFunction#engineGenerateKey(byte[])
     */
    @Override
    public final byte[] engineGenerateKey(byte[] secret) {
        // check key len
        if (this.keyLengthBytes == 0) {
            // Key lengths under 8 bits truncate to 0 bytes and are rejected here, not at init.
            throw new IllegalArgumentException("key length must not be 0!");
        }
        // retrieve the shared information
        byte[] sharedInformation = this.params.getSharedInformation();
        // restart the counter for every derivation
        this.counter = X963KeyDerivationFunction.initialCounter.clone();
        // initialize the output buffer, make it of the length
        // digest_length * block_count for easy generation
        byte[] blockBuffer = new byte[this.blockCount * this.digestLength];
        // retrieve the message digest from the parameter spec and reset it
        MessageDigest messageDigest = this.params.getMessageDigest();
        // Clears any leftover state in the shared digest so the first block starts clean.
        messageDigest.reset();
        // generate @c blockCount blocks of output
        for (int i = 0; i < this.blockCount; i++) {
            // input the secret
            messageDigest.update(secret);
            // input the current counter
            messageDigest.update(this.counter);
            // check whether we have to use the shared information
            byte[] outBlock = (sharedInformation != null)
                    ? messageDigest.digest(sharedInformation)
                    : messageDigest.digest();
            // put the block contents to the block buffer
            System.arraycopy(outBlock, 0, blockBuffer, i * this.digestLength,
                    this.digestLength);
            // increment the 32-Bit counter (@see X9.63 standard)
            byte[] localCounter = this.counter;
            // Big-endian increment: a byte carries into the next one to the left only when it
            // wraps to zero, so 00 00 00 FF becomes 00 00 01 00.
            int j;
            for (j = X963KeyDerivationFunction.initialCounter.length - 1; j >= 0
                    && ++localCounter[j] == 0x00; j--) {
                ;
            }
        }
        // now copy the amount of memory that is requested
        byte[] kdfOutput = new byte[this.keyLengthBytes];
        // Only the requested bytes are kept; the tail of the last block is dropped.
        System.arraycopy(blockBuffer, 0, kdfOutput, 0, this.keyLengthBytes);

        return kdfOutput;
    }

    /*
     * (non-Javadoc)
     * @see
     * iaik.security.ec.common.KeyDerivationFunction#engineGenerateKey(byte
     * [], int)
     */
    @Override
    public final byte[] engineGenerateKey(byte[] secret, int keyLength) {

        // check secret
        if (secret == null) {
            // Only this overload checks the secret; the single-argument one passes null straight
            // to the digest.
            throw new NullPointerException();
        }
        if (secret.length == 0) {
            throw new IllegalArgumentException("secret must not be empty!");
        }
        // check key len
        if (keyLength < 0) {
            // This key length overrides the one from the spec and stays cached for later calls to
            // the single-argument method.
            throw new IllegalArgumentException(
                    "key length must not be negative!");
        }
        // cache the new values
        this.keyLengthBytes = keyLength >>> 3;
        this.blockCount = (int) Math
                .ceil((double) (this.keyLengthBytes) / (double) (this.digestLength));

        return engineGenerateKey(secret);
    }

}
