package iaik.security.ec.math.field;

/**
 * Inversion and division in a field; both work in place on their first argument.
 *
 * @param <T> the element type
 */
interface Inverter<T extends FieldElement> {

  T invert(T a);

  /**
   * The binary implementation also inverts b in place.
   */
  T divide(T a, T b);
}
