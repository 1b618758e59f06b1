package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * Represents the constants required by the Frobenius pth power map on a given sextic field
 * extension of a quadratic extension. <br/>
 * <p>
 * Denote by \sigma the unique non-trivial automorphism on F_p, and let F_{p^2} := F_p(u), u^2 =
 * \beta \in F_p \setminus \{ a^2 | a \in F_p \} (\sigma acts on the coefficients of elements of
 * F_{p^2} in the canonical representation w.r.t. {1, u}).
 * </p>
 * <p>
 * Let \xi \in F_{p^2} be the non-residue used to construct the sextic extension and \lambda :=
 * \xi^{(p-1)/6}. The Frobenius map acts on a_i \omega^i as
 * </p>
 * <p>
 * a_i \omega^i \in F_p^6 \hookrightarrow \sigma(a_i) \lambda^i \xi^i \omega^i \in F_p^6.
 * </p>
 * <p>
 * This class provides the needed constants, i.e. powers of \xi^{(p-1)/6}, their norms in F_p and
 * their products, so that the Frobenius map can be carried out by multiplications with these
 * constants.
 * </p>
 *
 */
public final class FrobeniusSexticExtensionOverQuadraticConstants {

  /**
   * The powers 1, ..., 5 of \xi^{(p-1)/6}, where \xi is the non-residue.
   */
  private final QuadraticExtensionFieldElement[] powers;

  /**
   * The powers 1, ..., 4 of the norm in F_p of \xi^{(p-1)/6}.
   */
  private final PrimeFieldElement[] norms;

  /**
   * The combined constants, i.e. the powers multiplied by the norms.
   */
  private final QuadraticExtensionFieldElement[] constants;

  /**
   * Creates a new instance of <code>FrobeniusSexticExtensionOverQuadraticConstants</code> for a
   * given sextic extension of a quadratic extension of the specified prime field, using the
   * specified non-residue to construct the field.
   *
   * @param primeFieldOrder
   *          The order of the prime field.
   * @param nonResidue
   *          The non-residue used to construct the field.
   */
  FrobeniusSexticExtensionOverQuadraticConstants(final BigInteger primeFieldOrder,
                                                 final QuadraticExtensionFieldElement nonResidue) {
    BigInteger primeFieldOrder_ = primeFieldOrder;
    // The division by 6 truncates, giving floor((p - 1) / 6).
    BigInteger qm1OverSix = primeFieldOrder_.subtract(Constants.BIG_1).divide(Constants.BIG_6);
    // The exponentiation is applied to a clone rather than to the argument itself.
    QuadraticExtensionFieldElement nonResidue_ = nonResidue.clone();
    QuadraticExtensionFieldElement sixthRoot = nonResidue_.exponentiate(qm1OverSix);

    powers = new QuadraticExtensionFieldElement[5];

    // The table holds powers[k] = lambda^(k+1). Entries 3 and 5 are built as lambda^2 * lambda and
    // lambda^4 * lambda, and entry 4 as the square of lambda^2.
    powers[0] = sixthRoot.clone();
    powers[1] = powers[0].squareOutOfPlace();
    powers[2] = powers[1].multiplyOutOfPlace(powers[0]);
    powers[3] = powers[1].squareOutOfPlace();
    powers[4] = powers[3].multiplyOutOfPlace(powers[0]);

    norms = new PrimeFieldElement[4];

    // The table holds norms[k] = N^(k+1), where N is the norm of lambda.
    norms[0] = sixthRoot.getNorm();
    norms[1] = norms[0].squareOutOfPlace();
    norms[2] = norms[1].multiplyOutOfPlace(norms[0]);
    norms[3] = norms[1].squareOutOfPlace();

    constants = new QuadraticExtensionFieldElement[powers.length];
    for (int i = constants.length - 1; i >= 0; --i) {
      // Each constant uses the norm at index i % 3, so constants[3] uses norms[0] and constants[4]
      // uses norms[1]; norms[3] is never used here.
      constants[i] = powers[i].multiplyByBaseOutOfPlace(norms[i % 3]);
    }
  }

  /**
   * Multiplies the specified field element in place by the specified constant.
   *
   * @param arg
   *          The argument to multiply in place by the choosen default root.
   * @param type
   *          Selects the constant table: 1 for the powers, 2 for the norms, otherwise the
   *          combined constants.
   * @param index
   *          The one-based index of the constant within the selected table.
   * @return The specified argument multiplied in place.
   */
  public final ExtensionFieldElement multiplyWithConstant(final ExtensionFieldElement arg,
                                                          final int type,
                                                          final int index) {
    // The index is one-based. The norms table has 4 entries and the other two tables have 5, so an
    // index of 0 or past the end throws ArrayIndexOutOfBoundsException. Any type other than 1 or 2
    // selects the combined constants.
    switch (type) {
      case 1: {
        arg.multiply(powers[index - 1]);
        break;
      }
      case 2: {
        arg.multiplyByBase(norms[index - 1]);
        break;
      }
      default: {
        arg.multiply(constants[index - 1]);
        break;
      }
    }
    return arg;
  }
}
