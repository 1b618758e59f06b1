/*
 * Turns prime-curve points into the little-endian bytes of their x-coordinate numerator, and turns
 * such bytes back into x-only projective points. The curve's prime field is cached at construction
 * and used to build the decoded element.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

final class UncompressedPointCodec implements PointCompressorDecompressor {
	/**
	 * Corresponding curve over a prime field.
	 */
	private PrimeFieldCurve curve;
	
	private GenericField	field;

	/**
	 * Constructor.
	 * 
	 */
	UncompressedPointCodec(PrimeFieldCurve curve) {
		this.curve = curve;
		field = curve.primeField;		
	}

	/**
	 * Encodes the x-coordinate's numerator in little-endian byte order.
	 */
	@Override
	public final byte[] encode(ECPoint point) {
		// The cast needs the x-only projective form, and the numerator is written without dividing
		// by the denominator.
		final ProjectiveCoordinate cs = (ProjectiveCoordinate) point.coordinate;
		return ((PrimeFieldElement) cs.numerator).toLEByteArray();
	}


	@Override
	public final ECPoint decode(byte[] encodedPoint, int octets) throws DecodingException {
		if (encodedPoint == null || encodedPoint.length == 0)
			throw new DecodingException("Invalid encoded point!");

		// The first octets bytes are reversed out of little-endian order before the field converts
		// them; the new point's denominator is one.
		final GenericFieldElement x = field.newElement(Util.revertBytes(encodedPoint, octets));
		return new ECPoint(curve, new ProjectiveCoordinate(x), false);
	}

}
