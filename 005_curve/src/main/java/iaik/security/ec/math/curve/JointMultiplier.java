/*
 * Computes sums of scalar multiples such as scalar1·point1 + scalar2·point2, and in multiplyMany
 * any number of such terms, by interleaving the digit expansions produced by WNafMultiplier
 * tables. At each digit position, from most significant down, the running result gets one
 * Frobenius application. Then the table entry for every expansion with a nonzero digit there is
 * added or subtracted. Tables come from two WNafMultiplier instances over the same curve. The
 * cached first and second tables are filled by precomputeFirst and precomputeSecond, and must be
 * set before multiplyWithFirst or multiplyPrecomputedPair read them.
 */
package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * A implementation of joint multiplication using {@link WNafMultiplier} with
 * Shamir's trick.
 */
final class JointMultiplier implements Multiplier {
    /**
     * Reference to the curve instance.
     */
    private final CurveImpl context;
    /**
     * Built with the signed (larger) window, or taken from the curve itself; secondaryMultiplier
     * below always uses the default window.
     */
    private final WNafMultiplier primaryMultiplier;
    private final WNafMultiplier secondaryMultiplier;

    /**
     * Current precomputed point of first multiplication.
     */
    private WNafMultiplier.PrecomputedPoints precomputedFirst;

    /**
     * Current precomputed point of second multiplication.
     */
    private WNafMultiplier.PrecomputedPoints precomputedSecond;

    /**
     * Create a new {@link JointMultiplier} instance for a specified curve.
     *
     * @param context the curve
     */
    public JointMultiplier(final CurveImpl context) {
        this.context = context;
        // When the curve already multiplies with WNAF, its own multiplier is reused, so
        // precomputeFirst stores into that shared instance; otherwise a private signed-window one
        // is made.
        if (context.getCurve().getMultiplierType() == EllipticCurve.MultiplierType.WNAF) {
            this.primaryMultiplier = (WNafMultiplier) context
                    .getCurve().getMultiplier();
        } else {
            this.primaryMultiplier = new WNafMultiplier(context, true);
        }
        this.secondaryMultiplier = new WNafMultiplier(context, false);

    }

    /**
     * Builds fresh tables for both points on every call; nothing is cached, so a point used
     * repeatedly is better served by precomputeFirst/precomputeSecond.
     */
    public final ECPoint multiply(final ECPoint point1,
            final BigInteger scalar1, final ECPoint point2,
            final BigInteger scalar2) {
        final WNafMultiplier.PrecomputedPoints g1_Data = this.primaryMultiplier
                .precompute2(point1);
        final WNafMultiplier.PrecomputedPoints g2_Data = this.secondaryMultiplier
                .precompute2(point2);
        return multiplyPrecomputed(scalar1, g1_Data, scalar2, g2_Data);
    }

    /**
     * Precondition: precomputeFirst must have run, otherwise precomputedFirst is null and
     * multiplyPrecomputed fails on data1.getPoints().
     */
    public final ECPoint multiplyWithFirst(final BigInteger scalar1,
            final ECPoint point2, final BigInteger scalar2) {
        final WNafMultiplier.PrecomputedPoints g2_Data = this.secondaryMultiplier
                .precompute2(point2);
        return multiplyPrecomputed(scalar1, this.precomputedFirst, scalar2,
                g2_Data);
    }

    /**
     * scalars[i] multiplies points[i], so points needs at least scalars.length entries; with empty
     * arrays no loop body runs and the neutral point is returned.
     */
    public final ECPoint multiplyMany(final BigInteger[] scalars,
            final ECPoint[] points) {
        final int countK = scalars.length;
        final ECPoint[][] precomputedPoints = new ECPoint[countK][];
        final int[][] wNafs = new int[countK][];
        int maximumLength = 0;

        for (int i = 0; i < countK; i++) {
            final WNafMultiplier.PrecomputedPoints precomputedData = this.secondaryMultiplier
                    .precompute2(points[i]);
            precomputedPoints[i] = precomputedData.getPoints();
            wNafs[i] = precomputedData.toWNaf(scalars[i]);
            maximumLength = Math.max(maximumLength, wNafs[i].length);
        }

        ECPoint result = ((EllipticCurve)this.context.getCurve())
                .getNeutralPoint();

        // Expansions shorter than the longest contribute nothing at their high positions, which
        // the i < wNafKi.length test handles.
        for (int i = maximumLength - 1; i >= 0; i--) {
            result = this.context.frobenius(result);

            for (int j = 0; j < countK; j++) {
                int[] wNafKi = wNafs[j];
                int digit;
                if (i < wNafKi.length && (digit = wNafKi[i]) != 0) {
                    // Tables hold odd multiples, so digit d uses entry (|d| - 1) >>> 1: digit 5
                    // adds index 2, digit -3 subtracts index 1.
                    result = digit > 0 ? result.mixedAddPoint(precomputedPoints[j][(digit - 1) >>> 1]) : result
                            .mixedSubtractPoint(precomputedPoints[j][(-digit - 1) >>> 1]);
                }
            }
        }

        return result;
    }

    /**
     * data1 and data2 may come from multipliers with different window widths; each expansion is
     * recoded with its own table's parameters and indexes only that table.
     */
    private ECPoint multiplyPrecomputed(final BigInteger scalar1,
            final WNafMultiplier.PrecomputedPoints data1, final BigInteger scalar2,
            final WNafMultiplier.PrecomputedPoints data2) {
        final ECPoint[] table1 = data1.getPoints();
        final ECPoint[] table2 = data2.getPoints();

        final int[] naf1 = data1.toWNaf(scalar1);
        final int[] naf2 = data2.toWNaf(scalar2);
        final int len1 = naf1.length;
        final int len2 = naf2.length;
        final int max = Math.max(len1, len2);

        ECPoint result = ((EllipticCurve) this.context.getCurve())
                .getNeutralPoint();

        for (int k = max - 1; k >= 0; k--) {
            // Applying Frobenius before this position's additions moves everything added so far up
            // one digit position; on the first pass it acts on the neutral point.
            result = this.context.frobenius(result);

            if (k < len1) {
                int digit = naf1[k];
                if (digit != 0) {
                    if (digit > 0) {
                        result = result.mixedAddPoint(table1[(digit - 1) >>> 1]);
                    } else {
                        result = result
                                .mixedSubtractPoint(table1[(-digit - 1) >>> 1]);
                    }
                }
            }

            if (k < len2) {
                int digit = naf2[k];
                if (digit != 0) {
                    if (digit > 0) {
                        result = result.mixedAddPoint(table2[(digit - 1) >>> 1]);
                    } else {
                        result = result
                                .mixedSubtractPoint(table2[(-digit - 1) >>> 1]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The table is stored inside primaryMultiplier, which may be the curve's own multiplier, and
     * the stored object is then cached for later calls.
     */
    public final void precomputeFirst(final ECPoint point1) {
        this.primaryMultiplier.storePrecomputation(point1);
        this.precomputedFirst = (WNafMultiplier.PrecomputedPoints) this.primaryMultiplier.getStoredPrecomputation();
    }

    /**
     * Needs both precomputeFirst and precomputeSecond to have run; either cached table being null
     * fails in multiplyPrecomputed.
     */
    public final ECPoint multiplyPrecomputedPair(final BigInteger scalar1,
            final BigInteger scalar2) {
        return multiplyPrecomputed(scalar1, this.precomputedFirst, scalar2,
                this.precomputedSecond);
    }

    public final void precomputeSecond(final ECPoint point2) {
        // Builds the second cached table with primaryMultiplier's window width.
        this.precomputedSecond = this.primaryMultiplier.precompute2(point2);
    }
}
