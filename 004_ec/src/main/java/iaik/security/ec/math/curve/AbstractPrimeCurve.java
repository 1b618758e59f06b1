package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * <p>
 * This class represents an elliptic curve over a prime field with the
 * coefficients A and B. Points are encoded and decoded by a single codec.
 * </p>
 */
abstract class AbstractPrimeCurve extends EllipticCurve {

	private PointEncoder pointCodec;

	/**
	 * <p>
	 * Constructs a new elliptic curve over the given field with the given order of
	 * the generator and the given point being the curve's generator.
	 * </p>
	 * <p>
	 * Note that this constructor does not check whether the given point is an
	 * element of this curve.
	 * </p>
	 * 
	 * @param field
	 *            the field of this curve
	 * @param order
	 *            the order of the generator point
	 * @param generator
	 *            the coordinate of the curve's generator
	 */
	public AbstractPrimeCurve(AbstractPrimeField field, BigInteger order, Coordinate generator) {
		super(field, order, generator);
		// Prime curves use their own multiplier and precomputation types, which are set here in
		// the constructor.
		setMultiplierType(EllipticCurve.MultiplierType.TOP);
		setPrecomputationType(EllipticCurve.PrecomputationType.EXTENDED);
	}

	/**
	 * <p>
	 * Returns the field element representing the value of constant A in the field
	 * of this elliptic curve.
	 * </p>
	 */
	public abstract GenericFieldElement getA();

	/**
	 * <p>
	 * Returns the field element representing the value of constant B in the field
	 * of this elliptic curve.
	 * </p>
	 */
	public abstract GenericFieldElement getB();

	/**
	 * <p>
	 * Returns the scaled version of the given point, i.e. the point representing
	 * the same affine point such that its projective component is one.
	 * </p>
	 * 
	 * @param p
	 *            the point to be scaled
	 * @return the scaled version of {@code p}
	 */
	@Override
	public ECPoint scalePoint(ECPoint p) {
		final Coordinate coords = p.coordinate;
		// The neutral point has no affine form to scale to, and affine points are already scaled.
		if (p.isNeutralPoint() || coords.getClass() == AffineCoordinate.class) {
			return p;
		}

		// if point is already scaled we can return it at once
		if (p.isScaled()) {
			return p;
		}

		// we scale point with inverse of projective component
		final GenericFieldElement tmpZInv = ((CoordinateState) coords).z.invert();
		return normalizePoint(p, tmpZInv);
	}

	/**
	 * <p>
	 * Returns the y-coordinate on the curve corresponding to the given x
	 * coordinate.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate
	 * @return the y coordinate or {@code null} if x does not represent a valid
	 *         coordinate.
	 */
	abstract GenericFieldElement findY(GenericFieldElement x);

	/**
	 * <p>
	 * Computes the y-coordinate corresponding to the given x coordinate. This
	 * method is used to compute the y-coordinate from a point which was
	 * transmitted in a compressed format.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate
	 * @param signBit
	 *            the y coordinate's bit
	 * @return the computed y-coordinate or {@code null} if x and signBit do not
	 *         represent a valid y coordinate.
	 */
	abstract GenericFieldElement findYWithBit(GenericFieldElement x, int signBit);

	/**
	 * <p>
	 * Returns a new elliptic curve point with the given x-coordinate if there
	 * exists a corresponding point on this curve.
	 * </p>
	 * 
	 * @see #findY(GenericFieldElement)
	 * 
	 * @param x
	 *            the x coordinate of the new point's affine representation
	 * @return the new point or {@code null}
	 */
	@Override
	public ECPoint getPoint(GenericFieldElement x) {
		GenericFieldElement y;
		if ((y = findY(x)) != null)
			return new ECPoint(this, createCoordinate(x, y), false);
		else
			return null;
	}

	/**
	 * <p>
	 * Returns a new elliptic curve point with the given x-coordinate and the
	 * given y-bit if there exists a corresponding point on this curve.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate of the new point's affine representation
	 * @param yBit
	 *            the y coordinate's bit
	 * @return the new point or {@code null}
	 */
	@Override
	public ECPoint getPoint(GenericFieldElement x, int yBit) {
		GenericFieldElement y;
		if ((y = findYWithBit(x, yBit)) != null)
			return new ECPoint(this, createCoordinate(x, y), false);
		else
			return null;
	}

	/**
	 * <p>
	 * Returns a new coordinate consisting of the given x and y values.
	 * </p>
	 * 
	 * @param x
	 *            the x coordinate of the affine representation
	 * @param y
	 *            the y coordinate of the affine representation
	 * @return the new coordinate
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
	 * One codec handles both encoding and decoding regardless of the requested encoder.
	 */
	abstract PointCompressorDecompressor createCodec();

	@Override
	public byte[] encodePoint(ECPoint p, PointEncoders encoder) {
		// The codec reads coordinates directly, so it needs the scaled form.
		p = p.scalePoint();

		// lazy initialization
		if (this.pointCodec == null) {
			// The codec is built on first use; any requested encoding format is ignored.
			this.pointCodec = createCodec();
		}
		return this.pointCodec.encode(p);
	}

	@Override
	public ECPoint decodePoint(byte[] p, int octets) throws DecodingException {
		// lazy initialization
		if (this.pointCodec == null) {
			this.pointCodec = createCodec();
		}

		// Input checks such as null or empty arrays are left to the codec.
		return this.pointCodec.decode(p, octets);
	}

	/**
	 * Returns a String description/identifier for this elliptic curve instance.
	 * 
	 * @see EllipticCurve#toString()
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("E/");
		ret.append(getField());
		ret.append(" w. a=");
		ret.append(getA());
		ret.append(", b=");
		ret.append(getB());
		return ret.toString();
	}
}
