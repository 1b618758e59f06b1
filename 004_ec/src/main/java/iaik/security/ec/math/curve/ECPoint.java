package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.FieldElement;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class represents a point on an elliptic curve over a binary or prime
 * field. Points are validated during construction unless validation is
 * explicitly disabled.
 * 
 * 
 */
public final class ECPoint implements Cloneable {

    /**
     * Global switch to enable/disable point operations with in place coordinate
     * arguments.
     */
    private static Boolean functionsInPlace = Boolean.FALSE;
    /**
     * The curve on which this point lies.
     */
    private final EllipticCurve curve;
    /**
     * The coordinate of this point.
     */
    Coordinate coordinate;

    /**
     * Build a new point on the given curve with the given coordinate. The point
     * will be validated during construction, so it is guaranteed that it lies
     * on an elliptic curve.
     * 
     * @param curve
     *            The curve on which this point should lie.
     * @param coord
     *            The coordinate of the point.
     */
    ECPoint(EllipticCurve curve, Coordinate coord) {
        this(curve, coord, true);
    }

    /**
     * Build a new point on the given curve with the given coordinate.
     * 
     * @param curve
     *            The curve on which this point should lie.
     * @param coord
     *            The coordinate of the point.
     * @param check
     *            <code>true</code> iff the validity of the point should be
     *            checked (costly).
     */
    ECPoint(EllipticCurve curve, Coordinate coord, boolean check) {
        // The check may be skipped (as clone does) when the coordinate is already known to lie on
        // the curve, since testing it is costly.
        if (check && !curve.isOnCurve(coord)) {
            throw new IllegalArgumentException(coord + " is not a valid point "
              + "on curve " + curve + "!");
        }
        this.curve = curve;
        this.coordinate = coord;
    }

    /**
     * Provide access to the curve used in this point.
     * 
     * @return The curve used in this point.
     */
    public final EllipticCurve getCurve() {
        return this.curve;
    }

    /**
     * Add this point by the given summand.
     * 
     * @param p2
     *            The summand.
     * @return The sum of the point.
     */
    public final ECPoint addPoint(ECPoint p2) {
        return this.curve.addPoint(this, p2);
    }

    /**
     * Add this point by the given summand. This method uses the best computing
     * method for point addition if one summand is scaled ( z = 1, affine) and
     * the other one not.
     * 
     * @param p2
     *            The summand.
     * @return The sum of the point.
     */
    public final ECPoint mixedAddPoint(ECPoint p2) {
        if (functionsInPlace.booleanValue()) {
            // In-place mode makes this point take the result's coordinate, so the caller keeps the
            // same object even if the curve returns a different one, such as a new neutral point.
            Coordinate coordinate = this.curve.mixedAddPoint(this, p2).getCoordinate();
            this.coordinate = coordinate;
            return this;
        } else {
            return this.curve.mixedAddPoint(this, p2);
        }
    }

    /**
     * Subtract the given point from this point.
     * 
     * @param p2
     *            The subtrahend.
     * @return The difference of the points.
     */
    public final ECPoint subtractPoint(ECPoint p2) {
        return this.curve.subtractPoint(this, p2);
    }

    /**
     * compute the negation of this point (NegationPoint).
     *
     */
    public final ECPoint negatePoint() {
        return this.curve.negatePoint(this);
    }

    /**
     * Subtract the given point from this point. This method uses the best
     * computing method for point subtraction if one point is scaled ( z = 1,
     * affine) and the other one not.
     * 
     * @param p2
     *            The subtrahend.
     * @return The difference of the points.
     */
    public final ECPoint mixedSubtractPoint(ECPoint p2) {
        return this.curve.mixedSubtractPoint(this, p2);
    }

    /**
     * Double this point.
     * 
     * @return The doubled point.
     */
    public final ECPoint doublePoint() {
        return this.curve.doublePoint(this);
    }

    /**
     * Multiply this point by the given scalar.
     *
     * @param k The scalar.
     * @return This point times the scalar.
     */
    public final ECPoint multiplyPoint(BigInteger k) {
        if (functionsInPlace.booleanValue()) {
            Coordinate newCoordinate = this.curve.multiplyPoint(this, k).getCoordinate();
            this.coordinate = newCoordinate;
            return this;
        }
        return this.curve.multiplyPoint(this, k);
    }

    /**
     * Scale this point (z = 1).
     * 
     * @return The scaled point.
     */
    public final ECPoint scalePoint() {
        return this.curve.scalePoint(this);
    }

    /**
     * Returns true if this point was scaled (z=1) or false otherwise.
     * 
     * @return True if this point is scaled.
     */
    public final boolean isScaled() {
        return this.coordinate.isScaled();
    }

    public final Coordinate getCoordinate() {
        if (this.coordinate != null) {
            // A copy is returned so that changes to it do not affect this point's coordinate.
            return this.coordinate.cloneCoordinate();
        }
        return null;
    }

    /**
     * Checks if this point is the neutral point.
     * 
     * @return True if this point is neutral.
     */
    public final boolean isNeutralPoint() {
        return this.curve.isNeutralPoint(this);
    }

    /**
     * Set this point to the neutral point.
     * 
     * @return The neutral point.
     */
    public final ECPoint setNeutralPoint() {
        Coordinate neutralCoordinate = this.curve.getNeutralCoordinate();
        this.coordinate = neutralCoordinate;
        return this;
    }

    /**
     * Convert this point in java.security.spec.ECPoint format. The point will
     * be automatically scaled.
     * 
     * @return This point in java.security.spec.ECPoint format.
     */
    public final java.security.spec.ECPoint toJDKECPoint() {
        // The JDK point type holds two integers, so only curves whose coordinates fit in one
        // integer each can be converted.
        if (  this.curve.getClass() == CompositeCurve.class
                || this.curve.getField() instanceof ExtensionField) {
            throw new UnsupportedOperationException(
              "Cannot convert points of curves over extension fields to JDK format!");
        }
        if (isNeutralPoint()) {
            return java.security.spec.ECPoint.POINT_INFINITY;
        }
        // Scaling changes this point's own coordinate, so calling this method turns the point into
        // affine form as a side effect.
        this.scalePoint();
        FieldElement x = (FieldElement) coordinate.getX();
        FieldElement y = (FieldElement) coordinate.getY();
        return new java.security.spec.ECPoint(x.toBigInteger(), y.toBigInteger());
    }
    
    /**
     * Encode this elliptic curve point.
     * 
     * @param encoder
     *            The point encoding method.
     * @return A byte array containing the encoded point.
     */
    public final byte[] encodePoint(final PointEncoders encoder) {
        return this.curve.encodePoint(this, encoder);
    }
    
    /**
     * Encode this elliptic curve point with the curve's default encoding.
     * 
     * @return A byte array containing the encoded point.
     */
    public final byte[] encodePoint() {
        return this.curve.encodePoint(this);
    }

    /**
     * A <code>hashCode</code> value according to this elliptic curve point.
     * 
     * @return This curve point's hash code.
     */
    @Override
    public final int hashCode() {
        // Every neutral point hashes to the curve's hash, whatever its coordinates, which keeps
        // this in line with equals.
        if (isNeutralPoint()) {
            return this.curve.hashCode();
        }
        // Points are scaled before hashing so that different projective forms of the same point
        // give the same hash. This changes the point's stored coordinate.
        scalePoint();
        return Arrays.hashCode(new Object[]{this.curve,
                    this.coordinate});
    }

    /**
     * Compares this point with the given object for equality.
     * 
     * @param obj
     *            The object to compare this elliptic curve point with.
     * @return <code>true</code> iff <code>obj</code> references the same point.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this){
            // Identical references are obviously equal.
            return true;
        }
        if (obj == null || obj.getClass() != ECPoint.class) {
            return false;
        }
        ECPoint other = (ECPoint) obj;
        if (!this.curve.equals(other.curve)) {
            return false;
        }
        boolean isNeutralPoint = this.isNeutralPoint();
        if (isNeutralPoint != other.isNeutralPoint()) {
            return false;
        }
        // Two neutral points count as equal whatever their coordinates. Other points are compared
        // by coordinate, which assumes both sides are in the same representation.
        if (!isNeutralPoint
                && (this.coordinate != other.coordinate)
                && !this.coordinate.equals(other.coordinate)) {
            return false;
        }
        return true;
    }

    @Override
    public final ECPoint clone() {
        return new ECPoint(this.curve,
                this.coordinate != null ? this.coordinate.cloneCoordinate() : null, false);
    }

    @Override
    public final String toString() {
        if (isNeutralPoint()) {
            return "neutral";
        }
        return this.coordinate.toString();
    }

    /**
     * Set the global switch to enable/disable point operations with in place coordinate
     * arguments through the ECPoint.
     *
     * @param value switch if all elliptic curve functions shall be made in
     * place.
     */
    public static void allFunctionsInPlace(boolean value) {
        // This is a global switch that affects every ECPoint in the JVM. It is a plain static
        // field with no synchronisation.
        functionsInPlace = Boolean.valueOf(value);
    }
}
