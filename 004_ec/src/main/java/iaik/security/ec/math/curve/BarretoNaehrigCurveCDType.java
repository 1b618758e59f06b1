package iaik.security.ec.math.curve;

/**
 * The choice of c and d of a Barreto-Naehrig curve y^2 = x^3 + b with b = c^4 + d^6 or b = c^6 + 4d^4
 * (Pereira et al.).
 */
public enum BarretoNaehrigCurveCDType {
  /**
   * C4D6 selects b = c^4 + d^6, and C64D4 selects b = c^6 + 4d^4.
   */
  C4D6, C64D4
}
