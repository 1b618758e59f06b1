package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.common.Pair;
import iaik.security.ec.math.curve.AbstractSexticCurve.Entry;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.SexticExtensionFieldElement;

import java.math.BigInteger;
import java.util.LinkedList;

/**
 * The Type 3 pairing contains:
 * <ul>
 * <li>e: G1 x G2 -> Gt </li>
 * </ul>
 * where there exists no efficiently computable isomorphism from
 * G1 to G2.
 */
final class Type3Pairing extends Pairing {

    /**
     * Strategy for multiplying f by an evaluated line. multiplySparse is used only while f is
     * still the first evaluated line of the loop; multiplyDense is used everywhere after that.
     */
    interface LineMultiplier {

        /**
         * Multiplies the dense element by the given sparse element.
         * @param dense the element that will be overwritten by the result.
         * @param sparse the sparse element
         */
        void multiplySparse(final SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse);

        /**
         * Multiplies the dense element by the given sparse element.
         * @param dense the element that will be overwritten by the result.
         * @param sparse the sparse element
         */
        void multiplyDense(SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse);

    }

    /**
     * Stateless singleton, chosen in the constructor for every twist type other than TYPE_D.
     */
    enum Line023Multiplier implements LineMultiplier {
        INSTANCE;

        @Override
        public final void multiplySparse(final SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse) {
            dense.multiplySparse023(sparse);
        }

        @Override
        public final void multiplyDense(
                final SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse) {
            dense.multiplyDenseSparse023(sparse);
        }

    }

    /**
     * Stateless singleton, chosen in the constructor only for TYPE_D twists.
     */
    enum Line034Multiplier implements LineMultiplier {
        INSTANCE;

        @Override
        public final void multiplySparse(final SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse) {
            dense.multiplySparse034(sparse);
        }

        @Override
        public final void multiplyDense(
                final SexticExtensionFieldElement dense,
                final ExtensionFieldElement sparse) {
            dense.multiplyDenseSparse034(sparse);
        }

    }

    /**
     * The line evaluators for the various coordinate types and the
     * specific underlying field prime Fp.
     */
    private final AbstractSexticCurve lineEvaluator;

    /** Sign of the BN x parameter: if x < 0, we need to compute f^(-1). */
    private final boolean negativeSeed;

    /** Absolute value of the BN x. */
    private final BigInteger seedMagnitude;

    /** Depending on the curve parameters either uses 023 or 034. */
    private final LineMultiplier lineMultiplier;

    /** The generator of G2. Used for checking if cached (line object)s are
     * available.*/
    private final ECPoint generator;

    /** The non-adjacent form representation of the Miller loop counter. */
    private final NafEncoding naf;

    /** The number of digits in the NAF representation. */
    private final int digitCount;

    /**
     * Line entries for the G2 generator, filled on first use by getLines. They depend only on Q,
     * so one list serves every P paired with the generator.
     */
    private LinkedList<Pair<Entry, Entry>> cachedLines;

    /**
     * Constructor.
     * @param groupOne the curve of the first group
     * @param groupTwo the twist curve of the second group
     * @param curveParameters the parameters of the used
     *  BN-type curve
     * @param coordinateType the coordinate type used for the line evaluation
     */
    Type3Pairing(final EllipticCurve groupOne, final EllipticCurve groupTwo,
            final CurveParameters curveParameters,
            final PrimeCurveCoordinateTypes coordinateType) {
        // The loop counter passed up is |6*seed+2|; the sign of the seed is kept apart in
        // negativeSeed.
        super(PairingTypes.TYPE_3, groupOne, groupTwo, curveParameters.getSexticField(),
                ateLoopCount(curveParameters.seed));

        // The loops and exponentiations work with |seed|. A negative seed is corrected by
        // Frobenius(6) on f, by negate on T and by conjugate(3) in the final exponentiation.
        this.negativeSeed = curveParameters.seed.signum() < 0;
        this.seedMagnitude = curveParameters.seed.abs();
        this.lineEvaluator = CurveStrategyCache.getStrategy(curveParameters, coordinateType);
        // The Miller loops read digits digitCount-1 down to 1 of this NAF. The top digit is
        // covered by starting T at Q, and digit 0 is never visited.
        this.naf = new NafEncoding(this.order);
        this.digitCount = this.naf.highestBitIndex();
        // TYPE_D twists give lines of the 034 shape; all other twist types give the 023 shape.
        this.lineMultiplier = curveParameters.getTwistType() == CurveParameters.CurveType.TYPE_D
                        ? Line034Multiplier.INSTANCE
                        : Line023Multiplier.INSTANCE;
        // Kept so that pair() can spot the generator and reuse cachedLines.
        this.generator = this.group2.getGenerator();
    }

    /**
     * Computes the ate pairing loop counter as |6y+2| from the given seed,
     * where y is the seed.
     * @param seed the seed of the underlying BN curve
     * @return |6y+2|
     */
    static BigInteger ateLoopCount(final BigInteger seed) {
        // A null seed yields null rather than an exception.
        if (seed == null) {
            return null;
        }
        // Example: seed 1 gives 6+2 = 8; seed -3 gives -18+2 = -16, returned as 16.
        BigInteger ateLoopCounter = seed.multiply(Constants.BIG_6);
        ateLoopCounter = ateLoopCounter.add(Constants.BIG_2);

        if (ateLoopCounter.signum() < 0) {
            // negate the number
            ateLoopCounter = ateLoopCounter.negate();
        }

        return ateLoopCounter;
    }

    /**
     * Precomputes every line for q, independent of P. The list holds one (doubling,
     * addition-or-null) pair per NAF digit from digitCount-1 to 1, then one final pair whose two
     * entries are never null. With digitCount >= 2, millerLoop reads the first and last entries
     * separately from the middle ones.
     */
    private LinkedList<Pair<Entry, Entry>> computeLines(final ECPoint q) {
        AbstractCurve groupTwo = (AbstractCurve) this.group2;

        // All four addends are converted in one toCoordinates call: Q, -Q for digit -1, pi(Q), and
        // -pi^2(Q).
        final ECPoint[] sumCoords = new ECPoint[4];
        // Q
        sumCoords[0] = q.clone();
        // -Q
        sumCoords[1] = q.clone();
        sumCoords[1] = sumCoords[1].negatePoint();
        // pi(Q)
        sumCoords[2] = q.clone();
        sumCoords[2] = groupTwo.tau(sumCoords[2]);
        // -pi^2(Q)
        sumCoords[3] = sumCoords[2].clone();
        sumCoords[3] = groupTwo.tau(sumCoords[3]);
        sumCoords[3] = sumCoords[3].negatePoint();

        Coordinate[] coords = this.lineEvaluator.toCoordinates(groupTwo, sumCoords);

        Coordinate pPos = coords[0];
        // T is taken via copy2 rather than aliasing coords[0], which stays in pPos as the +Q
        // addend.
        Coordinate t = coords[0].cloneCoordinate();
        Coordinate pNegR = coords[1];
        Coordinate pi1R = coords[2];
        Coordinate pi2R = coords[3];

        LinkedList<Pair<Entry, Entry>> tmpLines = new LinkedList<Pair<Entry, Entry>>();

        for (int i = this.digitCount - 1; i > 0; --i) {
            Entry dbl = this.lineEvaluator.wrap(t);
            Entry add = null;
            // t <- t+t
            t = dbl.getCoordinate();

            // Digit +1 adds Q, -1 adds -Q, and 0 leaves add as null; millerLoop checks for that
            // null.
            final int naf_i = this.naf.nafDigit(i);
            if (naf_i > 0) {
                // t <- t+Q
                add = this.lineEvaluator.createEntry(t, pPos);
                t = add.getCoordinate();
            } else if (naf_i < 0) {
                // t <- t-Q
                add = this.lineEvaluator.createEntry(t, pNegR);
                t = add.getCoordinate();
            }
            tmpLines.add(Pair.newInstance(dbl, add));
        }

        // Must stay in step with the f <- f^(-1) correction that millerLoop applies just before
        // the last pair.
        if (this.negativeSeed) {
            // x < 0 => negate T
            t = AbstractSexticCurve.negate(t);
        }

        // The second entry is built from the T that results from the pi(Q) addition, so the order
        // of these two calls matters.
        Entry entry = this.lineEvaluator.createEntry(t, pi1R);
        t = entry.getCoordinate();
        tmpLines.add(Pair.newInstance(entry,
                this.lineEvaluator.createEntry(t, pi2R)));

        return tmpLines;
    }

    @Override
    public final ExtensionFieldElement[] pair(final ECPoint[] ps,
            final ECPoint q) {
        // Every input is validated before the neutral-Q shortcut, so an invalid p still throws
        // even when q is neutral.
        if (ps == null || q == null) {
            throw new NullPointerException(
                    "At least one of ps, q is null!");
        }

        if (!this.group2.isOnCurve(q.coordinate)) {
            throw new IllegalArgumentException("q not contained in second group.");
        }

        for (ECPoint p : ps) {
            if (p == null) {
                throw new NullPointerException("At least one element of ps is null!");
            } else if (!this.group1.isOnCurve(p.coordinate)) {
                throw new IllegalArgumentException(
                        "At least one point of ps not contained in first group.");
            }
        }

        // Every result is one. An empty ps gives an empty array.
        if (q.isNeutralPoint()) {
            // e(p, inf) == neutral element
            final ExtensionFieldElement[] result = new ExtensionFieldElement[ps.length];
            for (int i = 0, length = ps.length; i < length; ++i) {
                result[i] = this.targetGroup.getOne();
            }

            return result;
        } else if (q.equals(this.generator)) {
            // generator: take the cached values
            return millerLoop(ps, getLines());
        }

        // bulk compute the Miller loop for all points in ps!
        final LinkedList<Pair<Entry, Entry>> lines = computeLines(q);

        return millerLoop(ps, lines);
    }

    /**
     * Computed once and then returned as the same list on every call. millerLoop only reads it.
     */
    private LinkedList<Pair<Entry, Entry>> getLines() {
        if (this.cachedLines == null) {
            this.cachedLines = computeLines(this.generator);
        }

        return this.cachedLines;
    }

    private ExtensionFieldElement[] millerLoop(final ECPoint[] ps,
            final LinkedList<Pair<Entry, Entry>> lines) {
        // When ps is empty these reads still run, but no result is produced.
        final Pair<Entry, Entry> first = lines.getFirst();
        final Pair<Entry, Entry> last = lines.getLast();

        final ExtensionFieldElement[] result = new ExtensionFieldElement[ps.length];

        for (int j = 0, length = ps.length; j < length; ++j) {
            final ECPoint p = ps[j];
            // A neutral P skips evaluation entirely and yields one.
            if (p.isNeutralPoint()) {
                // e(inf, q) = neutral element
                result[j] = this.targetGroup.getOne();
                continue;
            }

            // first, convert to affine point
            final Coordinate jp = ((Coordinate) p.scalePoint().coordinate);
            final PrimeCharacteristicFieldElement px =
                    (PrimeCharacteristicFieldElement) jp.getX();
            final PrimeCharacteristicFieldElement py =
                    (PrimeCharacteristicFieldElement) jp.getY();

            // f starts as the first doubling line itself; squaring the initial one would be wasted
            // work.
            final SexticExtensionFieldElement f = (SexticExtensionFieldElement) first.getFirst().evaluate(px, py);
            if (first.getSecond() != null) {
                this.lineMultiplier.multiplySparse(f, first.getSecond().evaluate(px, py));
            }

            // Runs from 1 to size-2, because the first pair is handled above and the last pair
            // below, after the sign correction.
            for (int i = 1, limit = lines.size() - 1; i < limit; ++i) {
                final Pair<Entry, Entry> currentLine = lines.get(i);

                final Entry dbl = currentLine.getFirst();
                final Entry add = currentLine.getSecond();

                f.square();
                this.lineMultiplier.multiplyDense(f, dbl.evaluate(px, py));
                if (add != null) {
                    this.lineMultiplier.multiplyDense(f, add.evaluate(px, py));
                }
            }

            if (this.negativeSeed) {
                // x < 0 => f <- f^(-1)
                f.applyFrobenius(6);
            }

            // Both final entries exist on every path through computeLines, so no null check is
            // needed here.
            this.lineMultiplier.multiplyDense(f, last.getFirst().evaluate(px, py));
            this.lineMultiplier.multiplyDense(f, last.getSecond().evaluate(px, py));

            // Overwrites f with the easy-part result. The returned value is the full final
            // exponentiation.
            result[j] = hardPartExponentiation(f);
        }

        return result;
    }

    /**
     * The same steps as computeLines plus millerLoop, but each line is evaluated at P as it is
     * produced, without storing it. Returns f before final exponentiation so that pairProduct can
     * multiply several such values first.
     */
    @SuppressWarnings("javadoc")
    private SexticExtensionFieldElement millerLoopSingle(
            final ECPoint p,
            final ECPoint q) {
        // first, convert to affine point
        final Coordinate jp = ((Coordinate) p.scalePoint().coordinate);
        final PrimeCharacteristicFieldElement px =
                (PrimeCharacteristicFieldElement) jp.getX();
        final PrimeCharacteristicFieldElement py =
                (PrimeCharacteristicFieldElement) jp.getY();

        final AbstractCurve groupTwo = (AbstractCurve) this.group2;

        final ECPoint[] sumCoords = new ECPoint[4];
        // Q
        sumCoords[0] = q.clone();
        // -Q
        sumCoords[1] = q.clone();
        sumCoords[1] = sumCoords[1].negatePoint();
        // pi(Q)
        sumCoords[2] = q.clone();
        sumCoords[2] = groupTwo.tau(sumCoords[2]);
        // -pi^2(Q)
        sumCoords[3] = sumCoords[2].clone();
        sumCoords[3] = groupTwo.tau(sumCoords[3]);
        sumCoords[3] = sumCoords[3].negatePoint();

        Coordinate[] coords = this.lineEvaluator.toCoordinates(groupTwo, sumCoords);

        Coordinate pPos = coords[0];
        Coordinate r = coords[0].cloneCoordinate();
        Coordinate pNegR = coords[1];
        Coordinate pi1R = coords[2];
        Coordinate pi2R = coords[3];

        // f starts as the first doubling line, as in millerLoop.
        Entry entry = this.lineEvaluator.wrap(r);
        SexticExtensionFieldElement f =
                (SexticExtensionFieldElement) entry.evaluate(px, py);
        r = entry.getCoordinate();

        // Digit digitCount-1 is handled here with multiplySparse, because f is still a single line
        // at this point.
        if (this.digitCount > 1) {
            final int naf_i = this.naf.nafDigit(this.digitCount - 1);
            if (naf_i > 0) {
                // r <- r+Q
                entry = this.lineEvaluator.createEntry(r, pPos);
                this.lineMultiplier.multiplySparse(f, entry.evaluate(px, py));
                r = entry.getCoordinate();
            } else if (naf_i < 0) {
                // r <- r-Q
                entry = this.lineEvaluator.createEntry(r, pNegR);
                this.lineMultiplier.multiplySparse(f, entry.evaluate(px, py));
                r = entry.getCoordinate();
            }
        }

        // Starts at digitCount-2 because digit digitCount-1 was consumed above.
        for (int i = this.digitCount - 2; i > 0; --i) {
            entry = this.lineEvaluator.wrap(r);
            f.square();
            this.lineMultiplier.multiplyDense(f, entry.evaluate(px, py));
            r = entry.getCoordinate();

            final int naf_i = this.naf.nafDigit(i);
            if (naf_i > 0) {
                // r <- r+Q
                entry = this.lineEvaluator.createEntry(r, pPos);
                this.lineMultiplier.multiplyDense(f, entry.evaluate(px, py));
                r = entry.getCoordinate();
            } else if (naf_i < 0) {
                // r <- r-Q
                entry = this.lineEvaluator.createEntry(r, pNegR);
                this.lineMultiplier.multiplyDense(f, entry.evaluate(px, py));
                r = entry.getCoordinate();
            }
        }

        if (this.negativeSeed) {
            // x < 0 => f <- f^(-1)
            f.applyFrobenius(6);

            // x < 0 => negate T
            r = AbstractSexticCurve.negate(r);
        }

        // The final pi(Q) and -pi^2(Q) additions. The second one uses the T produced by the first.
        entry = this.lineEvaluator.createEntry(r, pi1R);
        this.lineMultiplier.multiplyDense(f, entry.evaluate(px, py));
        r = entry.getCoordinate();
        entry = this.lineEvaluator.createEntry(r, pi2R);
        this.lineMultiplier.multiplyDense(f, entry.evaluate(px, py));

        return f;
    }

    @Override
    public final ExtensionFieldElement pair(final ECPoint p, final ECPoint q) {
        if (p == null || q == null) {
            throw new NullPointerException(
                  "At least one of p, q is null!");
        }

        // q is validated before p, which decides which exception message is seen when both are
        // invalid.
        if (!this.group2.isOnCurve(q.coordinate)) {
            throw new IllegalArgumentException("q not contained in second group.");
        } else if (!this.group1.isOnCurve(p.coordinate)) {
            throw new IllegalArgumentException("p not contained in first group.");
        }

        if (p.isNeutralPoint() || q.isNeutralPoint()) {
            return this.targetGroup.getOne();
        }

        // Reuses the cached generator lines through the batch loop, which also applies the final
        // exponentiation.
        if (q.equals(this.generator)) {
            ExtensionFieldElement[] result = millerLoop(new ECPoint[] {p}, getLines());
            return result[0];
        }

        SexticExtensionFieldElement result = millerLoopSingle(p, q);

        // final exponentiation t <- t^( (p^6-1)(p^2+1)(p^4 - p^2 + 1)/r )
        return hardPartExponentiation(result);
    }

    @Override
    public final ECPoint applyIsomorphism(final ECPoint p) {
        // Always throws, since this pairing type has no efficiently computable map from G1 to G2.
        throw new UnsupportedOperationException("Efficient isomorphism not known for Type-3 pairings!");
    }

    @Override
    public final ExtensionFieldElement pairProduct(final ECPoint[] p, final ECPoint[] q) {
        if (p == null || q == null) {
            throw new NullPointerException(
                  "One of p and q is null!");
        }

        // Pairs are matched by index.
        if (p.length != q.length) {
            throw new IllegalArgumentException("p and q need to be of equal "
                    + "length.");
        }

        // Miller values are multiplied together and exponentiated once at the end. This relies on
        // (a*b)^e = a^e * b^e. Empty arrays give one.
        SexticExtensionFieldElement result =
                (SexticExtensionFieldElement) this.targetGroup.getOne();

        for (int i = 0, limit = q.length; i < limit; ++i) {
            if (!this.group2.isOnCurve(q[i].coordinate)) {
                throw new IllegalArgumentException(
                        "At least one point of q not contained in second group.");
            } else if (!this.group1.isOnCurve(p[i].coordinate)) {
                throw new IllegalArgumentException(
                        "At least one point of p not contained in first group.");
            }

            // A pair with a neutral point contributes one, so it is skipped.
            if (p[i].isNeutralPoint() || q[i].isNeutralPoint()) {
                continue;
            }

            // result *= single pairing
            result.multiply(millerLoopSingle(p[i], q[i]));
        }

        // final exponentiation t <- t^( (p^6-1)(p^2+1)(p^4 - p^2 + 1)/r )
        return hardPartExponentiation(result);
    }

    /**
     * Implements the easy part exponentiation of the final exponentiation step
     * which has the form: <code>f <- f^(q^3*q^3) * f^-1 = f^((q^6 - 1)(q^2
     * + 1)).</code>
     * @param f the sextic to raise to the power
     */
    private static void easyPartExponentiation(
            final SexticExtensionFieldElement f) {
        // The inverse must be taken before f is overwritten by the Frobenius maps below.
        final SexticExtensionFieldElement inverse = f.clone().invert();

        // f has now become f^(q^6)
        f.applyFrobenius(6);
        // f is now (f^(q^6)) * f^-1
        f.multiply(inverse);

        // compute f^(q^2 + 1)
        final SexticExtensionFieldElement tmp = f.clone();
        // take Frobenius twice on f
        f.applyFrobenius(2);
        // f <- (f^(q^6))*f^-1) * (f^(q^6))*f^-1)^(q^2)
        f.multiply(tmp);
    }

    /**
     * Implements the final exponentiation step: the easy part followed by the
     * hard part which has the form: <code>f <- f^((q^4 - q^2 + 1)/r)</code> with
     * <code>r</code> being the order of the underlying BN curve.
     * @param f the sextic to raise to the power (overwritten)
     * @return the result of the final exponentiation
     */
    private SexticExtensionFieldElement hardPartExponentiation(
            final SexticExtensionFieldElement f) {
        // Runs the easy part first, so callers pass the raw Miller value. f is modified in place.
        // Exponent comments below are in terms of the easy-part result f.
        easyPartExponentiation(f);

        final SexticExtensionFieldElement fu = f.clone();

        // For a negative seed, conjugating before raising to |seed| yields f^seed.
        if (this.negativeSeed) {
            // f_seed value is negative
            fu.conjugate(3);
        }
        // fu = f^seed
        fu.exponentiateUni(this.seedMagnitude);

        // fu = f^(2seed)
        fu.squareUni();
        // f2u = f^(2seed).
        final SexticExtensionFieldElement f2u = fu.clone();

        // inv = f^(-2seed)
        final SexticExtensionFieldElement inv = fu.clone();
        inv.conjugate(3);

        // fu = f^(6seed)
        fu.squareUni();
        // f^(4seed) * f^(2seed) = f^(6seed).
        fu.multiply(f2u);
        final SexticExtensionFieldElement fa = fu.clone();

        if (this.negativeSeed) {
            fu.conjugate(3);
        }

        // fu = f^(6seed^2)
        fu.exponentiateUni(this.seedMagnitude);
        // fb = f^(6seed^2); fa becomes f^(6seed + 6seed^2).
        final SexticExtensionFieldElement fb = fu.clone();
        fa.multiply(fu);

        // fu = f^(12seed^2)
        fu.squareUni();
        if (this.negativeSeed) {
            fu.conjugate(3);
        }

        // fu = f^(12seed^3)
        fu.exponentiateUni(this.seedMagnitude);
        // fa = f^(12seed^3 + 6seed^2 + 6seed).
        fa.multiply(fu);

        // inv = f^(12seed^3 + 6seed^2 + 4seed).
        inv.multiply(fa);
        fb.multiply(fa);
        // fb = f^(12seed^3 + 12seed^2 + 6seed + 1).
        fb.multiply(f);
        // apply Frobenius map (f^2)
        fa.applyFrobenius(2);

        fb.multiply(fa);

        // invert f
        f.conjugate(3);
        // f = f^(12seed^3 + 6seed^2 + 4seed - 1).
        f.multiply(inv);

        // apply Frobenius^(q^3)
        f.applyFrobenius(3);
        fb.multiply(f);

        // The q-power factor. fb then collects the 1, q, q^2 and q^3 terms.
        inv.applyFrobenius(1);
        fb.multiply(inv);

        return fb;
    }

}
