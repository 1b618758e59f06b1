package iaik.security.ec.common;

import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldElement;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.ECFieldFp;

/**
 * Recomputes the coefficient b of a curve over a prime field that was generated verifiably at
 * random from a seed (ANSI X9.62, SEC 1 section 3.1.3).
 */
final class SeedHasher {

  private SeedHasher() {
  }

  /**
   * Derives r from the seed and returns a square root of a^3 / r mod p, which equals b or p - b for
   * a curve generated from this seed; -1 if there is none.
   */
  static BigInteger hash(final Field field, final BigInteger a, final byte[] seed, final MessageDigest digest) {
    final BigInteger p = ((ECFieldFp) field).getP();
    final int t = p.bitLength();
    final int hashLen = digest.getDigestLength() << 3;
    // s full digest blocks follow W0, which holds the other h bits. A 160-bit p with SHA-1 gives s
    // = 0 and h = 160; a 256-bit p gives s = 1 and h = 96.
    final int s = (t - 1) / hashLen;
    final int h = t - s * hashLen;
    digest.reset();
    // W0: the rightmost h bits of H(seed) with the leftmost of them cleared
    BigInteger w = new BigInteger(1, digest.digest(seed)).and(BigInteger.ONE.shiftLeft(h - 1).subtract(BigInteger.ONE));
    final BigInteger z = new BigInteger(1, seed);
    final BigInteger mod = BigInteger.ONE.shiftLeft(seed.length << 3);
    for (int j = 1; j <= s; j++) {
      // seed + j wraps modulo 2^(8 * seed length), keeping the seed's width.
      final byte[] sj = Util.intToOctetString(z.add(BigInteger.valueOf(j)).mod(mod), seed.length);
      w = w.shiftLeft(hashLen).or(new BigInteger(1, digest.digest(sj)));
    }
    final BigInteger r = w.mod(p);
    if (r.signum() == 0) {
      // r = 0 has no inverse; -1 reports it like a missing root.
      return Constants.BIG_M1;
    }
    final FieldElement root = (FieldElement) field.newElement(a.pow(3).multiply(r.modInverse(p)).mod(p)).squareRoot();
    return root == null ? Constants.BIG_M1 : root.toBigInteger();
  }
}
