/*
 * Encodes a binary-curve point in compressed form: a tag byte followed by the bytes of affine x,
 * with the low bit of y/x XORed into the tag. Only points over the base binary field are accepted.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.FieldTypes;

final class BinaryPointEncoder extends AbstractPointEncoder {
	BinaryPointEncoder(AbstractBinaryCurve curve) {
		super(curve);
	}

	@Override
	public final byte[] encode(ECPoint point) {
		if (curve.getField().getFieldType() != FieldTypes.BINARY_FIELD) {
			throw new UnsupportedOperationException("point encoding is currently only supported for base fields!");
		}
		ECPoint affinePoint = point.scalePoint();
		Coordinate coordinate = affinePoint.getCoordinate();
		BinaryFieldElement x = (BinaryFieldElement) coordinate.getX();
		BinaryFieldElement y = (BinaryFieldElement) coordinate.getY();
		byte[] xa = x.toByteArray();
		byte[] result = new byte[xa.length + 1];
		System.arraycopy(xa, 0, result, 1, xa.length);
		result[0] = compressedTag;
		// With x zero, y/x is undefined, so only the x bytes are returned.
		if (x.isZero()) {
			return xa;
		}
		// the tag carries the lowest bit of y / x
		BinaryFieldElement y2 = y.divide(x);
		int bit = y2.getBit(0);
		result[0] ^= bit;
		return result;
	}
}
