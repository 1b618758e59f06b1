package iaik.security.ec.math.field;

/**
 * A 256-bit pseudo-Mersenne prime field.
 *
 * Words above 256 bits are folded back with a factor of 38 (= 2^5 + 2^2 + 2^1),
 * i.e. <code>2^{256} == 38 mod p</code>. A set bit 255 after folding triggers a
 * further subtraction of p.
 */
final class PseudoMersennePrimeField extends AbstractPrimeField {

  private PseudoMersennePrimeField() {
    super(FieldTables.PSEUDO_MERSENNE, true);
  }

  @Override
  final WordInteger reduceShifted(WordInteger value) {
    // Expects nine words; the top word m stands for m * 2^256 == 38 * m, computed as 32m + 4m +
    // 2m.
    long m, l0, l1;
    int[] words = value.words;
    m = (long) words[8] & 0xffffffffL;

    // Even for m = 2^32 - 1, 38 * m plus one 32-bit word stays below 2^38, so a long never
    // overflows.
    l0 = ((long) words[0] & 0xffffffffL) + (m << 5) + (m << 2) + (m << 1);
    words[0] = (int) l0;
    //carry
    l1 = l0 >>> 32;

    // propagate the carry as long as there is one
    int i = 1;
    // Stops as soon as no carry remains; words 1..6 are handled here, word 7 below.
    for (; l1 != 0 && i < 7; i++) {
      l0 = l1 + ((long) words[i] & 0xffffffffL);
      words[i] = (int) l0;
      //carry
      l1 = l0 >>> 32;
    }

    if (i == 7 && l1 != 0) {
      l0 = l1 + ((long) words[7] & 0xffffffffL);
      words[7] = (int) l0;
      //carry
      l1 = l0 >>> 32;
    }
    // Whatever carries out of word 7 becomes the new top word.
    words[8] = (int) l1;

    if (l1 > 0)
      value.subtractAssign(modulus);
    if ((words[7] & 0x80000000) != 0)
        value.subtractAssign(modulus);
    if (value.compareMagnitude(modulus) >= 0)
        value.subtractAssign(modulus);
    return value;
  }

  @Override
  final WordInteger reduceProduct(WordInteger value) {
    // Expects a sixteen-word product; words 8..15 are the part above 256 bits.
    long m, l0, l1, l2, l3, l4;
    int[] words = value.words;

    // fold each high word words[8 + j] multiplied by 38 into words[j]
    m = (long) words[8] & 0xffffffffL;
    // Each sum holds a carry, one word and 38 times another, all below 2^39, so a long is wide
    // enough.
    l0 = ((long) words[0] & 0xffffffffL) + (m << 5) + (m << 2) + (m << 1);
    words[0] = (int) l0;
    l1 = l0 >>> 32;

    m = (long) words[9] & 0xffffffffL;
    l2 = l1 + ((long) words[1] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[1] = (int) l2;
    l3 = l2 >>> 32;

    m = (long) words[10] & 0xffffffffL;
    l4 = l3 + ((long) words[2] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[2] = (int) l4;
    l1 = l4 >>> 32;

    m = (long) words[11] & 0xffffffffL;
    l2 = l1 + ((long) words[3] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[3] = (int) l2;
    l3 = l2 >>> 32;

    m = (long) words[12] & 0xffffffffL;
    l4 = l3 + ((long) words[4] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[4] = (int) l4;
    l1 = l4 >>> 32;

    m = (long) words[13] & 0xffffffffL;
    l2 = l1 + ((long) words[5] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[5] = (int) l2;
    l3 = l2 >>> 32;

    m = (long) words[14] & 0xffffffffL;
    l4 = l3 + ((long) words[6] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[6] = (int) l4;
    l1 = l4 >>> 32;

    m = (long) words[15] & 0xffffffffL;
    l2 = l1 + ((long) words[7] & 0xffffffffL) + (m << 5) + (m << 2) + (m
        << 1);
    words[7] = (int) l2;
    l1 = l2 >>> 32;
    // The final carry is left in word 8 for reduceShifted to fold once more, e.g. a carry of 1
    // adds 38 to word 0.
    words[8] = (int) l1;

    // the remaining overflow word is folded by reduceShifted
    return reduceShifted(value);
  }

  static PseudoMersennePrimeField getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final PseudoMersennePrimeField INSTANCE = new PseudoMersennePrimeField();
  }

}
