package iaik.security.ec.math.field;

import iaik.security.ec.math.common.Pair;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides prime fields whose prime is computed from two given integers <code>a</code> and
 * <code>b</code>.<br/>
 * 
 */
@SuppressWarnings("javadoc")
public final class PrimeFieldSumABFactory {
  
  /**
   * Concurrent cache to store field representations.
   */
  private static final ConcurrentHashMap<Pair<BigInteger, BigInteger>, AbstractPrimeField> cache =
      new ConcurrentHashMap<>();

  /**
   * Returns the prime field whose prime is computed from the specified integers.
   *
   * @param a
   *          The first integer defining the prime.
   * @param b
   *          The second integer defining the prime.
   * @return The prime field for the prime defined by a and b.
   */
  public static AbstractPrimeField getField(final BigInteger a, final BigInteger b) {
    if (a == null || b == null) {
      throw new NullPointerException("a and b must not be null!");
    }
    // Cache entries are keyed on the pair (a, b) rather than on the prime, so two different pairs
    // that yield the same prime are cached separately.
    Pair<BigInteger, BigInteger> key = Pair.newInstance(a, b);
    AbstractPrimeField result = cache.get(key);

    if (result == null) {
      AbstractPrimeField prev = null;

      BigInteger prime = QuadraticNormField.norm(a, b);
      // The computed prime must pass a probable-prime test with certainty 100, otherwise an
      // IllegalArgumentException is thrown.
      if (!prime.isProbablePrime(100)) {
        throw new IllegalArgumentException("Given a and b do not give a prime!");
      }
      // Primes of up to 4 bits (at most 15) go through the prime factory; larger ones get a
      // PrimeFieldDefinition built from a and b.
      if (prime.bitLength() > 4) {
        prev = new QuadraticNormField(a, b);
      }
      else {
        prev = PrimeFieldByPrimeFactory.getField(prime);
      }

      // The first instance stored wins, so concurrent callers all get the same field for a given
      // pair.
      result = cache.putIfAbsent(key, prev);
      if (result == null) { // no field was previously in the cache
        result = prev; // use the field
      }
    }
    return result;
  }

  /**
   * Hidden constructor.
   */
  private PrimeFieldSumABFactory() {
    // Hidden constructor.
  }
}
