package iaik.security.ec.math.curve;

import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicField;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * Elliptic curve in short Weierstrass form whose points are represented in Jacobian coordinates.
 */
class AbstractJacobianCurve extends AbstractCurve {

    /**
     * Factor by which the x-coordinate of a point is multiplied to obtain its image under the curve's efficient
     * endomorphism, or <tt>null</tt> if there is none.
     */
    private PrimeFieldElement mEndomorphismFactor;
    /**
     * The value belonging to the curve's efficient endomorphism, or <tt>null</tt> if there is none.
     */
    private BigInteger mEndomorphismOrder;

    /**
     * Creates a new curve instance over a prime field without an efficient endomorphism.
     */
    AbstractJacobianCurve(AbstractPrimeField primeField, PrimeFieldElement a, PrimeFieldElement b,
            BigInteger groupOrder, JacobianCoordinate neutralPoint) {
        this(primeField, a, b, groupOrder, neutralPoint, null, null);
    }

    /**
     * Creates a new curve instance over a prime field. The endomorphism is only enabled if both
     * <tt>endoFactor</tt> and <tt>endoOrder</tt> are given.
     */
    AbstractJacobianCurve(AbstractPrimeField primeField, PrimeFieldElement a, PrimeFieldElement b,
            BigInteger groupOrder, JacobianCoordinate neutralPoint, BigInteger endoFactor, BigInteger endoOrder) {
        super(primeField, a, b, groupOrder, neutralPoint, DefaultEndomorphism.INSTANCE);
        // Only a complete pair enables the endomorphism. If either value is null both fields stay
        // null, so fromEcPoint throws and getCofactor returns null.
        if (endoFactor == null || endoOrder == null) {
            mEndomorphismFactor = null;
            mEndomorphismOrder = null;
        } else {
            // The factor becomes a field element once here, so fromEcPoint can multiply by it
            // directly.
            mEndomorphismFactor = primeField.newElement(endoFactor);
            mEndomorphismOrder = endoOrder;
        }
    }

    /**
     * Creates a new curve instance over a prime field from integer coefficients. The endomorphism is only enabled if
     * both <tt>endoFactor</tt> and <tt>endoOrder</tt> are given.
     */
    AbstractJacobianCurve(AbstractPrimeField primeField, BigInteger a, BigInteger b, BigInteger groupOrder,
            JacobianCoordinate neutralPoint, BigInteger endoFactor, BigInteger endoOrder) {
        super(primeField, a, b, groupOrder, neutralPoint);
        // Same rule as above: both endomorphism values are given, or neither is stored.
        if (endoFactor == null || endoOrder == null) {
            mEndomorphismFactor = null;
            mEndomorphismOrder = null;
        } else {
            mEndomorphismFactor = primeField.newElement(endoFactor);
            mEndomorphismOrder = endoOrder;
        }
    }

    AbstractJacobianCurve(ExtensionField extensionField, ExtensionFieldElement a, ExtensionFieldElement b,
            BigInteger coFactor, JacobianCoordinate neutralPoint, Endomorphism endo) {
        super(extensionField, a, b, coFactor, neutralPoint, endo);
        // Curves over an extension field never store an endomorphism factor, so fromEcPoint always
        // throws for them.
        mEndomorphismFactor = null;
        mEndomorphismOrder = null;
    }


    /**
     * Adds b to a for any z of either point and returns a, which holds the sum. b is only read.
     */
    @Override
    public ECPoint addPoint(ECPoint a, ECPoint b) {
        // P + P = 2P, P + (-P) = O
        if (b.isNeutralPoint()) {
            return a;
        }
        if (a.isNeutralPoint()) {
            // A neutral a simply takes over b's coordinate; nothing is computed.
            a.coordinate = b.getCoordinate();
            return a;
        }
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        JacobianCoordinate bState = (JacobianCoordinate) b.coordinate;
        PrimeCharacteristicFieldElement ax = (PrimeCharacteristicFieldElement) aState.x;
        PrimeCharacteristicFieldElement ay = (PrimeCharacteristicFieldElement) aState.y;
        GenericFieldElement az = aState.z;
        PrimeCharacteristicFieldElement bx = (PrimeCharacteristicFieldElement) bState.x;
        PrimeCharacteristicFieldElement by = (PrimeCharacteristicFieldElement) bState.y;
        GenericFieldElement bz = bState.z;
        // Every product involving a coordinate of a is taken out of place, so a still holds its
        // input when the doubling case below calls doublePoint(a).
        GenericFieldElement azSq = az.squareOutOfPlace();
        GenericFieldElement bzSq = bz.squareOutOfPlace();
        // al = aState.x * bState.z^2
        PrimeCharacteristicFieldElement al = ax.multiplyOutOfPlace(bzSq);
        // bl = bState.x * aState.z^2
        PrimeCharacteristicFieldElement bl = bx.multiplyOutOfPlace(azSq);
        // ay = aState.y * bState.z^3
        ay = ay.multiplyOutOfPlace(bz);
        ay.multiply(bzSq);
        // by = bState.y * aState.z^3
        by = by.multiplyOutOfPlace(az);
        by.multiply(azSq);
        // h = bl - al = (bState.x * aState.z^2) - (aState.x * bState.z^2)
        PrimeCharacteristicFieldElement h = bl.subtract(al);
        // h2 = (2h)^2 = 4h^2 and hCb = h * h2 = 4h^3. For h = 3 these are 36 and 108.
        PrimeCharacteristicFieldElement h2 = h.multiplyBy2OutOfPlace();
        h2.square();
        PrimeCharacteristicFieldElement hCb = h.multiplyOutOfPlace(h2);
        // r = 2 * (by - ay) = 2 * ((bState.y * aState.z^3) - (aState.y * bState.z^3))
        PrimeCharacteristicFieldElement r = by.subtract(ay);
        // The factor 2 in r and the factor 4 in h2 give x scaled by 4, y by 8 and z by 2 in
        // Jacobian terms. That is the same point.
        r.multiplyBy2();
        // v = al * h2 = (aState.x * bState.z^2) * h2
        PrimeCharacteristicFieldElement v = al.multiply(h2);
        // newX = r**2 - hCb - 2*v
        GenericFieldElement newX = r.squareOutOfPlace();
        newX.subtract(hCb);
        newX.subtract(v.multiplyBy2OutOfPlace());
        // newY = r*(v - newX) - 2 * ay * hCb
        GenericFieldElement newY = v.subtract(newX);
        newY.multiply(r);
        PrimeCharacteristicFieldElement y1hCb = ay.multiply(hCb);
        y1hCb.multiplyBy2();
        newY.subtract(y1hCb);
        if (h.isZero()) {
            if (r.isZero()) {
                return doublePoint(a);
            }
            return getNeutralPoint();
        }
        // newZ = ((aState.z + bState.z)^2 - aState.z^2 - bState.z^2) * h
        GenericFieldElement newZ = az.add(bz);
        // (az + bz)^2 - az^2 - bz^2 = 2*az*bz, so newZ = 2*az*bz*h. For az = 2 and bz = 3 the
        // bracket is 25 - 4 - 9 = 12.
        newZ.square();
        newZ.subtract(azSq);
        newZ.subtract(bzSq);
        newZ.multiply(h);
        // apply new coordinates
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    /**
     * Like addPoint, but b must have z = 1, which removes every multiplication by b's z. The sum
     * is written into a.
     */
    @Override
    public ECPoint mixedAddPoint(ECPoint a, ECPoint b) {
        // P + P = 2P, P + (-P) = O
        if (b.isNeutralPoint()) {
            return a;
        }
        if (a.isNeutralPoint()) {
            a.coordinate = b.getCoordinate();
            return a;
        }
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        JacobianCoordinate bState = (JacobianCoordinate) b.coordinate;
        PrimeCharacteristicFieldElement ax = (PrimeCharacteristicFieldElement) aState.x;
        PrimeCharacteristicFieldElement ay = (PrimeCharacteristicFieldElement) aState.y;
        PrimeCharacteristicFieldElement az = (PrimeCharacteristicFieldElement) aState.z;
        PrimeCharacteristicFieldElement bx = (PrimeCharacteristicFieldElement) bState.x;
        PrimeCharacteristicFieldElement by = (PrimeCharacteristicFieldElement) bState.y;
        // bl = bState.x * aState.z^2
        PrimeCharacteristicFieldElement azSq = az.squareOutOfPlace();
        PrimeCharacteristicFieldElement bl = bx.multiplyOutOfPlace(azSq);
        // bt = bState.y * aState.z^3
        PrimeCharacteristicFieldElement bt = by.multiplyOutOfPlace(az);
        bt.multiply(azSq);
        // h = bl - ax
        PrimeCharacteristicFieldElement h = bl.subtract(ax);
        // i = (2h)^2 = 4h^2 and j = h * i = 4h^3, matching h2 and hCb in addPoint.
        PrimeCharacteristicFieldElement h2 = h.squareOutOfPlace();
        PrimeCharacteristicFieldElement i = h2.multiplyByPowerOf2OutOfPlace(2);
        PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(i);
        PrimeCharacteristicFieldElement r = bt.subtract(ay);
        r.multiplyBy2();
        // v = ax * i
        PrimeCharacteristicFieldElement v = ax.multiply(i);
        // newX = r**2 - j - 2*v
        PrimeCharacteristicFieldElement newX = r.squareOutOfPlace();
        newX.subtract(j);
        newX.subtract(v.multiplyBy2OutOfPlace());
        // newY = r*(v - newX) - 2 * aState.y * j
        PrimeCharacteristicFieldElement newY = v.subtract(newX);
        newY.multiply(r);
        // ay is a's own y-coordinate multiplied in place, just as ax was for v. After this step a
        // no longer holds its input.
        PrimeCharacteristicFieldElement y1j = ay.multiply(j);
        y1j.multiplyBy2();
        newY.subtract(y1j);
        if (h.isZero()) {
            if (r.isZero()) {
                // b has z = 1, so a copy of it can be doubled with the scaled formula
                b = (ECPoint) b.clone();
                // The copy keeps the caller's b unchanged. a cannot be doubled instead, because
                // its x and y were overwritten above.
                return scaledDoublePoint(b);
            }
            return getNeutralPoint();
        }
        // newZ = (aState.z + h)^2 - azSq - h2
        PrimeCharacteristicFieldElement newZ = az.add(h);
        // (az + h)^2 - az^2 - h^2 = 2*az*h. For az = 1 and h = 2 this is 9 - 1 - 4 = 4.
        newZ.square();
        PrimeCharacteristicFieldElement azSqPlusH2 = azSq.add(h2);
        newZ.subtract(azSqPlusH2);
        // apply new coordinates
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    /**
     * Computes a - b as a + (-b) with the mixed formulas. b must have z = 1 and is never modified.
     */
    @Override
    public ECPoint mixedSubtractPoint(ECPoint a, ECPoint b) {
        // P - (-P) = 2P, P - P = O
        if (b.isNeutralPoint()) {
            return a;
        }
        if (a.isNeutralPoint()) {
            // -b is built from a clone, so the caller's b keeps its sign.
            ECPoint result = negatePoint((ECPoint) b.clone());
            a.coordinate = result.coordinate;
            return a;
        }
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        JacobianCoordinate bState = (JacobianCoordinate) b.coordinate;
        PrimeCharacteristicFieldElement ax = (PrimeCharacteristicFieldElement) aState.x;
        PrimeCharacteristicFieldElement ay = (PrimeCharacteristicFieldElement) aState.y;
        PrimeCharacteristicFieldElement az = (PrimeCharacteristicFieldElement) aState.z;
        PrimeCharacteristicFieldElement bx = (PrimeCharacteristicFieldElement) bState.x;
        PrimeCharacteristicFieldElement by = (PrimeCharacteristicFieldElement) bState.y;
        // bl = bState.x * aState.z^2
        PrimeCharacteristicFieldElement azSq = az.squareOutOfPlace();
        PrimeCharacteristicFieldElement bl = bx.multiplyOutOfPlace(azSq);
        // bt = bState.y * aState.z^3
        PrimeCharacteristicFieldElement bt = by.multiplyOutOfPlace(az);
        bt.multiply(azSq);
        // h = bl - ax
        PrimeCharacteristicFieldElement h = bl.subtract(ax);
        PrimeCharacteristicFieldElement h2 = h.squareOutOfPlace();
        PrimeCharacteristicFieldElement i = h2.multiplyByPowerOf2OutOfPlace(2);
        PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(i);
        // the y-coordinate of b is negated
        PrimeCharacteristicFieldElement r = bt.negate().subtract(ay);
        r.multiplyBy2();
        PrimeCharacteristicFieldElement v = ax.multiply(i);
        // newX = r**2 - j - 2*v
        PrimeCharacteristicFieldElement newX = r.squareOutOfPlace();
        newX.subtract(j);
        newX.subtract(v.multiplyBy2OutOfPlace());
        // newY = r*(v - newX) - 2 * aState.y * j
        PrimeCharacteristicFieldElement newY = v.subtract(newX);
        newY.multiply(r);
        PrimeCharacteristicFieldElement y1j = ay.multiply(j);
        y1j.multiplyBy2();
        newY.subtract(y1j);
        if (h.isZero()) {
            if (r.isZero()) {
                // b has z = 1, so a negated copy of it can be doubled with the scaled formula
                b = negatePoint((ECPoint) b.clone());
                return scaledDoublePoint(b);
            }
            return getNeutralPoint();
        }
        // newZ = (aState.z + h)^2 - azSq - h2
        PrimeCharacteristicFieldElement newZ = az.add(h);
        // As in mixedAddPoint this gives 2*az*h.
        newZ.square();
        PrimeCharacteristicFieldElement azSqPlusH2 = azSq.add(h2);
        newZ.subtract(azSqPlusH2);
        // apply new coordinates
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    /**
     * Both a and b must have z = 1. Then x and y are affine values that can be compared directly,
     * and all products with z drop out.
     */
    @Override
    public ECPoint scaledAddPoint(ECPoint a, ECPoint b) {
        if (b.isNeutralPoint()) {
            return a;
        } else if (a.isNeutralPoint()) {
            a.coordinate = b.getCoordinate();
            return a;
        }
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        JacobianCoordinate bState = (JacobianCoordinate) b.coordinate;
        GenericFieldElement aX = aState.x;
        GenericFieldElement aY = aState.y;
        // Equal x means b is a or -a. Equal y doubles the point; otherwise the sum is the neutral
        // point.
        if (aX.equals(bState.x)) {
            if (aY.equals(bState.y)) {
                return scaledDoublePoint(a);
            }
            return a.setNeutralPoint();
        }
        // both points have z = 1
        PrimeCharacteristicFieldElement bX = (PrimeCharacteristicFieldElement) bState.x;
        PrimeCharacteristicFieldElement bY = (PrimeCharacteristicFieldElement) bState.y;
        PrimeCharacteristicFieldElement h = bX.subtractOutOfPlace(aX);
        PrimeCharacteristicFieldElement h2 = h.squareOutOfPlace();
        // multiplyByPowerOf2 works on h2 in place, so hCb is 4h^2 and h2 is not read again. For h
        // = 3: 9 becomes 36.
        PrimeCharacteristicFieldElement hCb = h2.multiplyByPowerOf2(2);
        // This is taken out of place because hCb is later overwritten by v and h later becomes
        // newZ.
        PrimeCharacteristicFieldElement hCbXv = h.multiplyOutOfPlace(hCb);
        PrimeCharacteristicFieldElement r = bY.subtractOutOfPlace(aY);
        r.multiplyBy2();
        PrimeCharacteristicFieldElement v = hCb.multiply(aX);
        GenericFieldElement newX = r.squareOutOfPlace();
        newX.subtract(hCbXv);
        newX.subtract(v.multiplyBy2OutOfPlace());
        // compute updated y-coordinate
        GenericFieldElement newY = v.subtract(newX);
        newY.multiply(r);
        PrimeCharacteristicFieldElement y1hCb = hCbXv.multiply(aY);
        y1hCb.multiplyBy2();
        newY.subtract(y1hCb);
        // new z is 2 * h
        PrimeCharacteristicFieldElement newZ = h.multiplyBy2();
        // apply new coordinates
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    /**
     * Doubles a in place for any coefficient a and any z, and returns a.
     */
    @Override
    public ECPoint doublePoint(ECPoint a) {
        // check if point is neutral point
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) aState.z;
        // A zero z marks the neutral point, whose double is itself.
        if (z.isZero()) {
            return a;
        }
        PrimeCharacteristicFieldElement aY = (PrimeCharacteristicFieldElement) aState.y;
        PrimeCharacteristicFieldElement aX = (PrimeCharacteristicFieldElement) aState.x;
        // xSq = aState.x**2
        PrimeCharacteristicFieldElement xSq = aX.squareOutOfPlace();
        // y4 = aState.y**4
        PrimeCharacteristicFieldElement ySq = aY.squareOutOfPlace();
        PrimeCharacteristicFieldElement y4 = ySq.squareOutOfPlace();
        // zSq = aState.z**2
        PrimeCharacteristicFieldElement zSq = z.squareOutOfPlace();
        // comp1 = 2 * ((aState.x + aState.y**2)**2 - aState.x**2 - aState.y**4)
        PrimeCharacteristicFieldElement comp1 = aX.add(ySq);
        // This yields 4*x*y^2 from one squaring. For x = 2 and y = 1: (2 + 1)^2 - 4 - 1 = 4,
        // doubled to 8.
        comp1.square();
        comp1.subtract(xSq);
        comp1.subtract(y4);
        comp1.multiplyBy2();
        // comp2 = 3 * aState.x**2 + a * aState.z**4
        PrimeCharacteristicFieldElement comp2 = xSq.multiplyBy3OutOfPlace();
        // coeffA may be any value here. The a = 0 subclass drops this term entirely.
        comp2.add(elementOps.multiply(zSq.squareOutOfPlace(), coeffA));
        // new x
        PrimeCharacteristicFieldElement newX = comp2.squareOutOfPlace();
        newX.subtract(comp1.multiplyBy2OutOfPlace());
        // newY = (comp1 - newX)*comp2 - 8*y**4
        PrimeCharacteristicFieldElement newY = comp1.subtract(newX);
        newY.multiply(comp2);
        newY.subtract(y4.multiplyByPowerOf2(3));
        // newZ = (aState.y + aState.z)**2 - ySq - zSq
        PrimeCharacteristicFieldElement newZ = aY.add(z);
        // (y + z)^2 - y^2 - z^2 = 2yz. A point with y = 0 therefore doubles to z = 0, the neutral
        // point.
        newZ.square();
        newZ.subtract(ySq);
        newZ.subtract(zSq);
        // apply new coordinates and return
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    /**
     * Doubles a point whose z is 1. The term a*z^4 becomes a and 2yz becomes 2y, which saves the z
     * powers.
     */
    @Override
    public ECPoint scaledDoublePoint(ECPoint a) {
        // check if point is neutral point
        if (a.isNeutralPoint()) {
            return a;
        }
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) aState.y;
        PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) aState.x;
        // xSq = aState.x**2
        PrimeCharacteristicFieldElement xSq = x.squareOutOfPlace();
        // y4 = aState.y**4
        PrimeCharacteristicFieldElement ySq = y.squareOutOfPlace();
        PrimeCharacteristicFieldElement y4 = ySq.squareOutOfPlace();
        // comp1 = 2 * ((aState.x + aState.y**2)**2 - xSq - y4)
        PrimeCharacteristicFieldElement comp1 = x.add(ySq);
        comp1.square();
        comp1.subtract(xSq);
        comp1.subtract(y4);
        comp1.multiplyBy2();
        // comp2 = 3 * xSq + a, since aState.z = 1
        PrimeCharacteristicFieldElement comp2 = xSq.multiplyBy3OutOfPlace();
        comp2 = elementOps.add(comp2, coeffA);
        // new x
        PrimeCharacteristicFieldElement newX = comp2.squareOutOfPlace();
        newX.subtract(comp1.multiplyBy2OutOfPlace());
        // newY = (comp1 - newX)*comp2 - 8*y**4
        PrimeCharacteristicFieldElement newY = comp1.subtract(newX);
        newY.multiply(comp2);
        newY.subtract(y4.multiplyByPowerOf2(3));
        // new z = 2 * (aState.y)
        PrimeCharacteristicFieldElement newZ = y.multiplyBy2();
        // apply new coordinates and return a
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    @Override
    public final ECPoint negatePoint(ECPoint a) {
        // negate a.y and return a
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        // Negating only y gives -P in Jacobian coordinates. The neutral point keeps z = 0 and so
        // stays neutral.
        aState.y.negate();
        return a;
    }

    @Override
    public final ECPoint fromEcPoint(ECPoint a) {
        // check that the factor is available
        if (mEndomorphismFactor == null) {
            throw new IllegalArithmeticalOperationException("No efficient endomorphism on this curve!");
        }
        // (x, y, z) -> (factor * x, y, z)
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        // Scaling X scales the affine x = X/z^2 by the same factor, so z need not be 1 here. The
        // point is changed in place.
        aState.x.multiply(mEndomorphismFactor);
        return a;
    }

    @Override
    public final BigInteger getCofactor() {
        // null if the curve has no efficient endomorphism
        return mEndomorphismOrder;
    }

    @Override
    public final boolean isNeutralPoint(ECPoint a) {
        // the neutral point has z = 0
        CoordinateState aState = (CoordinateState) a.coordinate;
        // Only z is tested; x and y of a neutral coordinate may hold any value.
        return aState.z.isZero();
    }

    /**
     * Sets z to 1 by multiplying x by z^2 and y by z^3. The point stays the same only if the given
     * z is the inverse of the point's z.
     */
    @Override
    ECPoint normalizePoint(ECPoint a, GenericFieldElement z) {
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        GenericFieldElement aX = aState.x;
        GenericFieldElement aY = aState.y;
        // zSq = z**2
        GenericFieldElement zSq = z.squareOutOfPlace();
        // calculate new coordinates
        GenericFieldElement newX = aX.multiply(zSq);
        GenericFieldElement newY = aY.multiply(zSq);
        newY.multiply(z);
        // apply new coordinates
        aState.x = newX;
        aState.y = newY;
        aState.z = getPrimeField().getOne();
        return a;
    }

    /**
     * A Jacobian point (X, Y, Z) stands for (X/Z^2, Y/Z^3). Multiplying y^2 = x^3 + ax + b by Z^6
     * gives the test below without any inversion.
     */
    @Override
    boolean isOnCurve(Coordinate coordinate) {
        // check if point is neutral point
        JacobianCoordinate aState = (JacobianCoordinate) coordinate;
        PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) aState.z;
        if (z.isZero()) {
            return true;
        }
        PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) aState.x;
        GenericFieldElement y = aState.y;
        // ySq = aState.y**2
        GenericFieldElement ySq = y.squareOutOfPlace();
        // zSq = aState.z**2
        PrimeCharacteristicFieldElement zSq = z.squareOutOfPlace();
        // xSq = aState.x**2
        GenericFieldElement xSq = x.squareOutOfPlace();
        // rightHandSide = aState.x^3 + a * aState.x * aState.z^4 + b * aState.z^6
        GenericFieldElement rightHandSide = elementOps.multiplyOutOfPlace(x, coeffA);
        // (a*X + b*Z^2) * Z^2 * Z^2 = a*X*Z^4 + b*Z^6.
        rightHandSide.add(elementOps.multiplyOutOfPlace(zSq, coeffB));
        rightHandSide.multiply(zSq);
        rightHandSide.multiply(zSq);
        xSq.multiply(x);
        rightHandSide.add(xSq);
        return ySq.equals(rightHandSide);
    }

    /**
     * Any z = 0 marks the neutral point; x and y are both set to one.
     */
    JacobianCoordinate createNeutralCoordinate() {
        PrimeCharacteristicField field = getPrimeField();
        return new JacobianCoordinate(field.getOne(), field.getOne(), field.getZero());
    }

    JacobianCoordinate createJacobianCoordinate(GenericFieldElement x, GenericFieldElement y) {
        return new JacobianCoordinate(x, y);
    }

    @Override
    public String toString() {
        return "Jacobian " + super.toString();
    }

    @Override
    Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
        return createJacobianCoordinate(x, y);
    }

    @Override
    Coordinate getNeutralCoordinate() {
        return createNeutralCoordinate();
    }
}
