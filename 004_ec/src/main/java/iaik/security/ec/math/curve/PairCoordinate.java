/*
 * Coordinate of a CompositeCurve point: a pair of points, one per component curve, in the curves'
 * order. There is no single X or Y, so those accessors throw and the denominator is null. Scaling,
 * equality and hashing depend on the two component points, and every copy holds clones of both.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.Pair;
import iaik.security.ec.math.field.GenericFieldElement;

final class PairCoordinate implements Coordinate {

    final Pair<ECPoint, ECPoint> pair;

    PairCoordinate(ECPoint p, ECPoint q) {
        this.pair = Pair.newInstance(p, q);
    }

    @Override
    public final GenericFieldElement getX() {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    @Override
    public final GenericFieldElement getY() {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    @Override
    public final GenericFieldElement getDenominator() {
        return null;
    }

    @Override
    public final boolean isScaled() {
        // The coordinate is scaled only when both component points are.
        return (this.pair.getFirst().isScaled() &&
                this.pair.getSecond().isScaled());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        PairCoordinate other = (PairCoordinate)obj;
        return this.pair.equals(other.pair);
    }

    @Override
    public final int hashCode() {
        return this.pair.hashCode();
    }

    /**
     * Builds a new pair from clones of both component points instead of the points themselves;
     * clone and cloneCoordinate both return this copy.
     */
    private PairCoordinate copy() {
        return new PairCoordinate(this.pair.getFirst().clone(), this.pair.getSecond().clone());
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public final Coordinate cloneCoordinate() {
        return copy();
    }

    @Override
    public final String toString() {
        return new StringBuilder("(").append(this.pair.getFirst()).append(", ")
                .append(this.pair.getSecond()).append(")")
                .toString();
    }
}
