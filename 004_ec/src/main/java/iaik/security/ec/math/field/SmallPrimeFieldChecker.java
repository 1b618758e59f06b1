/*
 * Answers whether a prime field element is a cubic residue, deciding 0, 1, 2, 3, 5, 6 and 7 from
 * precomputed flags and passing every other element to the inherited CubicResidueHelper test. The
 * constructor runs divisibility tests on q and on combinations of p and q, packs the results for
 * 2, 3, 5, 6 and 7 into a five-bit mask, and builds those five elements in the field so that
 * isCubicResidue can compare by equals.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

final class SmallPrimeFieldChecker extends CubicResidueHelper {

    SmallPrimeFieldChecker(final QuadraticNormField definition, final BigInteger p, final BigInteger q) {
        super(definition.getP());

        // The combinations p ± q and 2p ± q are reused below for the flags of 3, 5 and 7.
        final BigInteger plusQ = p.add(q);
        final BigInteger minusQ = p.subtract(q);
        final BigInteger twicePplusQ = p.shiftLeft(1).add(q);
        final BigInteger twicePminusQ = p.shiftLeft(1).subtract(q);

        final BigInteger twiceQ = q.shiftLeft(1);
        final BigInteger plus_twiceQ = p.add(twiceQ);
        final BigInteger minus_twiceQ = p.subtract(twiceQ);

        final BigInteger fourQ = twiceQ.shiftLeft(1);
        final BigInteger plus_fourQ = p.add(fourQ);
        final BigInteger minus_fourQ = p.subtract(fourQ);

        // one flag per small element: 2, 3, 5, 6 and 7
        int bit1 = residueBit(q, 3);

        int bit2 = residueBit(q, 9);
        bit2 |= residueBit(plusQ, 9);
        bit2 |= residueBit(minusQ, 9);

        int bit3 = residueBit(q, 15);
        // The flag for 5 is also set when p passes the test by 5 and the flag for 2 is already
        // set.
        bit3 |= residueBit(p, 5) & bit1;
        bit3 |= residueBit(plusQ, 15);
        bit3 |= residueBit(minusQ, 15);
        bit3 |= residueBit(twicePplusQ, 15);
        bit3 |= residueBit(twicePminusQ, 15);

        int bit4 = residueBit(q, 9);
        bit4 |= residueBit(plus_twiceQ, 9);
        bit4 |= residueBit(minus_twiceQ, 9);

        int bit5 = residueBit(q, 21);
        bit5 |= residueBit(p, 7) & bit1;
        bit5 |= residueBit(minusQ, 21);
        bit5 |= residueBit(plusQ, 21);
        bit5 |= residueBit(plus_fourQ, 7);
        bit5 |= residueBit(minus_fourQ, 7);
        bit5 |= residueBit(twicePplusQ, 7);
        bit5 |= residueBit(twicePminusQ, 7);

        // Bit 0 holds the flag of 2, followed by those of 3, 5, 6 and 7; for example, flags 1, 0,
        // 1, 0, 0 give the mask 1 | 4 = 5.
        residueMask = bit1 | (bit2 << 1) | (bit3 << 2) | (bit4 << 3) | (bit5 << 4);

        // create check elements
        this.two = definition.newElement(Constants.BIG_2);
        this.three = definition.newElement(Constants.BIG_3);
        this.five = definition.newElement(Constants.BIG_5);
        this.six = definition.newElement(Constants.BIG_6);
        this.seven = definition.newElement(Constants.BIG_7);
    }

    @Override
    public final boolean isCubicResidue(final PrimeFieldElement a) {
        boolean result;
        // 0 and 1 are their own cubes, so they are accepted before any lookup.
        if (a.isZero() || a.isOne()) {
            result = true;
        } else if (a.equals(two)) {
            result = (residueMask & 1) != 0;
        } else if (a.equals(three)) {
            result = (residueMask & 2) != 0;
        } else if (a.equals(five)) {
            result = (residueMask & 4) != 0;
        } else if (a.equals(six)) {
            result = (residueMask & 8) != 0;
        } else if (a.equals(seven)) {
            result = (residueMask & 16) != 0;
        } else {
            result = super.isCubicResidue(a);
        }
        return result;
    }

    //
    // INSTANCE VARIABLES
    //
    private final int residueMask;
    private final PrimeFieldElement two;
    private final PrimeFieldElement three;
    private final PrimeFieldElement five;
    private final PrimeFieldElement six;
    private final PrimeFieldElement seven;

    //
    // METHODS
    //
    private static int residueBit(final BigInteger q, final int n) {
        // Turns the inherited divisibility test into a 0 or 1 flag, so results can be combined
        // with | and &.
        return isDivisibleBy(q, n) ? 1 : 0;
    }
}
