package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * This class represents an Edwards curve over some prime field, with the property that
 * it is an Edwards curve where the <code>a</code> coefficient is set to 1.
 *
 */
final class UnitAEdwardsCurve extends EdwardsCurve {
    
    /**
     * Creates a new curve with <code>a</code> coefficient set to 1.
     * 
     * @param field - The field this curve should be defined on.
     * @param d - The coefficient <code>d</code>.
     * @param coFactor - The cofactor of the subgroup.
     * @param auxPoint - The auxiliary base point.
     */
    UnitAEdwardsCurve(AbstractPrimeField field, BigInteger d, BigInteger coFactor, Coordinate auxPoint) {
        // a is fixed to 1, so the base constructor's check against a equal to d forbids d = 1.
        super(field, Constants.BIG_1, d, coFactor, auxPoint);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final ECPoint addPoint(ECPoint point, ECPoint toAdd) {
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // This is the same as the base formula with the multiplication by a dropped, since a = 1;
        // the in-place aliasing rules are the same.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, z1 = p.z, z2 = q.z, t1 = p.t, t2 = q.t;
        //9M + 1*d
        final GenericFieldElement
        /* (x1*x2) */ a = x1.multiplyOutOfPlace(x2),
        /* (y1*y2) */ b = y1.multiplyOutOfPlace(y2),
        /* (d*t1t2) */ c = t1.multiply(d).multiply(t2),
        /* (z1*z2) */ d = z1.multiply(z2);
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = y1.add(x1).multiply(
                x2.addOutOfPlace(y2)).subtract(a).subtract(b),
        /* f<-d-c */ f = d.subtractOutOfPlace(c),
        /* g<-d+c */ g = d.add(c),
        /* h<-b-a */ h = b.subtract(a);
        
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
    public final ECPoint mixedAddPoint(ECPoint point, ECPoint toAdd) {
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // toAdd must have z = 1, since z2 is never read.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, z1 = p.z,
                /* z2 = 1 */ t1 = p.t, t2 = q.t;
        //8M + 1*d
        final GenericFieldElement
        /* a<-x1*x2 */ a = x1.multiplyOutOfPlace(x2),
        /* b<-y1*y2 */ b = y1.multiplyOutOfPlace(y2),
        /* c<-d*t1t2 */ c = t1.multiply(d).multiply(t2);
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = x1.add(y1).multiply(x2.addOutOfPlace(y2))
                .subtract(a).subtract(b),
        /* f<-z1-c */ f = z1.subtractOutOfPlace(c),
        /* g<-z1+c */ g = z1.add(c),
        /* h<-b-a */ h = b.subtract(a);
        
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
    public final ECPoint scaledAddPoint(ECPoint point, ECPoint toAdd) {
        if (toAdd.isNeutralPoint()) {
            return point;
        }
        if (point.isNeutralPoint()) {
            point.coordinate = toAdd.getCoordinate();
            return point;
        }
        
        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate,
                q = (EdwardsCoordinate) toAdd.coordinate;
        // Both operands must have z = 1, because their z values are not read.
        final GenericFieldElement x1 = p.x, x2 = q.x, y1 = p.y, y2 = q.y, t1 = p.t, t2 = q.t;
        //7M + 1S + 1*d
        final GenericFieldElement
        /* (x1*x2) */ a = x1.multiplyOutOfPlace(x2),
        /* (y1*y2) */ b = y1.multiplyOutOfPlace(y2),
        /* (d*t1t2) */ c = t1.multiply(d).multiply(t2);
        final PrimeFieldElement
        /* f<-(z1*z2)-c */ f = this.one.subtractOutOfPlace(c);
        final GenericFieldElement
        /* e<-(x1+y1)*(x2+y2)-a-b */ e = x1.add(y1).multiply(x2.addOutOfPlace(y2))
                .subtract(a).subtract(b),
        /* g<-(z1*z2)+c */ g = this.one.addOutOfPlace(c),
        /* h<-b-a */ h = b.subtract(a);
        
        p.x = e.multiplyOutOfPlace(f);
        p.y = g.multiplyOutOfPlace(h);
        // f*g = (1-c)(1+c) = 1 - c^2 when both z values are one.
        p.z = this.one.subtractOutOfPlace(c.square()); // f * g
        p.t = e.multiply(h);
        return point;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final ECPoint doublePoint(ECPoint point) {
        if (point.isNeutralPoint()) {
            return point;
        }

        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate;
        final GenericFieldElement x = p.x, y = p.y, z = p.z;
        // 4M + 4S
        final GenericFieldElement
        /* b<-x^2 */ b = x.squareOutOfPlace(),
        /* c<-y^2 */ c = y.squareOutOfPlace();
        // z is squared in place; p.z is reassigned below.
        final PrimeFieldElement
        /* h<-2z^2 */ h = this.field.multiplyBy2((PrimeFieldElement) z.square());
        // With a = 1, d = a*b is just b, so b takes its place; g changes b in place, so it must
        // come after e and f.
        final GenericFieldElement
        /* e<-(x+y)^2-b-c */ e = x.add(y).square().subtract(b).subtract(c),
        /* f<-b+c         */ f = b.addOutOfPlace(c),
        /* g<-b-c         */ g = b.subtract(c),
        /* m<-f-h         */ m = f.subtractOutOfPlace(h);
        
        p.x = e.multiplyOutOfPlace(m);
        p.y = f.multiplyOutOfPlace(g);
        p.z = m.multiply(f);
        p.t = e.multiply(g);
        return point;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final ECPoint scaledDoublePoint(ECPoint point) {
        if (point.isNeutralPoint()) {
            return point;
        }

        final EdwardsCoordinate p = (EdwardsCoordinate) point.coordinate;
        // The input must have z = 1; 2z^2 becomes the constant two.
        final GenericFieldElement x = p.x, y = p.y;

        // 3M + 4S
        final GenericFieldElement
        /* b<-x^2 */ b = x.squareOutOfPlace(),
        /* c<-y^2 */ c = y.squareOutOfPlace(),
        /* f<-b+c */ f = b.addOutOfPlace(c);
        final GenericFieldElement
        /* e<-(x+y)^2-b-c */ e = y.add(x).square().subtract(f),
        /* g<-b-c   */ g = b.subtract(c),
        /* h<-f-2   */ h = f.subtractOutOfPlace(this.two);
        
        p.x = e.multiplyOutOfPlace(h);
        p.y = f.multiplyOutOfPlace(g);
        // f^2 - 2f = f*(f - 2), the z of f*h.
        p.z = f.squareOutOfPlace().subtract(this.field.multiplyBy2((PrimeFieldElement) f));
        p.t = e.multiply(g);
        return point;
    }
    
    /**
     * Test, if the given coordinate satisfies the equality
     * <code>x<sup>2</sup> + y<sup>2</sup> = z<sup>2</sup> + dt<sup>2</sup></code> of
     * this curve.
     * 
     * @param coordinate - The coordinate to test.
     * @return <code>true</code>, if the coordinate is valid.
     */
    @Override
    final boolean isOnCurve(Coordinate coordinate) {
        // Same extended-coordinate check as the base class, with a = 1 so x^2 is not multiplied.
        final EdwardsCoordinate c = (EdwardsCoordinate) coordinate;
        // x^2 + y^2
        final GenericFieldElement left = c.x.squareOutOfPlace().add(
                c.y.squareOutOfPlace());
        // z^2 + dt^2
        final GenericFieldElement right = c.z.squareOutOfPlace().add(
                c.t.squareOutOfPlace().multiply(d));
        return left.equals(right);
    }
    
    /**
     * Uses the "simplified" Edwards curve (unit <code>a</code>) equality to recover
     * <code>y<sub>1</sub></code> from the given x coordinate
     * <code>x<sub>1</sub></code>:
     * 
     * <pre>
     * x_1^2 + y_1^2 = 1 + dx_1^2 y_1^2
     * </pre>
     * 
     * Is equivalent to:
     * 
     * <pre>
     * y_1 = sqrt((x_1^2 - 1) / (dx_1^2 - 1))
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
    @Override
    final GenericFieldElement recoverY(GenericFieldElement x, int yBit) {
        // x^2, computed in place
        final GenericFieldElement x2 = x.square(),
                left = x2.subtractOutOfPlace(this.one),
                right = this.d.multiplyOutOfPlace(x2).subtract(this.one);
        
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
        // Same parity rule as the base class: if the lowest bit differs from yBit, the other root
        // is taken.
        if ((bytes[bytes.length - 1] & 0x01) != yBit) {
            y.negate();
        }
        return y;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        // An exact class match is required, so a plain EdwardsCurve with a = 1 never equals this
        // curve from this side; hashCode is inherited and hashes field, a and d.
        if (obj != null && obj.getClass() == UnitAEdwardsCurve.class) {
            final UnitAEdwardsCurve other = (UnitAEdwardsCurve) obj;
            result = other.field.equals(this.field)
                    && other.d.equals(this.d);
        }
        return result;
    }
}
