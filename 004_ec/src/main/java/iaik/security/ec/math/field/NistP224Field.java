package iaik.security.ec.math.field;

/**
 * NIST prime field F_p224.
 *
 * The field prime p is the 224-bit prime p = 2^{224} - 2^{96} + 1.<br>
 * Words above 224 bits are folded back using
 * <code>2^{224} == 2^{96} - 1 mod p</code>.
 */
final class NistP224Field extends AbstractPrimeField {

  private NistP224Field() {
    super(FieldTables.P224, true);
  }

  @Override
  final WordInteger reduceShifted(WordInteger value) {
    // Expects eight words whose top word k sits at 2^224; the signed shifts (>>) carry a borrow as
    // -1, where >>> would turn it into a large positive carry.
    long l0, l1, l2, k;

    int[] words = value.words;
    k = (long) words[7] & 0xffffffffL;
    // fold the overflow word back: subtract at word 0, add at word 3
    l0 = ((long) words[0] & 0xffffffffL) - k;
    words[0] = (int) l0;
    l1 = (l0 >> 32) + ((long) words[1] & 0xffffffffL);
    words[1] = (int) l1;
    l2 = (l1 >> 32) + ((long) words[2] & 0xffffffffL);
    words[2] = (int) l2;
    l1 = (l2 >> 32) + ((long) words[3] & 0xffffffffL) + k;
    words[3] = (int) l1;
    l0 = (l1 >> 32) + ((long) words[4] & 0xffffffffL);
    words[4] = (int) l0;
    l2 = (l0 >> 32) + ((long) words[5] & 0xffffffffL);
    words[5] = (int) l2;
    l1 = (l2 >> 32) + ((long) words[6] & 0xffffffffL);
    words[6] = (int) l1;
    // write final carry
    l1 = l1 >> 32;
    words[7] = (int) l1;

    // A carry out of word 6 or a value still at least p costs one subtraction of p.
    if (l1 > 0 || value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  @Override
  final WordInteger reduceProduct(WordInteger value) {
    // Expects a fourteen-word product; words 7..13 are the part above 224 bits.
    long l0, l1, l2, k, m, n, s, t;

    int[] words = value.words;
    // the words above 224 bits, folded back as described in the class header
    k = (long) words[13] & 0xffffffffL;
    m = (long) words[12] & 0xffffffffL;
    n = (long) words[11] & 0xffffffffL;
    s = (long) words[10] & 0xffffffffL;
    // Words that fold to the same places are summed once: words 7 and 11 both subtract at word 0
    // and add at word 3, words 8 and 12 at words 1 and 4, words 9 and 13 at words 2 and 5.
    l1 = ((long) words[7] & 0xffffffffL) + n;
    l2 = ((long) words[8] & 0xffffffffL) + m;
    t = ((long) words[9] & 0xffffffffL) + k;

    // Beyond the shared sums, word 10 subtracts at word 3 and adds at word 6, while words 11, 12
    // and 13 also subtract at words 4, 5 and 6.
    l0 = ((long) words[0] & 0xffffffffL) - l1;
    words[0] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[1] & 0xffffffffL) - l2;
    words[1] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[2] & 0xffffffffL) - t;
    words[2] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[3] & 0xffffffffL) + l1 - s;
    words[3] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[4] & 0xffffffffL) + l2 - n;
    words[4] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[5] & 0xffffffffL) + t - m;
    words[5] = (int) l0;
    l0 = (l0 >> 32) + ((long) words[6] & 0xffffffffL) + s - k;
    words[6] = (int) l0;
    l0 >>= 32;
    // write final carry
    int carry = (int) l0;
    words[7] = carry;

    // a negative carry is compensated by adding p (twice if still negative)
    if (carry < 0) {
      value.addAssign(modulus);
      if (words[7] < 0)
        value.addAssign(modulus);
      return value;
    }
    // A positive carry of one is removed by subtracting p once.
    if (carry > 0)
      value.subtractAssign(modulus);

    // check the final result and reduce if necessary
    if (value.compareMagnitude(modulus) >= 0)
      value.subtractAssign(modulus);
    return value;
  }

  static NistP224Field getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistP224Field INSTANCE = new NistP224Field();
  }

  @Override
  public final String toString() {
    return "NIST F_p224";
  }

}
