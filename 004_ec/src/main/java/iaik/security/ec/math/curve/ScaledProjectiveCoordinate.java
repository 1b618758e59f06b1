/*
 * Adds a fourth element to the Jacobian coordinate. Equality treats two coordinates as equal when
 * X/C and Y/(C·Z) agree, checked by cross-multiplication, so different stored values can be equal.
 * One copy method clones all four elements, and every copy and clone method returns it.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

/**
 * Point coordinate (X : Y : Z : C) that carries an additional denominator C.
 */
final class ScaledProjectiveCoordinate extends JacobianCoordinate {

    GenericFieldElement denominator;

    /**
     * The <code>denominator</code> must have a non-<code>null</code> value.
     */
    ScaledProjectiveCoordinate(GenericFieldElement x, GenericFieldElement y, GenericFieldElement z,
            GenericFieldElement denominator) {
        super(x, y, z);
        this.denominator = denominator;
    }

    /**
     * Affine input: Z and C are both set to one, so X and Y are exactly the stored values.
     */
    ScaledProjectiveCoordinate(GenericFieldElement x, GenericFieldElement y) {
        super(x, y, x.getField().getOne());
        denominator = x.getField().getOne();
    }

    @Override
    public final String toString() {
        return new StringBuilder("(").append(this.x).append(" : ").append(this.y).append(" : ").append(this.z).append(
                " : ").append(this.denominator).append(")").toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != ScaledProjectiveCoordinate.class) {
            return false;
        }
        ScaledProjectiveCoordinate other = (ScaledProjectiveCoordinate)o;
        GenericFieldElement t, e, f;
        // Checks X·C' = X'·C, which means X/C = X'/C' when both denominators are non-zero; for
        // example (X = 2, C = 1) and (X = 4, C = 2) pass.
        if (this.x.multiplyOutOfPlace(other.denominator).equals(other.x.multiplyOutOfPlace(this.denominator)) != true) {
            return false;
        }
        // Checks Y·C'·Z' = Y'·C·Z. e and f are fresh products, so multiplying into them leaves the
        // stored elements unchanged.
        e = this.denominator.multiplyOutOfPlace(this.z);
        f = other.denominator.multiplyOutOfPlace(other.z);
        t = f.multiply(this.y);
        return t.equals(e.multiply(other.y));
    }

    /**
     * The copy holds clones of all four elements; copyJacobian, copy2, cloneCoordinate and clone
     * all return it.
     */
    public final ScaledProjectiveCoordinate copy() {
        return new ScaledProjectiveCoordinate(this.x.clone(), this.y.clone(), this.z.clone(),
                this.denominator.clone());
    }

    @Override
    public final GenericFieldElement getDenominator() {
        return this.denominator;
    }

    @Override
    public final JacobianCoordinate copyJacobian() {
        return copy();
    }

    public final CoordinateState copy2() {
        return copy();
    }

    @Override
    public final Coordinate cloneCoordinate() {
        return copy();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
