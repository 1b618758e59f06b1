package iaik.security.ec.math.curve;

/**
 * The forms of the curve equation.
 */
public enum CurveTypes {
  /** y^2 = x^3 + ax + b (y^2 + xy = x^3 + ax^2 + b over binary fields) */
  WEIERSTRASS,
  /** by^2 = x^3 + ax^2 + x */
  MONTGOMERY,
  /** ax^2 + y^2 = 1 + dx^2y^2 */
  TWISTED_EDWARDS
}
