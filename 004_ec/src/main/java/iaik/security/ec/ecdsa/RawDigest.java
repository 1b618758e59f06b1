package iaik.security.ec.ecdsa;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Implementation of a 'dummy' digest, that does not compute a digest from its
 * input, but passes it on instead. This can be used for 'raw' ECDSA mode, where
 * any instance of MessageDigest is needed, but the message's digest was already
 * computed by the caller. The RawDigest then just passes on its input.
 */
final class RawDigest extends MessageDigest {
	/**
	 * Holds at most 64 bytes of precomputed digest between digest calls.
	 */
	private final byte[] buf = new byte[64];
	private int len;

	public RawDigest() {
		super("RAW");
	}

	@Override
	protected final void engineUpdate(byte input) {
		if (this.len >= 64) {
			// Length 65 marks overflow; it sticks until engineDigest or reset, so oversized input
			// fails at digest time instead of being cut.
			this.len = 65;
		} else {
			this.buf[this.len++] = input;
		}
	}

	@Override
	protected final void engineUpdate(byte[] input, int offset, int length) {
		// Overflowing the 64-byte limit discards the pending bytes and sets the overflow marker.
		if (this.len + length > 64) {
			this.len = 65;
		} else {
			System.arraycopy(input, offset, this.buf, this.len, length);
			this.len += length;
		}
	}

	@Override
	protected final void engineUpdate(ByteBuffer input) {
		final int remaining;
		// An empty buffer leaves the state unchanged and does not trigger the overflow marker.
		if ((remaining = input.remaining()) <= 0)
			return;

		if (this.len + remaining > 64) {
			this.len = 65;
		} else {
			input.get(buf, this.len, remaining);
			this.len += remaining;
		}
	}

	@Override
	protected final byte[] engineDigest() {
		// Reports overflow only here, after all updates.
		if (this.len > 64)
			throw new IllegalStateException("The hash value is too long!");

		final byte[] _dgst = new byte[this.len];
		System.arraycopy(this.buf, 0, _dgst, 0, this.len);
		// Clears the buffer for reuse; a failed digest above leaves the overflow state in place
		// until reset.
		this.len = 0;
		return _dgst;
	}

	@Override
	protected final void engineReset() {
		this.len = 0;
	}
}
