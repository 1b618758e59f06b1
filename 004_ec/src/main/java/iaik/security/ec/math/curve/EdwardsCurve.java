package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class represents an Edwards curve over some prime field, specified through
 * the equation
 * <code>ax<sup>2</sup> + y<sup>2</sup> = 1 + dx<sup>2</sup>y<sup>2</sup></code>.
 * 
 * <b>Edwards curves have a NON-ZERO neutral coordinate: (0:1:1:0)</b>
 * 
 * <p>
 * Points are held in extended coordinates <code>(x:y:z:t)</code>.
 * </p>
 */
class EdwardsCurve extends EllipticCurve {
    
    /**
     * The field this curve is defined over.
     */
    final AbstractPrimeField field;
    
    /**
     * Reference to the coefficient <code>a</code>.
     */
    private final PrimeFieldElement a;
    
    /**
     * Reference to the coefficient <code>d</code>.
     */
    final PrimeFieldElement d;
    
    /**
     * Cache constant <code>one</code> (field element) via {@link AbstractPrimeField#getOne()}
     */
    final PrimeFieldElement one;
    
    /**
     * Cache constant <code>2</code> (field element) via {@link AbstractPrimeField#newElement(BigInteger)}
     */
    final PrimeFieldElement two;
    
    /**
     * The coordinate representing the actual (non-zero!) neutral point of the curve.
     */
    private EdwardsCoordinate neutralCoordinate;
    
    /**
     * The codec.
     */
    private volatile PointCompressorDecompressor pointCodec;
    
    /**
     * Creates a new Edwards curve with the given coefficients
     * <code>a, d</code>.
     * 
     * @param field - The underlying finite field.
     * @param a - The coefficient <code>a</code>.
     * @param d - The coefficient <code>d</code>.
     * @param coFactor - The cofactor of the subgroup.
     * @param auxPoint - The auxiliary base point.
     */
    EdwardsCurve(AbstractPrimeField field, BigInteger a, BigInteger d, BigInteger coFactor, Coordinate auxPoint) {
        // The super constructor runs before any field here is set, so nothing it calls may depend
        // on field, a, d, one, two or the neutral coordinate.
        super(field, coFactor, auxPoint);
        this.field = field;
        this.a = field.newElement(a);
        this.d = field.newElement(d);
        
        // one and two are cached once so the scaled formulas can use them for z = 1 and the
        // constant 2 without building new elements on every call.
        this.one = this.field.getOne();
        this.two = this.field.newElement(Constants.BIG_2);
        // The neutral point in extended coordinates is (0:1:1:0), not all zeros; isNeutralPoint
        // compares against exactly this coordinate, so a neutral point held with z other than 1 is
        // not recognised as neutral.
        this.neutralCoordinate = new EdwardsCoordinate(this.field.getZero(),
                /* y */this.field.getOne(),
                /* z */this.field.getOne(),
                /* t */this.field.getZero());
        
        // ensure a != d and both are non-zero
        if (this.a.equals(this.d)) {
            // With a equal to d the equation ax^2 + y^2 = 1 + ax^2y^2 does not describe an Edwards
            // curve, so such coefficients are rejected after conversion into the field.
            throw new IllegalArgumentException("a must not equal d");
        }
        if (this.a.isZero()) {
            throw new IllegalArgumentException("a must not be zero");
        }
        if (this.d.isZero()) {
            throw new IllegalArgumentException("d must not be zero");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint addPoint(ECPoint point, ECPoint toAdd) {
        // Adding the neutral point leaves the first operand unchanged and returns that same
        // object.
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            // The first operand takes toAdd's coordinate rather than a computed sum, so no field
            // arithmetic runs for this case.
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        // The result is written into point's own coordinate; toAdd is only read, so passing the
        // same point twice would also overwrite toAdd's fields.
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // These locals alias the coordinate fields, and several calls below (multiply, add,
        // subtract without OutOfPlace) change their receiver in place; the order of the steps is
        // chosen so each value is read before it is overwritten.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, z1 = p.z, z2 = q.z, t1 = p.t, t2 = q.t;
        //9M + 1*a + 1*d
        final GenericFieldElement
        /* (x1*x2) */ a = x1.multiplyOutOfPlace(x2),
        /* (y1*y2) */ b = y1.multiplyOutOfPlace(y2),
        /* (d*t1t2) */ c = t1.multiply(d).multiply(t2),
        /* (z1*z2) */ d = z1.multiply(z2);
        // At this point t1 and z1 have been changed in place into c and d, so they must not be
        // read again as the original coordinates.
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = y1.add(x1).multiply(
                x2.addOutOfPlace(y2)).subtract(a).subtract(b),
        /* f<-d-c */ f = d.subtractOutOfPlace(c),
        /* g<-d+c */ g = d.add(c),
        /* h<-b-(coefficient a)*a */ h = b.subtract(a.multiply(this.a));
        
        // The outputs follow the unified extended formulas X3 = e*f, Y3 = g*h, Z3 = f*g, T3 = e*h;
        // the in-place calls for z and t come last because they destroy f and e.
        p.x = e.multiplyOutOfPlace(f);
        p.y = g.multiplyOutOfPlace(h);
        p.z = f.multiply(g);
        p.t = e.multiply(h);
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint mixedAddPoint(ECPoint point, ECPoint toAdd) {
        // Same neutral-point shortcuts as addPoint.
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // toAdd must already have z = 1, since z2 is never read; a point with any other z gives a
        // wrong sum.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, z1 = p.z, /* z2 == 1 */ t1 = p.t, t2 = q.t;
        //8M + 1*a + 1*d
        final GenericFieldElement
        /* a<-x1*x2 */ a = x1.multiplyOutOfPlace(x2),
        /* b<-y1*y2 */ b = y1.multiplyOutOfPlace(y2),
        /* c<-d*t1t2 */ c = t1.multiply(d).multiply(t2);
        // With z2 = 1 the product z1*z2 is just z1, which saves one multiplication compared with
        // addPoint.
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = x1.add(y1).multiply(x2.addOutOfPlace(y2))
                .subtract(a).subtract(b),
        /* f<-z1-c */ f = z1.subtractOutOfPlace(c),
        /* g<-z1+c */ g = z1.add(c),
        /* h<-b-(coefficient a)*a */ h = b.subtract(a.multiply(this.a));
        
        p.x = e.multiplyOutOfPlace(f);
        p.y = g.multiplyOutOfPlace(h);
        p.z = f.multiply(g);
        p.t = e.multiply(h);
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint scaledAddPoint(ECPoint point, ECPoint toAdd) {
        // Same neutral-point shortcuts as addPoint.
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // Both operands must have z = 1, since neither z is read and z1*z2 is taken as the
        // constant one.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, t1 = p.t, t2 = q.t;
        //7M + 1S + 1*a + 1*d
        final GenericFieldElement
        /* (x1*x2) */ a = x1.multiplyOutOfPlace(x2),
        /* (y1*y2) */ b = y1.multiplyOutOfPlace(y2),
        /* (d*t1t2) */ c = t1.multiply(d).multiply(t2);
        // f and g are built out of place from the cached one so that the constant itself is never
        // changed.
        final PrimeFieldElement
        /* f<-(z1*z2)-c */ f = this.one.subtractOutOfPlace(c);
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = x1.add(y1).multiply(
                x2.addOutOfPlace(y2)).subtract(a).subtract(b),
        /* g<-(z1*z2)+c */ g = this.one.addOutOfPlace(c),
        /* h<-b-(coefficient a)*a */ h = b.subtract(a.multiply(this.a));
        
        p.x = e.multiplyOutOfPlace(f);
        p.y = g.multiplyOutOfPlace(h);
        // With z1 = z2 = 1, f*g = (1-c)(1+c) = 1 - c^2, a square instead of a multiplication; c is
        // squared in place because it is not needed afterwards.
        p.z = this.one.subtractOutOfPlace(c.square()); // f * g
        p.t = e.multiply(h);
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint doublePoint(ECPoint point) {
        // Doubling the neutral point yields the neutral point, so the same object is returned
        // unchanged.
        if (point.isNeutralPoint()) {
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate;
        // t is not read, because the doubling formula only needs x, y and z.
        final GenericFieldElement x = p.x, y = p.y, z = p.z;
        // 4M + 4S + 1*a
        final GenericFieldElement
        /* b<-x^2 */ b = x.squareOutOfPlace(),
        /* c<-y^2 */ c = y.squareOutOfPlace();
        // z.square() overwrites p.z in place; that is harmless because p.z is reassigned below.
        final PrimeFieldElement
        /* h<-2z^2 */ h = this.field.multiplyBy2((PrimeFieldElement) z.square());
        // b and c are used in the sum for e before g = d - c changes d in place; moving g earlier
        // would corrupt f and j.
        final GenericFieldElement
        /* d<-a*b */ d = b.multiplyOutOfPlace(this.a),
        /* e<-(x+y)^2-(b+c) */ e = x.add(y).square().subtract(b.add(c)),
        /* f<-d+c */ f = d.addOutOfPlace(c),
        /* j<-f-h */ j = f.subtractOutOfPlace(h),
        /* g<-d-c */ g = d.subtract(c);
        
        // The result is X3 = e*j, Y3 = f*g, Z3 = f*j, T3 = e*g.
        p.x = e.multiplyOutOfPlace(j);
        p.y = f.multiplyOutOfPlace(g);
        p.z = j.multiply(f);
        p.t = e.multiply(g);
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint scaledDoublePoint(ECPoint point) {
        // Same neutral-point shortcut as doublePoint.
        if (point.isNeutralPoint()) {
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate;
        // The input must have z = 1, because z is not read; 2z^2 then becomes the constant two.
        final GenericFieldElement x = p.x, y = p.y;
        
        // 3M + 4S + 1*a
        final GenericFieldElement
        /* b<-x^2 */ b = x.squareOutOfPlace(),
        /* c<-y^2 */ c = y.squareOutOfPlace(),
        /* d<-a*b */ d = b.multiplyOutOfPlace(this.a);
        final GenericFieldElement
        /* e<-(x+y)^2-(b+c) */ e = y.add(x).square().subtract(b.add(c)),
        /* f<-d+c */ f = d.addOutOfPlace(c),
        /* g<-d-c */ g = d.subtract(c),
        /* h<-f-2 */ h = f.subtractOutOfPlace(two);
        
        // p.z = f^2 - 2f equals f*(f - 2) = f*h, computed with a square so that h can be consumed
        // in place for x.
        p.x = e.multiplyOutOfPlace(h);
        p.y = f.multiplyOutOfPlace(g);
        p.z = f.squareOutOfPlace().subtract(this.field.multiplyBy2((PrimeFieldElement) f));
        p.t = e.multiply(g);
        return point;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint negatePoint(ECPoint point) {
        // Negation maps (x:y:z:t) to (-x:y:z:-t) and changes the coordinate in place; the neutral
        // point (0:1:1:0) stays the same.
        final EdwardsCoordinate c = (EdwardsCoordinate) point.coordinate;
        c.x.negate();
        c.t.negate();
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint scalePoint(ECPoint point) {
        final EdwardsCoordinate c = (EdwardsCoordinate) point.coordinate;
        // A point whose z is already one is returned unchanged and no inversion runs.
        if (!c.z.isOne()) {
            // c.z.invert() may change z in place; scaleBy sets z to a new one right afterwards.
            return this.normalizePoint(point, c.z.invert());
        }
        return point;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final ECPoint normalizePoint(ECPoint p, GenericFieldElement factor) {
        final EdwardsCoordinate c = (EdwardsCoordinate) p.coordinate;
        // x, y and t are multiplied in place by factor, and z is replaced by a new one instead of
        // z*factor, so factor must be the inverse of z for the result to stay on the curve.
        c.x.multiply(factor);
        c.y.multiply(factor);
        c.z = this.field.getOne();
        c.t.multiply(factor);
        return p;
    }

    /**
     * Tests, if the given point equals this curve's neutral point.
     * 
     * @param point - The point to test.
     * @return <code>true</code>, if the given point is this curve's neutral point.
     */
    @Override
    public final boolean isNeutralPoint(ECPoint point) {
        final EdwardsCoordinate c = (EdwardsCoordinate) point.coordinate;
        // This is an equality on the projective representation, so it only matches neutral points
        // whose z is 1.
        return c.equals(this.neutralCoordinate);
    }

    /**
     * Test, if the given coordinate satisfies the equality
     * <code>ax<sup>2</sup> + y<sup>2</sup> = z<sup>2</sup> + dt<sup>2</sup></code> of
     * this curve.
     * 
     * @param coordinate - The coordinate to test.
     * @return <code>true</code>, if the coordinate is valid.
     */
    @Override
    boolean isOnCurve(Coordinate coordinate) {
        // This is the curve equation in extended form, (X/Z, Y/Z) with T = XY/Z, multiplied
        // through by Z^2; it does not check that T*Z equals X*Y.
        final EdwardsCoordinate c = (EdwardsCoordinate) coordinate;
        // ax^2 + y^2
        final GenericFieldElement left = c.x.squareOutOfPlace().multiply(a).add(
                c.y.squareOutOfPlace());
        // z^2 + dt^2
        final GenericFieldElement right = c.z.squareOutOfPlace().add(
                c.t.squareOutOfPlace().multiply(d));
        return left.equals(right);
    }

    /**
     * Copies the neutral point of the curve in a new coordinate.
     * 
     * @return A copy of the neutral point of this curve.
     */
    @Override
    final Coordinate getNeutralCoordinate() {
        // A clone is returned so that callers cannot change the shared neutral coordinate.
        return (Coordinate) this.neutralCoordinate.clone();
    }
    
    /**
     * {@inheritDoc}
     * 
     * @param affinePoint - A java.security.spec.ECPoint representing an affine
     *            coordinate, or <code>null</code> for the neutral point.
     * @return A coordinate in this point's curve.
     */
    @Override
    final Coordinate toCoordinate(java.security.spec.ECPoint affinePoint) {
        // A null affine point is the neutral point.
        if (affinePoint == null) {
            return this.getNeutralCoordinate();
        }
        final PrimeFieldElement x = this.field.newElement(affinePoint.getAffineX()),
                y = this.field.newElement(affinePoint.getAffineY());
        return new EdwardsCoordinate(x, y);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encodePoint(ECPoint point, PointEncoders encoder) {
        PointCompressorDecompressor codec;
        // The codec is created lazily without a lock; two threads may each build one, and either
        // result is acceptable because it depends only on this curve.
        if ((codec = this.pointCodec) == null) {
            codec = this.pointCodec = new PrimeCurvePointCompressor(this);
        }
        // The point is scaled to z = 1 before encoding so that the codec sees affine values.
        point = point.scalePoint();
        return codec.encode(point);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ECPoint decodePoint(byte[] encodedPoint, int length) throws DecodingException {
        PointCompressorDecompressor codec;
        if ((codec = this.pointCodec) == null) {
            codec = this.pointCodec = new PrimeCurvePointCompressor(this);
        }
        return codec.decode(encodedPoint, length);
    }

    /**
     * Uses the Edwards curve equality to recover <code>y<sub>1</sub></code>
     * from the given x coordinate <code>x<sub>1</sub></code>:
     * 
     * <pre>
     * ax_1^2 + y_1^2 = 1 + dx_1^2 y_1^2
     * </pre>
     * 
     * Is equivalent to:
     * 
     * <pre>
     * y_1 = sqrt((ax_1^2 - 1) / (dx_1^2 - 1))
     * </pre>
     * 
     * @param x - The <code>x</code> coordinate to recover the <code>y</code>
     *            coordinate from. It is squared in place.
     * @param yBit - The expected value of the last bit.
     * @return One of the two solutions or <code>null</code>, if the value
     *         <code>x</code> does not yield a <code>y</code> value on this
     *         curve.
     * @see #getPoint(GenericFieldElement, int)
     */
    GenericFieldElement recoverY(GenericFieldElement x, int yBit) {
        // x^2, computed in place
        final GenericFieldElement x2 = x.square();

        // left = a*x^2 - 1 and right = d*x^2 - 1; x2 aliases the caller's x, which is squared in
        // place.
        final GenericFieldElement left = this.a.multiplyOutOfPlace(x2).subtract(this.one);
        final GenericFieldElement right = x2.multiply(this.d).subtract(this.one);

        // With d*x^2 = 1 the quotient is undefined, so no y exists.
        if (right.isZero()) {
            // no solution possible
            return null;
        }
        final GenericFieldElement x_2 = left.divide(right);
        if (x_2 == null) {
            // no solution possible
            return null;
        }
        final GenericFieldElement y = x_2.squareRoot();
        if (y == null) {
            // no solution possible
            return null;
        }
        // check, if the last bit in lsb order matches the given yBit
        final byte[] bytes = y.toByteArray();
        // The lowest bit of the last byte decides the parity, which assumes toByteArray returns
        // big-endian bytes; the negated root has the other parity unless y is zero.
        if ((bytes[bytes.length - 1] & 0x01) != yBit) {
            y.negate();
        }
        return y;
    }
    
    /**
     * Solves the general Edwards curve equality
     * 
     * <pre>
     * ax^2 + y^2 = 1 + dx^2 y^2
     * </pre>
     * 
     * for the other coordinate, given one coordinate <code>x</code>:
     * 
     * <pre>
     * sqrt((x^2 - 1) / (d x^2 - a))
     * </pre>
     * 
     * @param x - The known coordinate.
     * @param yBit - The expected value of the last bit of the result.
     * @return One of the two solutions or <code>null</code>, if no solution
     *         exists.
     */
    final PrimeFieldElement recoverY(PrimeFieldElement x, int yBit) {
        // degree 2
        final PrimeFieldElement x2 = x.squareOutOfPlace();

        // This variant does not change x; left = x^2 - 1 and right = d*x^2 - a.
        final PrimeFieldElement left = x2.subtractOutOfPlace(this.one);
        final PrimeFieldElement right = x2.multiply(this.d).subtract(this.a);

        if (right.isZero()) {
            // no solution possible
            return null;
        }
        final PrimeFieldElement x_2 = left.divide(right);
        final PrimeFieldElement y = x_2.squareRoot();
        if (y == null) {
            // no solution possible
            return null;
        }
        // check, if the last bit in LSB order matches the given yBit
        return y.getBit(0) == yBit ? y : y.negate();
    }
    
    /**
     * Create a new point on this curve, using the given x coordinate
     * <code>x<sub>1</sub></code> and calculating the <code>y</code> coordinate (if
     * possible), such that a valid point on this curve is created.
     * 
     * @param x - The x coordinate of the point to create on this curve.
     * @return A valid point on this curve for the given x, or
     *         <code>null</code>, if no solution is found for the given
     *         <code>x</code> value (if <code>x</code> does not yield a correct
     *         point on this curve).
     */
    @Override
    public ECPoint getPoint(GenericFieldElement x) {
        // x is cloned because recoverY squares its argument in place, and the point still needs
        // the original x; the yBit defaults to 1.
        final GenericFieldElement y = this.recoverY(x.clone(), 1);
        if (y == null) {
            return null;
        }
        return new ECPoint(this, new EdwardsCoordinate(x, y));
    }
    
    /**
     * Create a new point on this curve, using the given x coordinate
     * <code>x<sub>1</sub></code>.
     * 
     * @param x - The x coordinate of the point to create on this curve
     * @param yBit - The expected last bit of the resulting y coordinate.
     * @return A valid point on this curve for the given x and y bit, or
     *         <code>null</code>, if no <code>y</code> is found
     *         for the given <code>x</code> value (if <code>x</code> does not
     *         yield a correct point on this curve).
     */
    @Override
    public ECPoint getPoint(GenericFieldElement x, int yBit) {
        // The clone keeps the caller's x intact for the new coordinate.
        final GenericFieldElement y = this.recoverY(x.clone(), yBit);
        if (y == null) {
            return null;
        }
        return new ECPoint(this, new EdwardsCoordinate(x, y));
    }

    /**
     * Creates a new point on this curve, using the given x coordinate
     * <code>x<sub>1</sub></code> and y coordinate <code>y<sub>1</sub></code> without
     * any validation.
     * 
     * @param x - The x coordinate of the point to create on this curve.
     * @param y - The y coordinate of the point to create on this curve.
     * @return A new point with the given x and y values.
     */
    @Override
    public ECPoint newPoint(GenericFieldElement x, GenericFieldElement y) {
        // The trailing true builds the point without checking that it lies on the curve.
        return new ECPoint(this, new EdwardsCoordinate(x, y), true);
    }

    /**
     * {@inheritDoc}
     * @param obj - The object to compare with
     * @return <code>true</code>, if the given object is an EdwardsCurve over the same
     *         field with the same Edwards curve equation coefficients, <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof lets a UnitAEdwardsCurve equal an EdwardsCurve with a = 1 from this side,
        // while UnitAEdwardsCurve.equals requires its exact class, so the relation is not
        // symmetric.
        if (obj != null && obj instanceof EdwardsCurve) {
            final EdwardsCurve other = (EdwardsCurve) obj;
            result = other.field.equals(this.field)
                    && other.a.equals(this.a) && other.d.equals(this.d);
        }
        return result;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public int hashCode() {
        // The hash uses the same three members as equals.
        return Arrays.hashCode(new Object[]{ this.field, this.a, this.d });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("Ed_E,").append(this.a).append(",").append(this.d).toString();
    }
    
    /**
     * Returns the underlying field.
     * 
     * @return The field this curve is defined over.
     */
    @Override
    public GenericField getField() {
        return this.field;
    }
}
