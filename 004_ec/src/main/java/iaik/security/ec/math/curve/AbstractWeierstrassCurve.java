package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * <p>
 * This class represents an elliptic curve with the coefficients A and B. Points
 * are encoded either compressed or uncompressed.
 * </p>
 */
abstract class AbstractWeierstrassCurve extends EllipticCurve {

	private PointCompressorDecompressor   compressor;
	private PointEncoder					uncompressedCodec;

	/**
	 * Constructs a new curve over the given field.
	 * 
	 * @param field
	 *            the field of this curve
	 * @param order
	 *            the order of the generator point
	 * @param generator
	 *            the coordinate of the curve's generator
	 */
	public AbstractWeierstrassCurve(GenericField field, BigInteger order, Coordinate generator) {
		super(field, order, generator);
	}

	/**
	 * <p>
	 * Returns the field element representing the value of constant A in the
	 * field of this elliptic curve.
	 * </p>
	 */
	public abstract GenericFieldElement getCoefficientA();

	/**
	 * <p>
	 * Returns the field element representing the value of constant B in the
	 * field of this elliptic curve.
	 * </p>
	 */
	public abstract GenericFieldElement getCoefficientB();

	// methods relevant for coordinates and their conversion //

	@Override
	public ECPoint scalePoint(ECPoint p) {
		final Coordinate coords = p.coordinate;
		// Affine coordinates and the neutral point need no inversion.
		if (p.isNeutralPoint() || coords.getClass() == AffineCoordinate.class) {
			return p;
		}

		// if point is already scaled we can return it at once
		if (p.isScaled()) {
			return p;
		}

		// we scale point with inverse of projective component
		GenericFieldElement tmpZInv = ((CoordinateState) coords).z.invert();
		return normalizePoint(p, tmpZInv);
	}

	/**
	 * <p>
	 * Returns a new elliptic curve point with the given x-coordinate if there
	 * exists a corresponding point on this curve, or {@code null} otherwise.
	 * </p>
	 */
	@Override
	public ECPoint getPoint(GenericFieldElement x) {
		GenericFieldElement y;
		if ((y = findY(x)) != null) {
			return new ECPoint(this, createCoordinate(x, y), false);
		}
		return null;
	}

	/**
	 * <p>
	 * Returns a new elliptic curve point with the given x-coordinate and the
	 * given y-bit if there exists a corresponding point on this curve, or
	 * {@code null} otherwise.
	 * </p>
	 */
	@Override
	public ECPoint getPoint(GenericFieldElement x, int yBit) {
		GenericFieldElement y;
		if ((y = findYWithBit(x, yBit)) != null) {
			return new ECPoint(this, createCoordinate(x, y), false);
		}
		return null;
	}

	/**
	 * <p>
	 * Returns the y-coordinate on the curve corresponding to the given x
	 * coordinate. This is the same as {@code findYWithBit(x, 0)}.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate
	 * @return the y coordinate with bit 0 or {@code null} if x does not
	 *         represent a valid coordinate.
	 */
	GenericFieldElement findY(GenericFieldElement x) {
		return findYWithBit(x, 0);
	}

	/**
	 * <p>
	 * Computes the y-coordinate corresponding to the given x coordinate. This
	 * method is used to compute the y-coordinate from a point which was
	 * transmitted in a compressed format.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate
	 * @param yBit
	 *            the y coordinate's bit
	 * @return the computed y-coordinate or {@code null} if x and yBit do not
	 *         represent a valid y coordinate.
	 */
	abstract GenericFieldElement findYWithBit(GenericFieldElement x, int yBit);

	/**
	 * <p>
	 * Returns a new coordinate consisting of the converted x and y values.
	 * </p>
	 * 
	 * @param x
	 *            the element representing the affine x value
	 * @param y
	 *            the elements' representing the affine y value
	 * @return a new coordinate consisting of the given (x/y) values
	 */
	abstract Coordinate createCoordinate(BigInteger x, BigInteger y);

	/**
	 * <p>
	 * Returns a new coordinate consisting of the given x and y values.
	 * </p>
	 * 
	 * @param x the element representing the affine x value
	 * @param y the elements representing the affine y value
	 * @return a new coordinate consisting of the given (x/y) values
	 */
	abstract Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y);

	/**
	 * <p>
	 * Returns a new elliptic curve point with the given coordinates. This is a
	 * basic creating method which does not check the consistency of the given
	 * coordinate values.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate of the new point's affine representation
	 * @param y
	 *            the y coordinate of the new point's affine representation
	 * @return the new point
	 */
	@Override
	public ECPoint newPoint(GenericFieldElement x, GenericFieldElement y) {
		return new ECPoint(this, createCoordinate(x, y));
	}

	/**
	 * Creates the codec for compressed points.
	 */
	abstract PointCompressorDecompressor createCompressor();

	@Override
	public byte[] encodePoint(ECPoint p, final PointEncoders encoder) {
		// Encoders expect affine values, so the point is scaled first; the assignment keeps the
		// scaled instance.
		p = p.scalePoint();

		if (encoder == PointEncoders.COMPRESSED) {
			// lazy initialization
			if (compressor == null) {
				compressor = createCompressor();
			}

			return compressor.encode(p);
		}
		
		// The codec is created on first use and then reused; the lazy setup has no
		// synchronization.
		if (uncompressedCodec == null)
			uncompressedCodec = new UncompressedPointEncoder(this);
		return uncompressedCodec.encode(p);
	}

	@Override
	public ECPoint decodePoint(final byte[] p, final int octets) throws DecodingException {
		// The uncompressed tag is tested before the compressed tag, so a leading byte with both
		// bits set is decoded as uncompressed.
		if ((p[0] & PointEncoder.uncompressedTag) != 0) {
			// uncompressed coordinate encoding
			if (uncompressedCodec == null)
				uncompressedCodec = new UncompressedPointEncoder(this);
			return uncompressedCodec.decode(p, octets);
		} else if ((p[0] & PointEncoder.compressedTag) != 0) {
			// lazy initialization
			if (compressor == null) {
				compressor = createCompressor();
			}

			return compressor.decode(p, octets);
		}
		// A leading byte with neither tag bit set is rejected, for example a zero byte.
		throw new DecodingException("Invalidly encoded EC point!");
	}

	/**
	 * Returns a String description/identifier for this elliptic curve instance.
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("E/");
		ret.append(getField());
		ret.append(" w. a=");
		ret.append(getCoefficientA());
		ret.append(", b=");
		ret.append(getCoefficientB());
		return ret.toString();
	}

	/**
	 * Returns whether the given argument denotes the same elliptic curve over the
	 * same field with the same coefficients.
	 * 
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof AbstractWeierstrassCurve)) {
			return false;
		}
		AbstractWeierstrassCurve curve = (AbstractWeierstrassCurve)o;
		// Equality is decided by field and coefficients only, and it matches the hash code below.
		if (!this.getField().equals(curve.getField()) || !this.getCoefficientA().equals(curve.getCoefficientA())
				|| !this.getCoefficientB().equals(curve.getCoefficientB())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the hash code of this elliptic curve computed from the field, a
	 * and b.
	 * 
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash covers the same three values that equals compares.
		return Arrays.hashCode(new Object[] { getField(), getCoefficientA(), getCoefficientB() });
	}
}
