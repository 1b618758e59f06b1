/*
 * Hands out QuadraticExtensionField instances and keeps one per pair of prime field and quadratic
 * non-residue, so repeated requests with equal keys return the same object. Every overload ends in
 * the (AbstractPrimeField, BigInteger) version: BigInteger primes first become prime fields
 * through PrimeFieldByPrimeFactory, int non-residues are widened with BigInteger.valueOf, and
 * calls without a non-residue get one from QuadraticExtensionField.findQuadraticNonResidue.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.math.common.Pair;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

public final class QuadraticExtensionFieldByPrimeFactory
{
    // created fields are cached per prime field and non-residue
    private static final ConcurrentHashMap<Pair<AbstractPrimeField, BigInteger>, QuadraticExtensionField> cache = new ConcurrentHashMap<>();

    public static QuadraticExtensionField getField(final AbstractPrimeField primeField,
            final BigInteger quadraticNonResidue)
    {
        Pair<AbstractPrimeField, BigInteger> key = Pair.newInstance(primeField,
                quadraticNonResidue);
        QuadraticExtensionField field = cache.get(key);
        if (field == null) {
            field = new QuadraticExtensionField(primeField, quadraticNonResidue);
            // putIfAbsent lets only the first writer store its field; a thread that loses the race
            // drops its own instance and returns the stored one instead.
            QuadraticExtensionField inserted = cache.putIfAbsent(key, field);
            if (inserted != null) {
                field = inserted;
            }
        }
        return field;
    }

    public static QuadraticExtensionField getField(final BigInteger prime,
            final BigInteger quadraticNonResidue)
    {
        AbstractPrimeField primeField = PrimeFieldByPrimeFactory.getField(prime);
        return getField(primeField, quadraticNonResidue);
    }

    public static QuadraticExtensionField getField(final BigInteger prime,
            final int quadraticNonResidue)
    {
        return getField(prime, BigInteger.valueOf(quadraticNonResidue));
    }

    public static QuadraticExtensionField getField(final BigInteger prime)
    {
        AbstractPrimeField primeField = PrimeFieldByPrimeFactory.getField(prime);
        return getField(primeField);
    }

    public static QuadraticExtensionField getField(final AbstractPrimeField primeField)
    {
        return getField(primeField, QuadraticExtensionField.findQuadraticNonResidue(primeField));
    }

    private QuadraticExtensionFieldByPrimeFactory()
    {
        // private constructor for utility class
    }
}
