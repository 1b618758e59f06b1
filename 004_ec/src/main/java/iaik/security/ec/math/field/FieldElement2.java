package iaik.security.ec.math.field;

/**
 * Common result type of Reducer.reduce, and it is Cloneable.
 */
interface FieldElement2 extends Cloneable {
}
