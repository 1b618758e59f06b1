/*
 * Multiplies a fixed base point by scalars with a one-table comb. The scalar's bits form w rows of
 * digitCount columns, and each column's bits index a table of sums of the row starts
 * 2^(c·digitCount)·P. The constructor takes w from the optimization level and digitCount from the
 * order's bit length (the field size when there is no order). computePrecomputation builds the
 * WindowData table, and multiplyWith reads it with digitCount doublings. CombMultiplier also uses
 * reduceScalar.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

final class WindowMultiplier extends PrecomputedMultiplier {

    private final EllipticCurve curve;
    private int w;
    private int tableSize;
    private int digitCount;

    /**
     * Uses the same widths as CombMultiplier; the table here has 2^w entries.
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

    public WindowMultiplier(EllipticCurve c) {
        this.curve = c;
        final int newW = getWindowSize();
        if (newW >= 32) {
            throw new IllegalArgumentException("Invalid value of w!");
        }
        if (newW != this.w) {

            final int n_len;
            final BigInteger n = this.curve.getOrder();
            if (n != null) {
                n_len = n.bitLength();
            } else {
                n_len = this.curve.getField().getFieldSize();
            }
            this.w = newW;
            this.tableSize = 1 << this.w;
            // digitCount is ceil(n_len / w); for example, 256 bits and w = 7 give 37 columns, and
            // 7·37 = 259 ≥ 256.
            this.digitCount = (n_len % this.w != 0) ? n_len / this.w + 1 : n_len / this.w;
        }
    }

    @Override
    final PrecomputationData computePrecomputation(ECPoint p) {
        return new WindowData(p, this.w, this.tableSize, this.digitCount);
    }

    static final class WindowData implements PrecomputationData {

        private final EllipticCurve curve;
        private final ECPoint[] table;
        private final ECPoint point;
        final int w;
        final int digitCount;

        public WindowData(final ECPoint point, final int w, final int tableSize, final int digitCount) {
            this.point = point;
            this.curve = point.getCurve();
            this.w = w;
            this.digitCount = digitCount;
            final ECPoint[] baseTable = new ECPoint[tableSize];
            // floatBaseTable[k] becomes 2^(k·digitCount)·P. r carries over from one k to the next,
            // so each step adds digitCount more doublings, and it doubles a clone so the entry
            // already stored stays out of the doubling.
            final ECPoint[] floatBaseTable = new ECPoint[this.w];
            floatBaseTable[0] = point.clone();
            ECPoint r = point;
            for (int k = 1; k < this.w; ++k) {
                r = r.clone();
                for (int i = 0; i < this.digitCount; ++i) {
                    r = this.curve.doublePoint(r);
                }
                floatBaseTable[k] = r;
            }
            final ECPoint[] baseTableP3 = this.curve.scalePoints(floatBaseTable);

            baseTable[0] = this.curve.getNeutralPoint();
            baseTable[1] = point.clone();
            // Entry offset + m = entry m + 2^(k·digitCount)·P, so entry i sums the row starts for
            // the set bits of i; for example, entry 6 = row start 1 + row start 2.
            for (int k = 1; k < this.w; ++k) {
                final int offset = 1 << k;
                baseTable[offset] = baseTableP3[k].clone();
                for (int m = 1; m < offset; m++) {
                    baseTable[offset + m] = baseTable[m].clone().mixedAddPoint(baseTableP3[k]);
                }
            }
            this.table = this.curve.scalePoints(baseTable);
        }

        @Override
        public final int getDataSize() {
            // Here the data size is the full table length 2^w, unlike CombData.
            return this.table.length;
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

    /**
     * Reduces s modulo the order only when s has more bits than n, so a scalar with at most n's
     * bit length is kept even if it is ≥ n. For example, with n = 13 (4 bits), s = 14 stays 14,
     * while s = 20 (5 bits) becomes 7. With no order, s is returned unchanged.
     */
    static BigInteger reduceScalar(EllipticCurve c, BigInteger s) {
        BigInteger k = s;
        final BigInteger n = c.getOrder();
        if (n != null) {
            final int n_len = n.bitLength();
            if (k.bitLength() > n_len) {
                k = k.mod(n);
            }
        }
        return k;
    }

    @Override
    public final ECPoint multiplyWith(final PrecomputationData data, final BigInteger s) {
        final BigInteger k = reduceScalar(this.curve, s);

        ECPoint q = this.curve.getNeutralPoint();

        final WindowData compData = (WindowData)data;
        final int digitCount = compData.digitCount;
        final int w = compData.w;
        final ECPoint[] table = compData.getTable();

        // Round r doubles q and adds the entry for column r, where bit c of the index is scalar
        // bit r + c·digitCount. Summed over all rounds this gives k·P for scalars below
        // 2^(w·digitCount); bits above that are never read.
        for (int r = digitCount - 1; r >= 0; --r) {
            q = q.doublePoint();
            int index1 = 0;
            for (int c = 0; c < w; ++c) {
                if (k.testBit(r + c * digitCount))
                    index1 |= (1 << c);
            }
            // Index 0 selects the neutral entry, so no addition is made.
            if (index1 != 0) {
                q = q.mixedAddPoint(table[index1]);
            }
        }
        return q;
    }

}
