/*
 * Multiplies a fixed base point by scalars with a two-table comb. The scalar's bits are laid out
 * in w rows of digitCount columns, and each column's bits pick a precomputed sum of the row
 * starts. The constructor fixes w, digitCount and halfDigitCount from the optimization level and
 * the order's bit length (the field size when there is no order). computePrecomputation builds a
 * CombData from those numbers, and multiplyWith must get that CombData, since it casts the data
 * and reads its table and sizes. The loop runs only halfDigitCount rounds because the table's
 * upper half holds every entry times 2^halfDigitCount.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

final class CombMultiplier extends PrecomputedMultiplier {

    private final EllipticCurve curve;
    private int w;
    private int tableSize;
    private int digitCount;
    private int halfDigitCount;

    /**
     * Maps each optimization level to a width w; the CombData table then holds 2·2^w points, and a
     * larger w gives fewer columns and so fewer loop rounds.
     */
    static int getWindowSize() {
        int windowSize;
        switch (ECCelerate.getOptimizationLevel()) {
            case LIMITED_MEMORY:
                windowSize = 4;
                break;
            case MEMORY:
                windowSize = 5;
                break;
            case SPEED:
                windowSize = 9;
                break;
            case IMPROVED_SPEED:
                windowSize = 10;
                break;
            case FULL_SPEED:
                windowSize = 11;
                break;
            default:
                windowSize = 7;
                break;
        }
        return windowSize;
    }

    public CombMultiplier(EllipticCurve c) {
        this.curve = c;
        final int newW = getWindowSize();
        // Java reduces a shift count of 32 or more modulo 32, so 1 << w would no longer give the
        // table size.
        if (newW >= 32) {
            throw new IllegalArgumentException("Invalid value of w!");
        }
        if (newW != this.w) {

            final int bitLength;
            final BigInteger n = this.curve.getOrder();
            if (n != null) {
                bitLength = n.bitLength();
            } else {
                bitLength = this.curve.getField().getFieldSize();
            }
            this.w = newW;
            this.tableSize = 1 << this.w;
            // digitCount is ceil(bitLength / w): for a 256-bit order and w = 7, 256 % 7 = 4 gives
            // 36 + 1 = 37 columns, and 7·37 = 259 covers every bit.
            this.digitCount = ((bitLength % this.w) != 0)
                    ? bitLength / this.w + 1
                    : bitLength / this.w;
            // halfDigitCount is ceil(digitCount / 2), for example 19 for 37 columns; the lower
            // table half serves columns below it and the upper half serves the rest.
            this.halfDigitCount = ((this.digitCount & 0x01) != 0)
                    ? (this.digitCount >>> 1) + 1
                    : this.digitCount >>> 1;
        }

    }

    @Override
    final PrecomputationData computePrecomputation(final ECPoint p) {
        return new CombData(p, this.w, this.tableSize, this.digitCount, this.halfDigitCount);
    }

    @Override
    public final ECPoint multiplyWith(final PrecomputationData data, final BigInteger s) {
        // A reduced scalar has at most the order's bit length, which w·digitCount covers; bits at
        // or above w·digitCount are never read.
        final BigInteger k = WindowMultiplier.reduceScalar(this.curve, s);

        ECPoint q = this.curve.getNeutralPoint();

        final CombData compData = (CombData)data;
        // getDataSize gives 2^w, which is half the table's length, so tableSize + index2 lands in
        // the upper half.
        final int tableSize = compData.getDataSize();
        final int digitCount = compData.digitCount;
        final int w = compData.w;
        final int halfDigitCount = compData.halfDigitCount;
        final ECPoint[] table = compData.getTable();

        // Each round doubles q, then adds the lower-half entry for column r and the upper-half
        // entry for column r + halfDigitCount; the sum over all rounds gives k·P.
        for (int r = halfDigitCount - 1; r >= 0; --r) {
            q = q.doublePoint();
            int index1 = 0;
            int index2 = 0;
            for (int c = 0; c < w; ++c) {
                if (k.testBit(r + c * digitCount))
                    index1 |= (1 << c);
                // With an odd column count, the last round would reach column digitCount, which is
                // column 0 of the next row and was already read by index1 at r = 0: with 37
                // columns, r = 18 gives 18 + 19 = 37, so index2 stays 0.
                if (((r + halfDigitCount) != digitCount) && k.testBit(r + halfDigitCount + c * digitCount)) {
                    index2 |= 1 << c;
                }
            }
            // Index 0 selects the neutral entry, so the addition is skipped.
            if (index1 != 0) {
                q = q.mixedAddPoint(table[index1]);
            }
            if (index2 != 0) {
                q = q.mixedAddPoint(table[tableSize + index2]);
            }
        }
        return q;
    }

    /**
     * Holds the table for one base point P: entry i is the sum of 2^(c·digitCount)·P over the set
     * bits c of i, and entry tableSize + i is that sum times 2^halfDigitCount.
     */
    static final class CombData implements PrecomputationData {
        private final EllipticCurve curve;
        private final ECPoint[] table;
        private final ECPoint point;
        private final int tableSize;
        final int w;
        final int digitCount;
        final int halfDigitCount;

        public CombData(final ECPoint point, final int w, final int tableSize, final int digitCount,
                final int halfDigitCount) {
            this.point = point;
            this.curve = point.getCurve();
            this.tableSize = tableSize;
            this.w = w;
            this.digitCount = digitCount;
            this.halfDigitCount = halfDigitCount;
            // When filled, floatBaseTable[k] is 2^(k·digitCount)·P and floatBaseTable[w + k] is
            // 2^(k·digitCount + halfDigitCount)·P.
            final ECPoint[] baseTable = new ECPoint[this.tableSize << 1];
            final ECPoint[] floatBaseTable = new ECPoint[this.w << 1];
            floatBaseTable[0] = point;
            ECPoint s = point;
            ECPoint r = point.clone();
            // r becomes 2^halfDigitCount·P, the first row start of the upper half.
            for (int i = 0; i < this.halfDigitCount; ++i) {
                r = this.curve.doublePoint(r);
            }
            floatBaseTable[this.w] = r.clone();
            for (int k = 1; k < this.w; ++k) {
                int l = 0;
                // For k = 1 the walk starts again from 2^halfDigitCount·P, so only digitCount −
                // halfDigitCount more doublings are needed to reach 2^digitCount·P; each later k
                // doubles the previous row start digitCount times.
                if (k == 1) {
                    s = r.clone();
                    l = this.halfDigitCount;
                }
                for (int i = l; i < this.digitCount; ++i) {
                    // Doubling a clone keeps the row start already stored in floatBaseTable out of
                    // the doubling.
                    s = this.curve.doublePoint(s.clone());
                }
                floatBaseTable[k] = s;
                r = floatBaseTable[k];
                for (int i = 0; i < this.halfDigitCount; ++i) {
                    r = this.curve.doublePoint(r.clone());
                }
                floatBaseTable[this.w + k] = r;
            }
            // The row starts are scaled in one call; they then serve as the second operand of
            // every mixedAddPoint below.
            final ECPoint[] baseTableP3 = this.curve.scalePoints(floatBaseTable);

            baseTable[0] = this.curve.getNeutralPoint();
            baseTable[1] = point.clone();
            baseTable[this.tableSize] = this.curve.getNeutralPoint();
            baseTable[this.tableSize + 1] = baseTableP3[this.w];
            // An entry whose top bit is k is the entry without that bit plus row start k: for
            // example, entry 5 = entry 1 + 2^(2·digitCount)·P. The upper half is built the same
            // way from the shifted row starts.
            for (int k = 1; k < this.w; ++k) {
                final int offset = 1 << k;
                baseTable[offset] = baseTableP3[k];
                baseTable[this.tableSize + offset] = baseTableP3[this.w + k];
                for (int m = 1; m < offset; ++m) {
                    baseTable[offset + m] = baseTable[m].clone().mixedAddPoint(baseTableP3[k]);
                    baseTable[this.tableSize + offset + m] = baseTable[this.tableSize + m].clone().mixedAddPoint(
                            baseTableP3[this.w + k]);

                }
            }
            this.table = this.curve.scalePoints(baseTable);
        }

        @Override
        public final int getDataSize() {
            // Returns 2^w, half the table length; multiplyWith uses this value to find the upper
            // half.
            return this.tableSize;
        }

        public final ECPoint[] getTable() {
            return this.table;
        }

        @Override
        public final Object getData() {
            return this.table;
        }

        @Override
        public final Object getOriginalValue() {
            return this.point;
        }

    }

}
