package iaik.security.ec.math.field;

/**
 * Reduces a polynomial product modulo the field polynomial.
 *
 * @param <T> the type of the reduced result
 */
interface Reducer<T extends FieldElement2> {

  /**
   * Reduces the unreduced product a modulo the field polynomial into a field element.
   */
  T reduce(BinaryPolynomial a);
}
