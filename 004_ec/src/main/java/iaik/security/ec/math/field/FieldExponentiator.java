/*
 * Raises a generic field element to a power, with the exponent given either as a BigInteger or as
 * an int.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

interface FieldExponentiator {

    GenericFieldElement power(final GenericFieldElement base, final BigInteger exp);

    GenericFieldElement power(final GenericFieldElement base, final int exp);
}
