/*
 * Holds shared BigInteger constants from -2 to 8 and a few BigDecimal values, each a single static
 * final instance.
 */
package iaik.security.ec.common;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Frequently used constant numbers.
 */
public final class Constants {

  /**
   * Each value is built once; BIG_0 and BIG_1 reuse the library's ZERO and ONE rather than new
   * instances.
   */
  public static final BigInteger BIG_M2 = BigInteger.valueOf(-2);
  public static final BigInteger BIG_M1 = BigInteger.valueOf(-1);
  public static final BigInteger BIG_0 = BigInteger.ZERO;
  public static final BigInteger BIG_1 = BigInteger.ONE;
  public static final BigInteger BIG_2 = BigInteger.valueOf(2);
  public static final BigInteger BIG_3 = BigInteger.valueOf(3);
  public static final BigInteger BIG_4 = BigInteger.valueOf(4);
  public static final BigInteger BIG_5 = BigInteger.valueOf(5);
  public static final BigInteger BIG_6 = BigInteger.valueOf(6);
  public static final BigInteger BIG_7 = BigInteger.valueOf(7);
  public static final BigInteger BIG_8 = BigInteger.valueOf(8);

  /**
   * This is an alias of BigDecimal.ONE for decimal arithmetic.
   */
  public static final BigDecimal BIG_DECIMAL_1 = BigDecimal.ONE;

  /** The error bound of {@link Util#sqrt(BigInteger)}. */
  public static final BigDecimal a = new BigDecimal("1E-40");

  /** The divisor 2 of the Newton step in {@link Util#sqrt(BigInteger)}. */
  public static final BigDecimal c = BigDecimal.valueOf(2);

  /**
   * The private constructor keeps this final, static-only class from being instantiated.
   */
  private Constants() {
  }
}
