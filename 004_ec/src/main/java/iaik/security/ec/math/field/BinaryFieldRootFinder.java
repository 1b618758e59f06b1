/*
 * Turns a binary field element into a pair of field elements that differ only in their constant
 * bit. It works on a copy of the element's polynomial in three passes: upper odd positions are
 * folded down with the reduction polynomial's middle terms, even positions 2k are paired with
 * position k, and the bits still set pick rows of caller-supplied word tables that are XORed
 * together. The degree and middle terms are read once in the constructor, while the two tables
 * come from whoever builds the finder. A separate part maps a bit length to a singleton factory
 * for each count of 32-bit words, and each factory creates one WordInteger implementation from
 * ints, bytes or a BigInteger.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

class BinaryFieldRootFinder implements BinaryFieldSolver
{
    /**
     * Field whose elements are returned by solve; it is also the source of degree and
     * reductionMidTerms.
     */
    private final BinaryField field;

    /**
     * Extension degree from getM(); it bounds the first pass in solve and sets its shift 2k -
     * degree.
     */
    private final int degree;

    /**
     * Middle exponents of the reduction polynomial; the first entry fixes l in solve, and every
     * entry is flipped once for each folded bit.
     */
    private final int[] reductionMidTerms;

    /**
     * Word rows indexed by k, XORed into the result when bit 2k + 1 of delta is still set after
     * the first two passes; the array is stored as passed, so it is shared with the caller.
     */
    private final long[][] oddTerms;

    /**
     * Word rows indexed by k, XORed in when bit pos + 2k of delta is set, where pos is the
     * smallest odd number not below l; stored as passed, like oddTerms.
     */
    private final long[][] evenTerms;

    /**
     * Creates WordInteger values of one fixed width; getBitLength returns 32 times the word count,
     * which is the top of the range that forBitLength sends to that factory.
     */
    interface ElementFactory
    {
        int getBitLength();

        WordInteger zero();

        WordInteger one();

        WordInteger fromInts(int[] ints);

        WordInteger fromBytes(byte[] bytes);

        WordInteger fromBigInteger(BigInteger integer);
    }

    /**
     * Chosen by forBitLength for up to 5 words (160 bits or fewer); every value it creates is a
     * Field192Element, and zero, one and fromBytes all go through the byte-array constructor via
     * newElement.
     */
    enum WordIntegerFactory160 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 160;
        }

        private static Field192Element newElement(final byte[] data)
        {
            return new Field192Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field192Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field192Element(integer);
        }
    }

    /**
     * Chosen for 6 words (161 to 192 bits); every value it creates is a Field224Element.
     */
    enum WordIntegerFactory192 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 192;
        }

        private static Field224Element newElement(final byte[] data)
        {
            return new Field224Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field224Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field224Element(integer);
        }
    }

    /**
     * Chosen for 7 words (193 to 224 bits); every value it creates is an Int256FieldElement.
     */
    enum WordIntegerFactory224 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 224;
        }

        private static Int256FieldElement newElement(final byte[] data)
        {
            return new Int256FieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Int256FieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Int256FieldElement(integer);
        }
    }

    /**
     * Chosen for 8 words (225 to 256 bits); every value it creates is a NineWordFieldElement.
     */
    enum WordIntegerFactory256 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 256;
        }

        private static NineWordFieldElement newElement(final byte[] data)
        {
            return new NineWordFieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new NineWordFieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new NineWordFieldElement(integer);
        }
    }

    /**
     * Chosen for 9 words (257 to 288 bits); every value it creates is an Int10FieldElement.
     */
    enum WordIntegerFactory288 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 288;
        }

        private static Int10FieldElement newElement(final byte[] data)
        {
            return new Int10FieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Int10FieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Int10FieldElement(integer);
        }
    }

    /**
     * Chosen for 10 words (289 to 320 bits); every value it creates is an IntLimbFieldElement.
     */
    enum WordIntegerFactory320 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 320;
        }

        private static IntLimbFieldElement newElement(final byte[] data)
        {
            return new IntLimbFieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new IntLimbFieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new IntLimbFieldElement(integer);
        }
    }

    /**
     * Chosen for 11 words (321 to 352 bits); every value it creates is a Field384Element.
     */
    enum WordIntegerFactory352 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 352;
        }

        private static Field384Element newElement(final byte[] data)
        {
            return new Field384Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field384Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field384Element(integer);
        }
    }

    /**
     * Chosen for 12 words (353 to 384 bits); every value it creates is an Element384.
     */
    enum WordIntegerFactory384 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 384;
        }

        private static Element384 newElement(final byte[] data)
        {
            return new Element384(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Element384(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Element384(integer);
        }
    }

    /**
     * Chosen for 13 words (385 to 416 bits); every value it creates is a Field448Element.
     */
    enum WordIntegerFactory416 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 416;
        }

        private static Field448Element newElement(final byte[] data)
        {
            return new Field448Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field448Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field448Element(integer);
        }
    }

    /**
     * Chosen for 14 words (417 to 448 bits); every value it creates is an IntArrayFieldElement.
     */
    enum WordIntegerFactory448 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 448;
        }

        private static IntArrayFieldElement newElement(final byte[] data)
        {
            return new IntArrayFieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new IntArrayFieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new IntArrayFieldElement(integer);
        }
    }

    /**
     * Chosen for 15 words (449 to 480 bits); every value it creates is a Field512Element.
     */
    enum WordIntegerFactory480 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 480;
        }

        private static Field512Element newElement(final byte[] data)
        {
            return new Field512Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field512Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field512Element(integer);
        }
    }

    /**
     * Chosen for 16 words (481 to 512 bits); every value it creates is a Field521Element.
     */
    enum WordIntegerFactory512 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 512;
        }

        private static Field521Element newElement(final byte[] data)
        {
            return new Field521Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field521Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field521Element(integer);
        }
    }

    /**
     * Chosen for 17 words (513 to 544 bits); every value it creates is a BigFieldElement.
     */
    enum WordIntegerFactory544 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 544;
        }

        private static BigFieldElement newElement(final byte[] data)
        {
            return new BigFieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new BigFieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new BigFieldElement(integer);
        }
    }

    /**
     * Chosen for 18 words (545 to 576 bits); every value it creates is a WordFieldElement.
     */
    enum WordIntegerFactory576 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 576;
        }

        private static WordFieldElement newElement(final byte[] data)
        {
            return new WordFieldElement(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new WordFieldElement(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new WordFieldElement(integer);
        }
    }

    /**
     * Chosen for 19 words (577 to 608 bits); every value it creates is a Field608Element.
     */
    enum WordIntegerFactory608 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 608;
        }

        private static Field608Element newElement(final byte[] data)
        {
            return new Field608Element(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new Field608Element(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new Field608Element(integer);
        }
    }

    /**
     * Chosen for 20 words (609 to 640 bits), the largest width supported; every value it creates
     * is an IntArrayFieldElement2.
     */
    enum WordIntegerFactory640 implements ElementFactory
    {
        INSTANCE;

        @Override
        public final int getBitLength()
        {
            return 640;
        }

        private static IntArrayFieldElement2 newElement(final byte[] data)
        {
            return new IntArrayFieldElement2(data);
        }

        @Override
        public final WordInteger zero()
        {
            return newElement(new byte[0]);
        }

        @Override
        public final WordInteger one()
        {
            return newElement(new byte[] { 1 });
        }

        @Override
        public final WordInteger fromInts(final int[] ints)
        {
            return new IntArrayFieldElement2(ints);
        }

        @Override
        public final WordInteger fromBytes(final byte[] bytes)
        {
            return newElement(bytes);
        }

        @Override
        public final WordInteger fromBigInteger(final BigInteger integer)
        {
            return new IntArrayFieldElement2(integer);
        }
    }

    /**
     * Returns the singleton whose word count is the bit length rounded up to 32-bit words,
     * throwing IllegalArgumentException past 20 words.
     */
    static ElementFactory forBitLength(final int bitLength)
    {
        // Because + binds tighter than >>>, this is (bitLength + 31) shifted right by 5 without
        // sign. For example, 163 bits gives 194 >>> 5 = 6, 160 bits gives 5, and 641 bits gives
        // 21. A bitLength below -31 turns into a huge positive count after the unsigned shift.
        int numInts = bitLength + 31 >>> 5;

        // pick the factory matching the number of 32-bit words needed
        if (numInts <= 5) {
            return WordIntegerFactory160.INSTANCE;
        } else if (numInts == 6) {
            return WordIntegerFactory192.INSTANCE;
        } else if (numInts == 7) {
            return WordIntegerFactory224.INSTANCE;
        } else if (numInts == 8) {
            return WordIntegerFactory256.INSTANCE;
        } else if (numInts == 9) {
            return WordIntegerFactory288.INSTANCE;
        } else if (numInts == 10) {
            return WordIntegerFactory320.INSTANCE;
        } else if (numInts == 11) {
            return WordIntegerFactory352.INSTANCE;
        } else if (numInts == 12) {
            return WordIntegerFactory384.INSTANCE;
        } else if (numInts == 13) {
            return WordIntegerFactory416.INSTANCE;
        } else if (numInts == 14) {
            return WordIntegerFactory448.INSTANCE;
        } else if (numInts == 15) {
            return WordIntegerFactory480.INSTANCE;
        } else if (numInts == 16) {
            return WordIntegerFactory512.INSTANCE;
        } else if (numInts == 17) {
            return WordIntegerFactory544.INSTANCE;
        } else if (numInts == 18) {
            return WordIntegerFactory576.INSTANCE;
        } else if (numInts == 19) {
            return WordIntegerFactory608.INSTANCE;
        } else if (numInts == 20) {
            return WordIntegerFactory640.INSTANCE;
        } else {
            // Reached for 21 or more words, that is, above 640 bits, and also for bitLength below
            // -31.
            throw new IllegalArgumentException("Requested bit length too large!");
        }
    }

    /**
     * Reads the degree and middle terms from the field once. solve derives the bit positions it
     * tests from the lengths of the two tables without comparing them to degree, so the tables
     * must be built for this same field.
     */
    BinaryFieldRootFinder(final BinaryField fld, final long[][] oddTms,
            final long[][] evenTms)
    {
        field = fld;

        degree = field.getM();
        reductionMidTerms = field.getMidTermsOfReductionPolynomial();
        oddTerms = oddTms;
        evenTerms = evenTms;
    }

    /**
     * Builds gamma from the positions it clears or flips in delta, XORs in the table rows picked
     * by delta's remaining bits, and always returns a two-element array.
     */
    @Override
    public BinaryFieldElement[] solve(final BinaryFieldElement beta)
    {
        BinaryPolynomial gamma = new BinaryPolynomial();

        // delta starts as a copy of beta's polynomial
        BinaryPolynomial delta = beta.polynomial.copy();

        // l is the gap between the degree and the first middle term. The first pass starts at the
        // largest odd number below l, and the even-term rows begin at the smallest odd number not
        // below l.
        final int l = degree - reductionMidTerms[0];
        boolean lIsEven = (l & 1) == 0;

        // lowerBound is (degree - 1) / 2, for example 81 for degree 163; the first pass stays
        // above it and the second pass runs from it down to 1.
        final int lowerBound = degree - 1 >>> 1;
        final int numOddTerms = oddTerms.length;
        final int numEvenTerms = evenTerms.length;

        // first step: fold the upper odd-position bits of delta down,
        // collecting them in gamma
        for (int k = l - (lIsEven ? 1 : 2); k > lowerBound; k -= 2) {
            if (delta.isBitSet(k)) {
                // kshift is never negative, because k > lowerBound forces 2k >= degree; for k =
                // 155 and degree 163 it is 147.
                int kshift = (k << 1) - degree;

                // delta = delta + x^{2k - n} * x^m
                for (int m : reductionMidTerms) {
                    delta = delta.flipBit(m + kshift);
                }

                // delta = delta + x^{2k - n}
                delta = delta.flipBit(kshift);

                // Records the folded position k in gamma, which later becomes part of the result.
                gamma = gamma.flipBit(k);
            }
        }

        // second step: reduce
        for (int k = lowerBound; k > 0; --k) {
            if (delta.isBitSet(k << 1)) {
                // delta = delta + x^k
                delta = delta.flipBit(k);

                // Every flip of delta at position k is mirrored in gamma at the same position.
                gamma = gamma.flipBit(k);
            }
        }

        // third step: add the precomputed terms for the remaining bits
        BinaryPolynomial tempPoly = new BinaryPolynomial();
        for (int k = 0; k < numOddTerms; k++) {
            // Tests bits 1, 3, 5, ... up to 2 * numOddTerms - 1, one for each oddTerms row.
            if (delta.isBitSet((k << 1) + 1)) {
                tempPoly = tempPoly.addWords(oddTerms[k]);
            }
        }
        // start position of the bits covered by the even terms
        int pos = lIsEven ? l + 1 : l;

        for (int k = 0; k < numEvenTerms; k++) {
            // Tests bits pos, pos + 2, pos + 4, ..., one for each evenTerms row.
            if (delta.isBitSet((k << 1) + pos)) {
                tempPoly = tempPoly.addWords(evenTerms[k]);
            }
        }

        // both solutions: the second differs from the first by 1
        tempPoly = gamma.add(tempPoly, false);
        final BinaryFieldElement x = new BinaryFieldElement(field, tempPoly);
        // The flip is applied to a copy, so the polynomial already given to x is not the one
        // changed.
        final BinaryFieldElement y = new BinaryFieldElement(field, tempPoly
                .copy().flipBit(0));

        // The order is fixed: index 0 keeps the computed constant bit and index 1 has it inverted.
        return new BinaryFieldElement[] { x, y };
    }
}
