package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Constant tables of the field arithmetic: bit masks and the primes of the fields with a special
 * reduction.
 */
final class FieldTables {

  /** intMasks[n] has the lowest n bits set (n = 0..32). */
  static final int[] intMasks = new int[33];

  /** longMasks[n] has the lowest n bits set (n = 0..64). */
  static final long[] longMasks = new long[65];

  static {
    // Java uses only the low six bits of a long shift count, so 1L << 64 would give 1L. Entry 64
    // is therefore set separately.
    for (int i = 0; i < 64; i++) {
      // For example, longMasks[3] = 7 and longMasks[0] = 0.
      longMasks[i] = (1L << i) - 1;
    }
    longMasks[64] = -1L;
    for (int i = 0; i <= 32; i++) {
      // The cast keeps the low 32 bits, so intMasks[32] = -1 with all bits set.
      intMasks[i] = (int) longMasks[i];
    }
  }

  /** NIST P-192: 2^192 - 2^64 - 1. */
  static final BigInteger P192 = new BigInteger("fffffffffffffffffffffffffffffffeffffffffffffffff", 16);

  /** NIST P-224: 2^224 - 2^96 + 1. */
  static final BigInteger P224 = new BigInteger("ffffffffffffffffffffffffffffffff000000000000000000000001", 16);

  /** 2^255 - 19 (RFC 7748). */
  static final BigInteger PSEUDO_MERSENNE = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));

  /** NIST P-256: 2^256 - 2^224 + 2^192 + 2^96 - 1. */
  static final BigInteger P256 = new BigInteger(
      "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);

  /** NIST P-384: 2^384 - 2^128 - 2^96 + 2^32 - 1. */
  static final BigInteger P384 = BigInteger.ONE.shiftLeft(384).subtract(BigInteger.ONE.shiftLeft(128))
      .subtract(BigInteger.ONE.shiftLeft(96)).add(BigInteger.ONE.shiftLeft(32)).subtract(BigInteger.ONE);

  /** 2^448 - 2^224 - 1 (RFC 7748). */
  static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224))
      .subtract(BigInteger.ONE);

  /** NIST P-521: 2^521 - 1. */
  static final BigInteger P521 = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);

  private FieldTables() {
  }
}
