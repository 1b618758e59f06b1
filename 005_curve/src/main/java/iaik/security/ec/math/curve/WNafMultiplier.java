/*
 * Multiplies curve points by recoding the scalar into a signed width-w digit expansion and
 * evaluating it Horner-style, with one Frobenius application per digit instead of a doubling. A
 * multiplier instance fixes the window width and derives one WindowParams record: the 2^w mask,
 * the digit range, the digit multiplier mu and the per-digit representative pairs. precompute2
 * builds a PrecomputedPoints table of the point's odd digit multiples. Its toWNaf turns a scalar
 * into digits with the same parameters, and multiply2 or JointMultiplier walk those digits against
 * the table. Widths 3 to 6 use hard-coded pairs and Frobenius formulas; larger widths derive both
 * from Lucas sequences.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * Provides multiplication using the w-ary non-adjacent form.
 *
 */
final class WNafMultiplier extends ScalarMultiplier {
    /**
     * Precomputed digit representatives for curves whose coefficient a is
     * zero, indexed by window width.
     */
    private static final BigInteger[][][] koblitzTablesPos;

    /**
     * Precomputed digit representatives for curves whose coefficient a is
     * not zero, indexed by window width.
     */
    private static final BigInteger[][][] koblitzTablesNeg;

    /**
     * mu values for widths 3 to 6, indexed by width - 3, chosen when context.getMu() is positive;
     * widthOffsetsNeg is chosen otherwise.
     */
    private static final int[] widthOffsetsPos;

    private static final int[] widthOffsetsNeg;

    /**
     * Set once in the static block from the optimization level: defaultWindow serves
     * WNafMultiplier(context, false) and signedWindow serves WNafMultiplier(context, true).
     */
    private static int defaultWindow;
    private static int signedWindow;
    /**
     * Capacity of the digit array in toWNaf: field degree m plus the integer value of coefficient
     * a plus 3, e.g. m = 163 and a = 1 give 167 slots.
     */
    final private int precomputedLength;

    /**
     * <code>true</code> if the curve coefficient a is zero.
     */
    final private boolean koblitz;
    private final CurveImpl context;
    /**
     * Assigned once in the constructor and handed to every PrecomputedPoints this instance
     * creates, so tables and recoding share one width.
     */
    private WindowParams windowParams;
    private final CurveParameters curveParams;

    /**
     * Create a new multiplier instance.
     *
     * @param context the curve to multiply points on
     * @param signed  true to use the larger window width, false to use the
     *                default window width
     */
    public WNafMultiplier(final CurveImpl context, final boolean signed) {
        // The width depends on the optimization level read when the class is loaded, not on the
        // caller.
        this(context, signed ? WNafMultiplier.signedWindow : WNafMultiplier.defaultWindow);
    }

    /**
     * Create a new multiplier instance.
     *
     * @param context the curve to multiply points on
     * @param width   w width of the non-adjacent form.
     */
    private WNafMultiplier(final CurveImpl context, final int width) {
        this.context = context;
        this.curveParams = context.getCurve();
        // maximum length of the expansion: m + a + 3
        final int trace = this.curveParams.coefficientA.clone().toBigInteger().intValue();
        // A zero coefficient a selects koblitzTablesPos and the koblitz branches in
        // PrecomputedPoints; any other value selects koblitzTablesNeg.
        this.koblitz = trace == 0;
        this.precomputedLength = this.curveParams.field.getM() + trace + 3;
        // Accepted widths are 3 to 15; every width the static block assigns (3 to 11) lies in that
        // range.
        if (width < 3) {
            throw new IllegalArgumentException("w is too small!");
        }
        if (width > 15) {
            throw new IllegalArgumentException("w is too large!");
        }
        if (this.windowParams == null || width != this.windowParams.width) {
            // For width w, pow2w = 2^w and mod2w = 2^w - 1, the mask that reduces a value modulo
            // 2^w; w = 5 gives 32 and 31.
            final BigInteger pow2w = Constants.BIG_1.shiftLeft(width);
            final BigInteger mod2w = pow2w.subtract(Constants.BIG_1);
            // Hard-coded representative pairs exist only for w up to 6; for larger widths this
            // stays null and PrecomputedPoints computes the pairs itself.
            final BigInteger[][] tau1 = width <= 6 ? (this.koblitz ? WNafMultiplier.koblitzTablesPos[width]
                    : WNafMultiplier.koblitzTablesNeg[width]) : null;
            final BigInteger mu;
            if (width <= 6) {
                // The offset is chosen by the sign of context.getMu(), while the pair table above
                // is chosen by coefficient a.
                mu = BigInteger.valueOf(this.context.getMu() > 0 ? WNafMultiplier.widthOffsetsPos[width - 3]
                        : WNafMultiplier.widthOffsetsNeg[width - 3]);
            } else {
                // For w > 6, mu = 2 · lucas[0] · lucas[1]^-1 mod 2^w; modInverse throws
                // ArithmeticException unless lucas[1] is odd, and the shift by one makes mu even.
                final BigInteger[] lucas = LucasSequence.compute(width, this.context.getMu(), false);
                final BigInteger inverse = lucas[1].modInverse(pow2w);
                mu = lucas[0].multiply(inverse).shiftLeft(1).and(mod2w);
            }
            // pow2w and mod2w are stored in WindowParams under the names trace and tau.
            this.windowParams = new WindowParams(width, pow2w, mod2w, tau1, mu);
        }
    }

    /**
     * Recodes the scalar with the table's own window parameters and starts from the neutral point.
     * For each digit, most significant first, it applies Frobenius, then adds or subtracts a table
     * entry. A zero-length expansion returns the neutral point. precomputedData must be a
     * PrecomputedPoints, otherwise the cast throws ClassCastException.
     */
    public final ECPoint multiply2(final PrecomputationData precomputedData, final BigInteger scalar) {
        final PrecomputedPoints precomputedMultiples = (PrecomputedPoints) precomputedData;
        final int[] digits = precomputedMultiples.toWNaf(scalar);
        final int wNafLength = digits.length;
        ECPoint result = ((EllipticCurve) this.curveParams).getNeutralPoint();
        final ECPoint[] multiples = precomputedMultiples.getPoints();
        for (int bit = wNafLength - 1; bit >= 0; bit--) {
            result = this.context.frobenius(result);
            int digit;
            if ((digit = digits[bit]) != 0) {
                if (digit > 0) {
                    // --digit >>> 1 == (digit - 1) >>> 1
                    result = result.mixedAddPoint(multiples[--digit >>> 1]);
                } else {
                    // A negative digit d uses entry (-d - 1) >>> 1, e.g. d = -7 gives index 3, and
                    // that entry is subtracted.
                    digit = -digit - 1;
                    result = result.mixedSubtractPoint(multiples[digit >>> 1]);
                }
            }
        }
        return result;
    }

    /**
     * Builds a new table on every call; nothing is cached here.
     */
    final PrecomputedPoints precompute2(final ECPoint point) {
        return new PrecomputedPoints(point, this.context, this.koblitz,
                this.precomputedLength, this.windowParams);
    }

    /**
     * Returns the same table as precompute2, typed as PrecomputationData.
     */
    final PrecomputationData precompute(final ECPoint point) {
        return precompute2(point);
    }

    static {
        // window widths depend on the configured optimization level
        switch (ECCelerate.getOptimizationLevel()) {
        // Width 3 gives two-entry tables, the smallest the constructor allows.
        case LIMITED_MEMORY:
            WNafMultiplier.defaultWindow = 3;
            WNafMultiplier.signedWindow = 3;
            break;
        case MEMORY:
            WNafMultiplier.defaultWindow = 3;
            WNafMultiplier.signedWindow = 4;
            break;
        // From this level on, signedWindow exceeds 6, so signed multipliers take the
        // Lucas-sequence paths in the constructor and in PrecomputedPoints.
        case SPEED:
            WNafMultiplier.defaultWindow = 5;
            WNafMultiplier.signedWindow = 8;
            break;
        case IMPROVED_SPEED:
            WNafMultiplier.defaultWindow = 5;
            WNafMultiplier.signedWindow = 9;
            break;
        // A signed width of 11 means tables of 2^9 = 512 points per precomputed point.
        case FULL_SPEED:
            WNafMultiplier.defaultWindow = 6;
            WNafMultiplier.signedWindow = 11;
            break;
        // Any other level gets widths 4 and 7.
        default:
            WNafMultiplier.defaultWindow = 4;
            WNafMultiplier.signedWindow = 7;
        }

        // The outer index is the width; rows 0 to 2 are null because smaller widths are rejected.
        // The inner index is the digit d, holding the pair {u, v} that toWNaf removes from the
        // scalar when it emits d. Even slots are null because toWNaf only emits odd digits. Row w
        // has 2^(w-1) slots, e.g. 8 for w = 4.
        koblitzTablesPos = new BigInteger[][][] { null, // w
                                                                       // = 0
                null, // w = 1
                null, // w = 2
                { // w = 3
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_1, Constants.BIG_1 } }, { // w = 4
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_M3, Constants.BIG_M1 }, null,
                        { Constants.BIG_M1, Constants.BIG_M1 }, null,
                        { Constants.BIG_1, Constants.BIG_M1 } }, { // w = 5
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_M3, Constants.BIG_M1 }, null,
                        { Constants.BIG_M1, Constants.BIG_M1 }, null,
                        { Constants.BIG_1, Constants.BIG_M1 }, null,
                        { Constants.BIG_M3, Constants.BIG_M2 }, null,
                        { Constants.BIG_M1, Constants.BIG_M2 }, null,
                        { Constants.BIG_1, Constants.BIG_M2 }, null,
                        { Constants.BIG_1, Constants.BIG_3 } }, { // w = 6
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_3, Constants.BIG_0 }, null,
                        { Constants.BIG_5, Constants.BIG_0 }, null,
                        { Constants.BIG_M5, Constants.BIG_M2 }, null,
                        { Constants.BIG_M3, Constants.BIG_M2 }, null,
                        { Constants.BIG_M1, Constants.BIG_M2 }, null,
                        { Constants.BIG_1, Constants.BIG_M2 }, null,
                        { Constants.BIG_1, Constants.BIG_3 }, null,
                        { Constants.BIG_3, Constants.BIG_3 }, null,
                        { Constants.BIG_5, Constants.BIG_3 }, null,
                        { Constants.BIG_M3, Constants.BIG_M4 }, null,
                        { Constants.BIG_M3, Constants.BIG_1 }, null,
                        { Constants.BIG_M1, Constants.BIG_1 }, null,
                        { Constants.BIG_1, Constants.BIG_1 }, null,
                        { Constants.BIG_3, Constants.BIG_1 }, null,
                        { Constants.BIG_5, Constants.BIG_1 } } };

        // Same shape and indexing; it becomes lucasPairs of every table built by a multiplier with
        // nonzero coefficient a and w up to 6.
        koblitzTablesNeg = new BigInteger[][][] { null, // w =0
                null, // w =1
                null, // w =2
                { // w = 3
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_1, Constants.BIG_M1 } }, { // w = 4
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_M3, Constants.BIG_1 }, null,
                        { Constants.BIG_M1, Constants.BIG_1 }, null,
                        { Constants.BIG_1, Constants.BIG_1 } }, { // w = 5
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_M3, Constants.BIG_1 }, null,
                        { Constants.BIG_M1, Constants.BIG_1 }, null,
                        { Constants.BIG_1, Constants.BIG_1 }, null,
                        { Constants.BIG_M3, Constants.BIG_2 }, null,
                        { Constants.BIG_M1, Constants.BIG_2 }, null,
                        { Constants.BIG_1, Constants.BIG_2 }, null,
                        { Constants.BIG_1, Constants.BIG_M3 } }, { // w = 6
                        null, { Constants.BIG_1, Constants.BIG_0 }, null,
                        { Constants.BIG_3, Constants.BIG_0 }, null,
                        { Constants.BIG_5, Constants.BIG_0 }, null,
                        { Constants.BIG_M5, Constants.BIG_2 }, null,
                        { Constants.BIG_M3, Constants.BIG_2 }, null,
                        { Constants.BIG_M1, Constants.BIG_2 }, null,
                        { Constants.BIG_1, Constants.BIG_2 }, null,
                        { Constants.BIG_1, Constants.BIG_M3 }, null,
                        { Constants.BIG_3, Constants.BIG_M3 }, null,
                        { Constants.BIG_5, Constants.BIG_M3 }, null,
                        { Constants.BIG_M3, Constants.BIG_4 }, null,
                        { Constants.BIG_M3, Constants.BIG_M1 }, null,
                        { Constants.BIG_M1, Constants.BIG_M1 }, null,
                        { Constants.BIG_1, Constants.BIG_M1 }, null,
                        { Constants.BIG_3, Constants.BIG_M1 }, null,
                        { Constants.BIG_5, Constants.BIG_M1 } } };

        // Every offset here and in widthOffsetsNeg is even, which keeps u + v·mu odd whenever u is
        // odd in toWNaf.
        widthOffsetsPos = new int[] { 6, 6, 6, 38 };

        widthOffsetsNeg = new int[] { 2, 10, 26, 26 };
    }

    /**
     * Per-width constants fixed in the multiplier's constructor and shared by it and all its
     * tables.
     */
    static final class WindowParams {
        final int width;
        final int modulus;
        final int halfWidth;
        final BigInteger tau;
        final BigInteger mu;
        final int trace;
        final BigInteger[][] tables;

        WindowParams(final int width, final BigInteger pow2w,
                final BigInteger mod2w, final BigInteger[][] tau1,
                final BigInteger mu) {
            this.width = width;
            // trace holds 2^w, subtracted in toWNaf to move large digit values into the negative
            // range.
            this.trace = pow2w.intValue();
            // tau holds the mask 2^w - 1.
            this.tau = mod2w;
            // Shift binds looser than minus, so modulus = 2^(w-1), the value from which digits
            // turn negative, and halfWidth = 2^(w-2), the table length; w = 5 gives 16 and 8.
            this.modulus = 1 << width - 1;
            this.halfWidth = 1 << width - 2;
            // Null for w > 6.
            this.tables = tau1;
            this.mu = mu;
        }
    }

    /**
     * Class holding precomputed multiples of the point to be multiplied.
     */
    static final class PrecomputedPoints implements PrecomputationData {
        /**
         * Capacity of the digit array built by toWNaf, from precomputedLength.
         */
        private final int size;
        /**
         * Entry i holds the multiple for digit 2i + 1; the table has 2^(w-2) entries.
         */
        private ECPoint[] points;

        /**
         * Pairs indexed by odd digit: the static table for w up to 6, a computed array for larger
         * widths.
         */
        private BigInteger[][] lucasPairs;
        /**
         * True when context.getMu() is negative; toWNaf then negates u at each position shift.
         */
        final private boolean negative;
        /**
         * Curve recoder supplying reduce, computeLucasPair and toTauNaf.
         */
        private final ScalarRecoder field;
        private final WindowParams params;

        PrecomputedPoints(final ECPoint point, final CurveImpl context,
                final boolean koblitz, final int precomputedLength,
                final WindowParams windowParams) {
            this.field = context.getRecoder();
            this.params = windowParams;
            this.negative = context.getMu() < 0 ? true : false;
            this.size = precomputedLength;
            this.lucasPairs = this.params.tables;
            final int width = this.params.width;
            final int length = this.params.halfWidth;

            final int trace = context.getMu();
            // Each case fills the same layout: Frobenius combinations for widths 3 to 6,
            // Lucas-sequence expansions for any other width.
            switch (width) {
            case 3:
                // precompute P, 3P
                this.points = new ECPoint[2];
                this.points[0] = point.clone();
                // The digit-3 entry is Frobenius of P, negated first when a is not zero, plus P.
                ECPoint p3 = context
                        .frobenius(koblitz ? point.clone() : point.clone()
                                .negatePoint());
                this.points[1] = p3.addPoint(point);
                // The table goes through the curve's scalePoints before its entries are used with
                // mixedAddPoint.
                this.points = ((EllipticCurve) context.getCurve())
                        .scalePoints(this.points);
                break;
            case 4:
                // precompute P, 3P, 5P, 7P
                this.points = new ECPoint[4];
                // p3 = Frobenius(P), p5 = Frobenius²(P); digits 3 and 5 are p5 - P and p5 + P.
                p3 = context.frobenius(point.clone());
                final ECPoint p5 = context.frobenius(p3.clone());
                this.points[0] = point.clone(); // P
                this.points[1] = p5.clone().subtractPoint(point); // 3P
                this.points[2] = p5.addPoint(point); // 5P

                // Digit 7 is Frobenius(P) + P, with Frobenius(P) negated when a is zero.
                p3 = koblitz ? p3.negatePoint() : p3;
                this.points[3] = p3.addPoint(point); // 7P

                this.points = ((EllipticCurve) context.getCurve())
                        .scalePoints(this.points);
                break;
            case 5:
                // precompute P, 3P, 5P, ..., 15P
                this.points = new ECPoint[6];
                final EllipticCurve curve = context.getCurve();
                // P and Frobenius²(P) + P (the digit-5 entry) are scaled first, because later
                // entries are built from them with the scaled* operations.
                ECPoint[] aff = new ECPoint[2];

                aff[0] = point.clone();
                aff[1] = context.frobenius(context.frobenius(point.clone()));
                aff[1] = aff[1].addPoint(point);
                aff = curve.scalePoints(aff);
                // p2Tau = Frobenius²(P) from the scaled P; p3 now holds -P, and digit 3 is p2Tau -
                // P.
                ECPoint p2Tau = context.scaledFrobenius(context.scaledFrobenius(aff[0]
                        .clone()));

                p3 = aff[0].clone().negatePoint();
                this.points[0] = curve.scaledAddPoint(p2Tau.clone(), p3); // 3P

                // x9p is Frobenius² of the digit-5 entry and x11p its negation; the koblitz flag
                // decides which one, after one more Frobenius, yields digit 9, and whether p2Tau
                // is negated.
                final ECPoint x9p = context.scaledFrobenius(context.scaledFrobenius(aff[1]
                        .clone()));
                final ECPoint x11p = x9p.clone().negatePoint();
                if (koblitz) {
                    this.points[2] = curve.scaledAddPoint(
                            context.scaledFrobenius(x9p.clone()), aff[0]); // 9P
                } else {
                    this.points[2] = curve.scaledAddPoint(
                            context.scaledFrobenius(x11p.clone()), aff[0]); // 9P
                    p2Tau = p2Tau.negatePoint();
                }
                // Must follow the koblitz branch, which may have negated p2Tau.
                this.points[1] = curve.scaledAddPoint(context.scaledFrobenius(p2Tau),
                        p3); // 7P
                this.points[3] = curve.scaledAddPoint(x11p.clone(), p3); // 11P
                this.points[4] = curve.scaledAddPoint(x11p, aff[0]); // 13P
                // Digit 15 is x9p minus the digit-5 entry.
                ECPoint q13P_Tau = curve.scaledSubtractPoint(x9p,
                        aff[1]); // 15P
                this.points[5] = q13P_Tau;

                this.points = curve.scalePoints(this.points);
                // Reassembles the eight entries in digit order 1, 3, ..., 15, putting the two
                // pre-scaled bases at positions 0 and 2.
                this.points = new ECPoint[] { aff[0], this.points[0], aff[1],
                        this.points[1], this.points[2], this.points[3],
                        this.points[4], this.points[5] };
                break;
            case 6:
                // precompute P, 3P, 5P, 7P, 9P, ..., 31P
                final EllipticCurve c = context.getCurve();

                // These 13 entries plus the three in pavg give the 16 entries for digits 1 to 31.
                this.points = new ECPoint[13];
                ECPoint[] pavg = new ECPoint[3];
                ECPoint p2;
                final ECPoint p2_Tau = context.frobenius(context
                        .frobenius(point.clone()));

                p2 = context.frobenius(p2_Tau.clone());
                pavg[0] = point.clone();
                // pavg[1] = ±Frobenius³(P) + P, negated Frobenius when a is zero; pavg[2] =
                // -(Frobenius²(P) + P). Their final positions make them the digit-25 and digit-27
                // entries.
                pavg[1] = koblitz ? p2.negatePoint() : p2;
                pavg[1] = pavg[1].addPoint(point);
                pavg[2] = p2_Tau.addPoint(point).negatePoint();
                pavg = c.scalePoints(pavg); // ↑ affine precomputation ↑
                // ↓ projective precomputation ↓
                final ECPoint p7_Tau = pavg[0].clone().negatePoint();
                final ECPoint p4Tau = context.scaledFrobenius(context
                        .scaledFrobenius(pavg[0].clone()));
                final ECPoint tmp_p = context.scaledFrobenius(p4Tau.clone());
                ECPoint p13P_Tau,
                tmp_pN;
                if (koblitz) {
                    tmp_pN = c.scaledAddPoint(tmp_p, pavg[0]);
                    tmp_pN = tmp_pN.negatePoint();
                    this.points[10] = tmp_pN; // 23P
                } else {
                    this.points[10] = c.scaledAddPoint(tmp_p, p7_Tau); // 23P
                }
                p13P_Tau = c.scaledAddPoint(p4Tau.negatePoint(),
                        pavg[0]); // 29P
                this.points[11] = p13P_Tau;

                // p3Tau is a Frobenius of a scaled Frobenius of pavg[1]; adding pavg[2], -P or P
                // gives digits 31, 3 and 5.
                final ECPoint p3Tau = context.frobenius(context.scaledFrobenius(pavg[1]
                        .clone()));
                p3 = c.scaledAddPoint(p3Tau.clone(), pavg[2]);
                this.points[12] = p3; // 31P

                ECPoint p1 = c.scaledAddPoint(
                        p3Tau.clone(), p7_Tau);
                this.points[0] = p1; // 3P
                p1 = c.scaledAddPoint(p3Tau, pavg[0]);
                this.points[1] = p1; // 5P

                // p5Tau is scaled Frobenius² of pavg[2] and p9Tau one more Frobenius, negated
                // after digit 7 in the koblitz case so digit 9 uses the flipped sign.
                final ECPoint p5Tau = context.scaledFrobenius(context.scaledFrobenius(pavg[2]
                        .clone()));
                ECPoint p9Tau = context.frobenius(p5Tau.clone());
                if (koblitz) {
                    tmp_pN = c.scaledAddPoint(p9Tau.clone(), pavg[0]);
                    this.points[2] = tmp_pN.negatePoint(); // 7P
                    p9Tau = p9Tau.negatePoint();
                } else {
                    this.points[2] = c.scaledAddPoint(p9Tau.clone(), p7_Tau); // 7P
                }
                this.points[3] = c.scaledAddPoint(p9Tau, pavg[0]); // 9P
                this.points[4] = c.scaledAddPoint(p5Tau.clone(), p7_Tau); // 11P
                this.points[5] = c.scaledAddPoint(p5Tau.clone(), pavg[0]); // 13P
                this.points[6] = c.scaledAddPoint(p5Tau.clone().negatePoint(), pavg[2]); // 15P
                // Digits 17, 19 and 21 are built from the digit-29 and digit-3 entries already
                // stored, so they must come after those.
                this.points[7] = this.points[11].clone().mixedAddPoint(
                        p5Tau.negatePoint()); // 17P
                this.points[8] = context.frobenius(context.frobenius(this.points[0]
                        .clone())).mixedAddPoint(pavg[0]).negatePoint(); // 19P
                this.points[9] = context.frobenius(context.frobenius(this.points[11]
                        .clone())).mixedAddPoint(pavg[0]); // 21P

                this.points = c.scalePoints(this.points);
                // Final order follows digits 1, 3, ..., 31: pavg[0], the entries for 3 to 23,
                // pavg[1] and pavg[2] for 25 and 27, then 29 and 31.
                this.points = new ECPoint[] { pavg[0], this.points[0],
                        this.points[1], this.points[2], this.points[3],
                        this.points[4], this.points[5], this.points[6],
                        this.points[7], this.points[8], this.points[9],
                        this.points[10], pavg[1], pavg[2], this.points[11],
                        this.points[12] };

                break;
            default:
                // precompute according to lucas sequences
                final int pointws = 1 << width - 1;
                final BigInteger[] lu = LucasSequence.compute(width, trace,
                        false);
                // Lucas parameters handed to the recoder: p_Tau = -2·lu[0] and q_Tau = lu[1].
                final BigInteger p_Tau = lu[0]
                        .shiftLeft(1).negate();
                final BigInteger q_Tau = lu[1];

                final EllipticCurve c2 = context.getCurve();
                final ECPoint[] points = new ECPoint[length - 1];
                int idx = 0;

                // Replaces the null static table with computed pairs; entry 1 is (1, 0), matching
                // P at table position 0.
                this.lucasPairs = new BigInteger[pointws][2];
                this.lucasPairs[1][0] = Constants.BIG_1;
                this.lucasPairs[1][1] = Constants.BIG_0;

                final ECPoint p = point.scalePoint();
                // Passes 2^w (WindowParams.trace) to computeLucasPair along with each odd i.
                final BigInteger p_w = BigInteger
                        .valueOf(this.params.trace);
                // Runs for odd i = 3 up to 2^(w-1) - 1, which is 2^(w-2) - 1 entries and fills
                // points exactly; w = 7 runs i = 3 to 63, 31 times.
                for (int i = 3; i < pointws; i = i + 2, idx++) {
                    final BigInteger i_w = BigInteger.valueOf(i);
                    final BigInteger[] uv = this.field
                            .computeLucasPair(p_Tau, q_Tau, p_w, i_w);
                    BigInteger u = uv[0];
                    BigInteger v = uv[1];
                    this.lucasPairs[i][0] = u;
                    this.lucasPairs[i][1] = v;

                    // The point for digit i is found by expanding its pair with toTauNaf and
                    // evaluating that expansion on the scaled P, the same loop as multiply2 but
                    // with only ±P.
                    final int[] naf = this.field.toTauNaf(u, v);
                    ECPoint iPoint = c2.getNeutralPoint();
                    for (int k = naf.length - 1; k >= 0; k--) {
                        iPoint = context.frobenius(iPoint);
                        if (naf[k] != 0) {
                            iPoint = naf[k] > 0 ? iPoint.mixedAddPoint(p)
                                    : iPoint.mixedSubtractPoint(p);
                        }
                    }
                    points[idx] = iPoint;
                }

                final ECPoint[] affPoints = c2.scalePoints(points);

                // P at position 0 followed by the scaled entries gives 2^(w-2) entries.
                this.points = new ECPoint[length];
                this.points[0] = p.clone();
                System.arraycopy(affPoints, 0, this.points, 1,
                        affPoints.length);
                break;
            }
        }

        /**
         * Produces digits least significant first, using this table's window. The recoder's reduce
         * turns the scalar into a pair (u, v). Each pass emits a digit when u is odd, otherwise a
         * zero, then moves the pair one position on.
         */
        final int[] toWNaf(final BigInteger scalar) {
            final BigInteger tau = this.params.tau;
            final BigInteger mu = this.params.mu;
            final int r = this.params.modulus;
            final int trace = this.params.trace;
            final BigInteger[] uv = this.field.reduce(scalar);

            BigInteger u = uv[0];
            BigInteger v = uv[1];

            int naf, j = 0;
            final int[] elts = new int[this.size];
            // getLowestSetBit is -1 only for zero, so the loop runs until u and v are both zero; a
            // result of 0 means u is odd.
            while ((naf = u.getLowestSetBit()) >= 0
                    || v.getLowestSetBit() >= 0) {
                if (naf == 0) {
                    // The digit is (u + v·mu) mod 2^w, lowered by 2^w when at least 2^(w-1), so it
                    // lies in [-2^(w-1), 2^(w-1)). It is odd because u is odd and mu even. For w =
                    // 4, 13 becomes 13 - 16 = -3.
                    naf = u.add(v.multiply(mu)).and(tau).intValue();
                    if (naf >= r) {
                        naf -= trace;
                    }
                    elts[j] = naf;
                    // The pair for |digit| is subtracted for a positive digit and added for a
                    // negative one.
                    if (naf > 0) {
                        u = u.subtract(this.lucasPairs[naf][0]);
                        v = v.subtract(this.lucasPairs[naf][1]);
                    } else {
                        naf = -naf;
                        u = u.add(this.lucasPairs[naf][0]);
                        v = v.add(this.lucasPairs[naf][1]);
                    }
                }
                // Next position: u becomes (±u >> 1) + v, with u negated first when negative is
                // set, and v becomes -(u_0 >> 1) from the unnegated u.
                final BigInteger u_0 = u;
                u = this.negative ? u.negate() : u;
                u = u.shiftRight(1).add(v);
                v = u_0.shiftRight(1).negate();
                j++;
            }
            // j positions were produced and the array is cut to that length; if reduce yields (0,
            // 0) the result is empty, and an expansion longer than size overflows elts with
            // ArrayIndexOutOfBoundsException.
            if (elts.length > j) {
                final int[] trimmed = new int[j];
                System.arraycopy(elts, 0, trimmed, 0, j);
                return trimmed;
            }
            return elts;
        }

        /**
         * Returns the table array itself, not a copy.
         */
        public final ECPoint[] getPoints() {
            return this.points;
        }

        /**
         * Table length, 2^(w-2).
         */
        public final int getDataSize() {
            return this.points.length;
        }

        /**
         * The digit-1 entry, the base point as stored after scaling.
         */
        public final Object getOriginalValue() {
            return this.points[0];
        }

        public final Object getData() {
            return this.points;
        }

    }

}
