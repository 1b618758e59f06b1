/*
 * Reduces values modulo the P-256 prime for the shared prime-field arithmetic by folding high
 * words instead of dividing. reduceShifted takes a nine-word value and folds word 8 into the low
 * eight words. reduceProduct folds words 8 to 15 into the low eight words using the congruence in
 * the class comment. It then corrects the signed final carry with a precomputed multiple of p and,
 * in most cases, finishes with one conditional subtraction. A single instance is created lazily
 * and reached through getInstance.
 */
package iaik.security.ec.math.field;

/**
 * NIST prime field F_p256.
 *
 * The field prime p is the 256-bit prime
 * p = 2^{256} - 2^{224} + 2^{192} + 2^{96} - 1.<br>
 * Words above 256 bits are folded back using
 * <code>2^{256} == 2^{224} - 2^{192} - 2^{96} + 1 mod p</code>.
 */
final class NistP256Field extends AbstractPrimeField {

  // multiples of the modulus: powers[i] = (i + 1) * modulus
  private final WordInteger[] powers;

  private NistP256Field() {
    super(FieldTables.P256, true);

    // Five multiples, p through 5p. A positive carry c in reduceProduct subtracts powers[c - 1],
    // and a negative carry c adds powers[-(c + 1)].
    powers = new WordInteger[5];
    powers[0] = modulus;
    for (int i = 1; i < powers.length; i++)
      powers[i] = powers[i - 1].add(modulus);
  }

  @Override
  final WordInteger reduceShifted(WordInteger value) {
    long l0, l1, l2, k;

    int[] words = value.words;
    // k is the overflow word. Because 2^256 == 2^224 - 2^192 - 2^96 + 1, k is added at word 0
    // (2^0) and word 7 (2^224), and subtracted at word 3 (2^96) and word 6 (2^192).
    k = (long) words[8] & 0xffffffffL;
    // fold the overflow word back into words 0, 3, 6 and 7
    l0 = ((long) words[0] & 0xffffffffL) + k;
    words[0] = (int) l0;
    // The arithmetic shift >> keeps negative intermediates negative, so a borrow from a
    // subtraction reaches the next word as a carry of -1.
    l1 = (l0 >> 32) + ((long) words[1] & 0xffffffffL);
    words[1] = (int) l1;
    l2 = (l1 >> 32) + ((long) words[2] & 0xffffffffL);
    words[2] = (int) l2;
    l1 = (l2 >> 32) + ((long) words[3] & 0xffffffffL) - k;
    words[3] = (int) l1;
    l0 = (l1 >> 32) + ((long) words[4] & 0xffffffffL);
    words[4] = (int) l0;
    l2 = (l0 >> 32) + ((long) words[5] & 0xffffffffL);
    words[5] = (int) l2;
    l1 = (l2 >> 32) + ((long) words[6] & 0xffffffffL) - k;
    words[6] = (int) l1;
    l0 = (l1 >> 32) + ((long) words[7] & 0xffffffffL) + k;
    words[7] = (int) l0;
    // write final carry
    l0 = l0 >> 32;
    words[8] = (int) l0;

    // One subtraction of p is made when a carry remains in word 8 or the value is still at least
    // p.
    if (l0 > 0 || value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  @Override
  final WordInteger reduceProduct(WordInteger value) {
    long c, a0, a1, a2, a3, t8, t9, t10, t11, t12, t13, t14, t15;

    int[] words = value.words;
    // the words above 256 bits, folded back as described in the class header
    t15 = (long) words[15] & 0xffffffffL;
    t14 = (long) words[14] & 0xffffffffL;
    t13 = (long) words[13] & 0xffffffffL;
    t12 = (long) words[12] & 0xffffffffL;
    t11 = (long) words[11] & 0xffffffffL;
    t10 = (long) words[10] & 0xffffffffL;
    t9 = (long) words[9] & 0xffffffffL;
    t8 = (long) words[8] & 0xffffffffL;

    // These pair sums are reused in several output words, so each high word's coefficient is built
    // from fewer additions.
    a0 = t8 + t9;
    a1 = t13 + t14;
    a2 = t10 + t11;
    a3 = t11 + t12;

    // c is a signed 64-bit accumulator. Only its low 32 bits are stored, and c >> 32 carries the
    // signed excess into the next word.
    c = ((long) words[0] & 0xffffffffL) + a0 - a1 - a3;
    words[0] = (int) c;
    c = (c >> 32) + ((long) words[1] & 0xffffffffL) + (t10 + t9) - t15 - a1 - t12;
    words[1] = (int) c;
    c = (c >> 32) + ((long) words[2] & 0xffffffffL) + a2 - t15 - a1;
    words[2] = (int) c;
    c = (c >> 32) + ((long) words[3] & 0xffffffffL) + ((a3 << 1) - a0 - t15) + t13;
    words[3] = (int) c;
    c = (c >> 32) + ((long) words[4] & 0xffffffffL) + ((t13 + t12 << 1) + t14) - t10 - t9;
    words[4] = (int) c;
    c = (c >> 32) + ((long) words[5] & 0xffffffffL) + ((a1 << 1) + t15) - a2;
    words[5] = (int) c;
    c = (c >> 32) + ((long) words[6] & 0xffffffffL) + ((t15 + t14 << 1) + a1) - a0;
    words[6] = (int) c;
    c = (c >> 32) + ((long) words[7] & 0xffffffffL) + (t8 + (t15 << 1) + t15) - t13 - t12 - a2;
    words[7] = (int) c;
    c >>= 32;
    // write final carry
    int carry = (int) c;
    // The final carry can be negative, zero or positive and is kept as a signed value in word 8.
    words[8] = carry;

    // compensate the final carry with the matching multiple of p
    if (carry < 0) {
      // For example, carry -1 adds powers[0] = p and carry -3 adds 3p. If word 8 is still
      // negative, one more p is added and the method returns without the final comparison.
      value.addAssign(powers[-(carry + 1)]);
      if (words[8] < 0)
        value.addAssign(modulus);
      return value;
    }
    if (carry > 0)
      value.subtractAssign(powers[carry - 1]);
    if (value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  /**
   * The holder class is initialised only on the first call, so the instance and its table are
   * built lazily through Java class-initialisation rules.
   */
  static NistP256Field getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistP256Field INSTANCE = new NistP256Field();
  }

  @Override
  public final String toString() {
    return "NIST F_p256";
  }

}
