package iaik.security.ec.math.field;

/**
 * NIST prime field F_p192.
 *
 * The field prime p is the 192-bit prime p = 2^{192} - 2^{64} - 1.<br>
 * Words above 192 bits are folded back using
 * <code>2^{192} == 2^{64} + 1 mod p</code>.
 */
final class NistP192Field extends AbstractPrimeField {

  // twice the modulus
  private final WordInteger doubleOne;

  private NistP192Field() {
    super(FieldTables.P192, true);
    this.doubleOne = modulus.twice();
  }

  @Override
  final WordInteger reduceShifted(WordInteger value) {
    // Expects seven words whose top word k holds the bits at 2^192 and above; k * 2^192 == k *
    // 2^64 + k, and 2^64 is the start of word 2.
    long l0, l1, l2, k;

    int[] words = value.words;
    k = (long) words[6] & 0xffffffffL;
    // fold the overflow word back into words 0 and 2
    l0 = ((long) words[0] & 0xffffffffL) + k;
    words[0] = (int) l0;
    l1 = (l0 >>> 32) + ((long) words[1] & 0xffffffffL);
    words[1] = (int) l1;
    l2 = (l1 >>> 32) + ((long) words[2] & 0xffffffffL) + k;
    words[2] = (int) l2;
    l1 = (l2 >>> 32) + ((long) words[3] & 0xffffffffL);
    words[3] = (int) l1;
    l0 = (l1 >>> 32) + ((long) words[4] & 0xffffffffL);
    words[4] = (int) l0;
    l2 = (l0 >>> 32) + ((long) words[5] & 0xffffffffL);
    words[5] = (int) l2;
    // write final carry
    l1 = l2 >>> 32;
    words[6] = (int) l1;

    // Either a carry out of word 5 or a value still at least p costs one subtraction of p.
    if (l1 > 0 || value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  @Override
  final WordInteger reduceProduct(WordInteger value) {
    // Expects a twelve-word product; words 6..11 are the part above 192 bits.
    long l0, l1, l2, k, m, n, j;

    int[] words = value.words;
    // the words above 192 bits, folded back as described in the class header
    k = (long) words[11] & 0xffffffffL;
    m = (long) words[10] & 0xffffffffL;
    n = (long) words[9] & 0xffffffffL;
    j = (long) words[8] & 0xffffffffL;
    l0 = ((long) words[6] & 0xffffffffL) + m;
    l1 = ((long) words[7] & 0xffffffffL) + k;

    // Words 6 and 10 fold into words 0 and 2, words 7 and 11 into words 1 and 3, words 8 and 10
    // into word 4, words 9 and 11 into word 5; word 8 also adds to word 2, word 9 to word 3.
    l2 = ((long) words[0] & 0xffffffffL) + l0;
    words[0] = (int) l2;
    l2 = (l2 >>> 32) + ((long) words[1] & 0xffffffffL) + l1;
    words[1] = (int) l2;
    l2 = (l2 >>> 32) + ((long) words[2] & 0xffffffffL) + l0 + j;
    words[2] = (int) l2;
    l2 = (l2 >>> 32) + ((long) words[3] & 0xffffffffL) + l1 + n;
    words[3] = (int) l2;
    l2 = (l2 >>> 32) + ((long) words[4] & 0xffffffffL) + j + m;
    words[4] = (int) l2;
    l2 = (l2 >>> 32) + ((long) words[5] & 0xffffffffL) + n + k;
    words[5] = (int) l2;
    l2 >>>= 32;
    // write final carry
    words[6] = (int) l2;

    // subtract p or 2p depending on the final carry
    switch ((int) l2) {
      case 1:
        value.subtractAssign(modulus);
        break;
      case 2:
        value.subtractAssign(doubleOne);
        break;
    }

    // check the final result and reduce if necessary
    if (value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  static NistP192Field getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistP192Field INSTANCE = new NistP192Field();
  }

  @Override
  public final String toString() {
    return "NIST F_p192";
  }

}
