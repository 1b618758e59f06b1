package iaik.security.ec.math.curve;

import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.util.Arrays;

/**
 * Compresses points as the little-endian y-coordinate, with the least
 * significant bit of the x-coordinate stored in the most significant bit.
 */
final class PrimeCurvePointCompressor implements PointCompressorDecompressor {

	/**
	 * Underlying elliptic curve.
	 */
	private final EdwardsCurve curve;

	/**
	 * Points' field.
	 */
	private final AbstractPrimeField primeField;

	/**
	 * Constructor
	 * 
	 * @param curve
	 */
	PrimeCurvePointCompressor(EdwardsCurve curve) {
		this.curve = curve;
		this.primeField = curve.field;
	}

	@Override
	public final byte[] encode(ECPoint point) {
		final Coordinate cs = point.scalePoint().coordinate;
		PrimeFieldElement x = (PrimeFieldElement) cs.getX();
		final PrimeFieldElement y = (PrimeFieldElement) cs.getY();
		byte[] result = y.toLEByteArray();

		// The sign bit fits into the top byte only when the y encoding has at least one spare bit
		// beyond the field size; for example a 255-bit field in 32 bytes leaves bit 255 free.
		if ((result.length << 3) - primeField.getFieldSize() > 0) {
			int msb = x.getBit(0) << 7;
			result[result.length - 1] |= msb;
		} else {
			// With no spare bit, an extra byte holds only the x parity in its top bit, so the
			// output is one byte longer than y.
			int msb = x.getBit(0) << 7;
			// we create an array with one more byte
			result = Arrays.copyOf(result, result.length + 1);
			result[result.length - 1] = (byte) msb;
		}

		return result;
	}

	@Override
	public final ECPoint decode(byte[] encodedPoint, int octetCount) throws DecodingException {
		if (encodedPoint == null || encodedPoint.length == 0)
			throw new DecodingException("Invalid encoded EC point!");

		// we check whether the y coordinate is longer than field length due to
		// the sign-bit
		final int fieldSize = primeField.getFieldSize();
		// The sign bit is read from the last input octet, so octetCount must not exceed the array
		// length, or an index exception is thrown.
		int signBit = (encodedPoint[octetCount - 1] & 0x80) >>> 7;

		byte[] tmp;
		// Fewer than 8 spare bits means the sign bit shares the top byte with y, so it is masked
		// off after reversing to big-endian.
		if (((octetCount << 3) - fieldSize) < 8) {
			tmp = Util.revertBytes(encodedPoint, octetCount);

			// we clear the first bit of the y coordinate
			tmp[0] &= 0x7F;
		} else if ((((octetCount - 1) << 3) == fieldSize)) {
			tmp = Util.revertBytes(encodedPoint, (octetCount - 1));
		} else {
			throw new DecodingException("Unexpected length of byte array.");
		}

		PrimeFieldElement y;
		try {
			y = primeField.newElement(tmp);
			if (y == null) {
				throw new DecodingException("Not a valid coordinate on " + curve + "!");
			}
		} catch (IllegalArgumentException e) {
			throw new DecodingException("Not a valid field element!", e);
		}

		// now we compute the x-coordinate with help of the sign bit
		final PrimeFieldElement x = curve.recoverY(y, signBit);
		if (x == null)
			throw new DecodingException("No valid coordinate on " + curve + " with y-coordinate " + y + "!");

		return curve.newPoint(x, y);
	}
}
