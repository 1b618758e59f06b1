package iaik.security.ec.math.field;

/**
 *
 * This class provides utility functions for {@link BinaryField}s
 */
final class BinaryFieldParams {

  /**
   * Gets the polynomial that defines the standard reduction polynomial P of a binary Field with
   * degree m.
   */
  public static BinaryPolynomial getReductionPolynomial(int m) {
    final int pIdx = indexOfDegree(m);
    // The extra slot is left at 0, adding the constant term. Example: 163 gives the bits 163, 7,
    // 6, 3, 0, that is x^163 + x^7 + x^6 + x^3 + 1.
    final int[] bits = new int[polynomialTerms[pIdx].length + 1];
    System.arraycopy(polynomialTerms[pIdx], 0, bits, 0, polynomialTerms[pIdx].length);
    return BinaryPolynomial.fromBitIndices(bits);
  }

  /**
   * Gets the exponents of the middle terms of the standard reduction polynomial of degree m.
   * 
   * @param m The degree of the reduction polynomial.
   * @return The exponents of the middle terms, highest first.
   */
  public static int[] getMidTerms(final int m) {
    final int pIdx = indexOfDegree(m);
    // Two entries mean a trinomial with a single middle term. Otherwise the entry is a pentanomial
    // with three middle terms.
    if(polynomialTerms[pIdx].length == 2){
      return new int[]{polynomialTerms[pIdx][1]};
    }
    return new int[]{polynomialTerms[pIdx][1], polynomialTerms[pIdx][2], polynomialTerms[pIdx][3]};
  }

  /**
   * Gets the index in the table for the given degree m.
   */
  private static int indexOfDegree(int m) {
    int idx;
    // The indices must match the row order of polynomialTerms. Any degree not listed throws.
    switch (m) {
      case 163:
        idx = 0;
        break;
      case 193:
        idx = 1;
        break;
      case 233:
        idx = 2;
        break;
      case 283:
        idx = 3;
        break;
      case 409:
        idx = 4;
        break;
      case 571:
        idx = 5;
        break;
      default:
        throw new IllegalArgumentException("invalid degree for a standardized reduction polynomial!");
    }
    return idx;
  }

  /**
   * Determines whether the degree is one of 163, 233, 283, 409 and 571.
   * 
   * @param degree
   *          The degree of the field of interest.
   * @return true if the degree is one of these, false otherwise.
   */
  static boolean isStandardDegree(final int degree) {
    // This set differs from the degrees in the table: 193 has a table entry but is not reported
    // here.
    return(degree == 163 || degree == 233 || degree == 283 || degree == 409 || degree == 571);
  }

  /**
   * Exponents of the reduction polynomials: the degree first, followed by the middle terms.
   */
  private static final int[][] polynomialTerms = new int[][]{
    {
      163, 7, 6, 3},
    {
      193, 15},
    {
      233, 74},
    {
      283, 12, 7, 5},
    {
      409, 87},
    {
      571, 10, 5, 2}};
}
