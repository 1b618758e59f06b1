package iaik.security.ec.ecdsa;

import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.DecodingException;

import java.math.BigInteger;

/**
 * Encodes ECDSA signatures as the concatenation of r and s, each padded to
 * the byte length of the curve order.
 */
final class SignatureEncoder implements
		SignatureCodec {

	/**
	 * Created lazily by getInstance without synchronization, so concurrent first calls can build
	 * more than one instance; the encoder holds no state.
	 */
	private static SignatureEncoder instance;

	@Override
	public final byte[] encodeSignature(BigInteger r, BigInteger s, BigInteger order) {
		byte[] rb = Util.intToOctetString(r, 0);
		byte[] sb = Util.intToOctetString(s, 0);

		// Both halves take the byte length of the order, whatever r and s need; e.g. a 256-bit
		// order gives 64 bytes, with an r of 31 bytes left-padded by one zero byte.
		final int byteLen = (order.bitLength() + 7) >>> 3;
		byte[] res = new byte[byteLen << 1];
		System.arraycopy(rb, 0, res, byteLen - rb.length, rb.length);
		System.arraycopy(sb, 0, res, (byteLen<<1) - sb.length, sb.length);
		return res;
	}

	@Override
	public final BigInteger[] decodeSignature(byte[] enc)
			throws DecodingException {
		if (enc == null || enc.length == 0)
			throw new DecodingException("Not a valid signature");

		// Assumes r and s occupy equal halves; with an odd length the last byte is ignored.
		final int byteLen = enc.length >>> 1;
		byte[] rb = new byte[byteLen], sb = new byte[byteLen];
		System.arraycopy(enc, 0, rb, 0, byteLen);
		System.arraycopy(enc, byteLen, sb, 0, byteLen);

		// Signum 1 keeps each half non-negative regardless of its top bit.
		return new BigInteger[] { new BigInteger(1, rb), new BigInteger(1, sb) };
	}

	public static SignatureEncoder getInstance() {
		if (instance == null)
			instance = new SignatureEncoder();

		return instance;
	}

	private SignatureEncoder() {
	}
}
