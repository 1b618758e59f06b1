package iaik.security.ec.math.field;

import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides construction of prime fields for given primes with generic and specialized
 * implementations.<br/>
 * 
 */
@SuppressWarnings("javadoc")
public final class PrimeFieldByPrimeFactory {
  
  /**
   * The concurrent map used to store prime fields according to their primes.
   */
  private static final ConcurrentHashMap<BigInteger, AbstractPrimeField> cache =
      new ConcurrentHashMap<>();

  /**
   * The primes for which a specialized field of the same bit length exists.
   */
  private static final HashSet<BigInteger> primes;

  /**
   * Initializes the set of prime integers.
   */
  static {
    primes = new HashSet<>();
    primes.add(FieldTables.P192);
    primes.add(FieldTables.P224);
    primes.add(FieldTables.P384);
    primes.add(FieldTables.PSEUDO_MERSENNE);
    primes.add(FieldTables.P256);
    primes.add(FieldTables.P448);
    primes.add(FieldTables.P521);
  }

  /**
   * Returns a prime field of order p, where p is the prime given as the second component of the
   * specified ASN.1 sequence.
   *
   * @param primeFp
   *          The ASN.1 sequence containing the prime.
   * @return The prime field of order p.
   * @throws IllegalArgumentException
   *           if the prime does not fulfill the given conditions.
   */
  public static AbstractPrimeField getField(final SEQUENCE primeFp) {
    // The prime is taken from component index 1. If that value is not a BigInteger, the cast
    // throws.
    BigInteger prime = (BigInteger) primeFp.getComponentAt(1).getValue();
    return getField(prime);
  }

  /**
   * Returns a prime field for the specified prime.
   *
   * @param prime
   *          The prime to create the field with.
   * @return The field implementation for the specified prime.
   * @throws IllegalArgumentException
   *           if the prime does not fulfill the given conditions.
   */
  public static AbstractPrimeField getField(final BigInteger prime) {
    if (prime == null) {
      throw new NullPointerException("prime must not be null!");
    }

    AbstractPrimeField result = cache.get(prime);
    if (result == null) {
      AbstractPrimeField prev = null;
      // Primes in this set are served by the bit-length factory, which returns the specialized
      // field for that length.
      if (primes.contains(prime)) {
        prev = PrimeFieldByBitLengthFactory.getField(prime.bitLength());
      }
      if (prev == null) {
        // Any prime not in the set must pass a probable-prime test with certainty 100; a failure
        // throws with the value shown in hex.
        if (!prime.isProbablePrime(100)) {
          throw new IllegalArgumentException(prime.toString(16) + " is not a prime!");
        }
        if (SpecialModulusField.isSpecialModulus(prime)) {
          // The special-form constructor may still reject the prime, and in that case the generic
          // field is used instead.
          try {
            prev = new SpecialModulusField(prime);
          }
          catch (IllegalArgumentException iae) {
            // fall through, we cannot construct the special form field, because the prime
            // does not match the pre-requisites
          }
        }
        if (prev == null) {
          prev = new WindowedPrimeField(prime);
        }
      }
      // The first instance stored wins, so concurrent callers all get the same field for a given
      // prime.
      result = cache.putIfAbsent(prime, prev);
      if (result == null) { // no field was previously in the cache
        result = prev; // use the field
      }
    }
    return result;
  }

  /**
   * Hidden constructor.
   */
  private PrimeFieldByPrimeFactory() {
    // Hidden constructor.
  }
}
