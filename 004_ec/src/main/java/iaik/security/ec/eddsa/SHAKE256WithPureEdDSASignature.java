/*
 * Pure EdDSA over SHAKE256 that keeps the whole message in memory instead of hashing it as it
 * arrives. Buffering is needed because SignatureStatus hashes the message last, after the prefix
 * and other data, and signing hashes it twice. drainBuffer hands the message over and empties the
 * buffer.
 */
package iaik.security.ec.eddsa;

import iaik.security.md.SHAKE256InputStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

 /**
 * Implementation of SHAKE256 with pure EdDSA
 */
public final class SHAKE256WithPureEdDSASignature extends ShakeEdDSASignature {

    /** Internal byte buffer. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);

    /** Creates a new instance backed by a SHAKE256 stream. */
    public SHAKE256WithPureEdDSASignature() {
        super(new SHAKE256InputStream(), (byte) 0);
    }
    
    @Override
    protected final void engineInitSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException {
        // Discards message bytes left over from an earlier, unfinished operation so they are not
        // processed under the new key.
        buffer.reset();
        super.engineInitSign(privateKey, secureRandom);
    }
    
    @Override
    protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        buffer.reset();
        super.engineInitVerify(publicKey);
    }

    @Override
    protected final void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if(b == null) {
            throw new NullPointerException();
        }
        // Updates made before any init call are refused.
        if(state == StatusCode.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }
        this.buffer.write(b, off, len);
    }

    @Override
    protected final void engineUpdate(byte b) throws SignatureException {
        if(state == StatusCode.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }
        this.buffer.write(b);
    }

    @Override
    protected final void engineUpdate(final ByteBuffer input) {
        if(input == null) {
            throw new NullPointerException();
        }
        if(state == StatusCode.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        }

        if (!input.hasRemaining()) {
            return;
        }
        // For an array-backed buffer, the remaining bytes are written straight from the backing
        // array, offset by arrayOffset. The position is then moved to the limit to mark them
        // consumed.
        if (input.hasArray()) {
            byte[] b = input.array();
            int ofs = input.arrayOffset();
            int pos = input.position();
            int lim = input.limit();
            input.position(lim);

            this.buffer.write(b, ofs + pos, (lim - pos));
            return;
        }

        int len = input.remaining();
        // Other buffers are copied through a scratch array of at most 2048 bytes; e.g. 5000
        // remaining bytes are read as 2048, 2048 and 904.
        byte[] b = new byte[Math.min(len, 2048)];
        int ofs = 0;
        while (len > 0) {
            int bytesToCopy = Math.min(len, b.length);
            input.get(b, 0, bytesToCopy);

            this.buffer.write(b, ofs, bytesToCopy);
            len -= bytesToCopy;
        }
    }

    @Override
    final byte[] drainBuffer() {
        byte[] result = this.buffer.toByteArray();
        this.buffer.reset();
        return result;
    }

}
