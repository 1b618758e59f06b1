package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides construction of prime fields of a given bit length with generic and specialized
 * implementations.<br/>
 * 
 */
@SuppressWarnings("javadoc")
public final class PrimeFieldByBitLengthFactory {
  
  /**
   * The concurrent map used to store prime fields according to their bit lengths.
   */
  private static final ConcurrentHashMap<Integer, AbstractPrimeField> cache =
      new ConcurrentHashMap<>();

  /**
   * Returns a prime field of the specified bit length. If no specialized field exists for the bit
   * length, the field is induced by a random prime generated using a new {@link SecureRandom}.
   *
   * @param bitLength
   *          The bit length of the prime generating the field (with most significant bit equal 1).
   * @return A prime field induced by a prime of specified bit length.
   */
  public static AbstractPrimeField getField(final int bitLength) {
    return getField(bitLength, new SecureRandom());
  }

  /**
   * Returns a prime field of the specified bit length. If no specialized field exists for the bit
   * length, the field is induced by a random prime generated using the given random number
   * generator.
   *
   * @param bitLength
   *          The bit length of the prime generating the field (with most significant bit equal 1).
   * @param random
   *          The source of random data for generating the random prime.
   * @return A prime field induced by a prime of specified bit length.
   */
  public static AbstractPrimeField getField(final int bitLength, Random random) {
    // The cache is checked first; on a hit, the random source is never used.
    AbstractPrimeField result = cache.get(bitLength);
    if (random == null) {
      random = new SecureRandom();
    }
    if (result == null) {
      AbstractPrimeField prev = null;
      // Only these bit lengths map to specialized fields; any other length gets a random prime.
      switch (bitLength) {
        case 192: {
          prev = NistP192Field.getInstance();
          break;
        }
        case 224: {
          prev = NistP224Field.getInstance();
          break;
        }
        case 255: {
          prev = PseudoMersennePrimeField.getInstance();
          break;
        }
        case 256: {
          prev = NistP256Field.getInstance();
          break;
        }
        case 384: {
          prev = NistP384Field.getInstance();
          break;
        }
        case 448: {
          prev = P448Field.getInstance();
          break;
        }
        case 521: {
          prev = NistP521Field.getInstance();
          break;
        }
      }
      if (prev == null) {
        // This creates a probable prime of exactly bitLength bits with certainty 100. It throws
        // ArithmeticException when bitLength is below 2.
        prev = new WindowedPrimeField(new BigInteger(bitLength,
                                                    100,
                                                    random));
      }
      // putIfAbsent makes concurrent callers end up with one shared instance. A random prime stays
      // cached, so later calls for the same length return that field whatever random source they
      // pass.
      result = cache.putIfAbsent(bitLength, prev);
      if (result == null) { // no field was previously in the cache
        result = prev; // use the field
      }
    }
    return result;
  }

  /**
   * Hidden constructor.
   */
  private PrimeFieldByBitLengthFactory() {
    // Hidden constructor.
  }
}
