/*
 * Implements arithmetic in a degree-6 extension of a quadratic extension field: an element holds
 * six quadratic-field coefficients c0 to c5 of a polynomial in X, and products are reduced with
 * X^6 equal to the tower's non residue nr, as toString prints. The constructor checks nr and
 * picks, once, a NonResidueMultiplier that matches its shape (1 + z, 1 - z, a sum of two powers of
 * two, or any other value). Multiplication, squaring and multiplyByAdjointRoot use that multiplier
 * to fold terms of degree 6 and above back into degrees 0 to 5. Most arithmetic methods without
 * OutOfPlace in their names rewrite their first argument, often reusing its coefficient objects as
 * scratch, so the order of their steps matters; the OutOfPlace variants return a new element.
 * conjugate is applyFrobenius with a doubled count, inversion and the norm multiply together
 * conjugates of an element, and applyFrobenius takes its factors from constants built from p and
 * nr.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * Extension-field of degree 6 using a quadratic extension field as its
 * sub-field.
 */
public final class SexticOverQuadraticTowerExtensionField
extends ExtensionFieldBase {

    /**
     * Represents the multiplication of a sub-field element by the non residue
     * element of this extension.
     */
    interface NonResidueMultiplier {

        /**
         * Multiplies a given element in place with the non residue element
         * this multiplier was created for.
         *
         * @param a the element to multiply by the non residue element
         * @return the product of the given element and the non residue element
         *         (same as input in this case)
         */
        QuadraticExtensionFieldElement
        multiplyByNonResidue(PrimeCharacteristicFieldElement  a);

        /**
         * Multiplies the given element with the non residue element this
         * multiplier was created for.
         *
         * @param a the element to multiply by the non residue element
         * @return the product of the given element and the non residue element
         *         (as new element)
         */
        QuadraticExtensionFieldElement multiplyByNonResidueOutOfPlace(PrimeCharacteristicFieldElement a);

    }

    /**
     * {@link NonResidueMultiplier} for multiplications with the non residue
     * {@code 1 + z}, {@code z} being the adjoint root of the quadratic
     * extension.
     */
    enum MultiplyByOnePlusRoot implements NonResidueMultiplier {
        /**
         * Single stateless instance; the constructor selects it when both coordinates of the non
         * residue read as one.
         */
        INSTANCE;

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidue(PrimeCharacteristicFieldElement  a)
        {
            // z·a is formed into a new element first because the following add must still read the
            // original a; a then becomes a + z·a, which is (1 + z)·a.
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            // The sum is written into a itself, which keeps the in-place contract of the
            // interface.
            return (QuadraticExtensionFieldElement) a.add(t);
        }

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidueOutOfPlace(PrimeCharacteristicFieldElement  a)
        {
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            // Adding a into the fresh t leaves the caller's a unchanged, which the sparse products
            // rely on when they still need that input afterwards.
            t.add(a);
            return t;
        }

    }


    /**
     * {@link NonResidueMultiplier} for multiplications with the non residue
     * {@code 1 - z}, {@code z} being the adjoint root of the quadratic
     * extension.
     */
    enum MultiplyByOneMinusRoot implements NonResidueMultiplier {
        INSTANCE;

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidue(final PrimeCharacteristicFieldElement  a)
        {
            // z·a is taken out of place before a changes; a then becomes a - z·a = (1 - z)·a.
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            // The constructor selects this multiplier when the first coordinate is one and the
            // negation of the second is one, that is, the second equals p - 1.
            return (QuadraticExtensionFieldElement) a.subtract(t);
        }

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidueOutOfPlace(final PrimeCharacteristicFieldElement a)
        {
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            // The difference goes into a new element, so the caller's a keeps its value.
            return (QuadraticExtensionFieldElement)
                    a.subtractOutOfPlace(t);
        }

    }


    /**
     * {@link NonResidueMultiplier} for multiplications with the non residue
     * {@code 2^shiftLow + 2^shiftHigh * z}, {@code z} being the adjoint root
     * of the quadratic extension.
     */
    static final class MultiplyByTwoPowerSum implements NonResidueMultiplier {

        /**
         * Exponent of the power of two that scales z in the non residue 2^shiftLow +
         * 2^shiftHigh·z; zero stands for a factor of one.
         */
        private final int shiftHigh;

        /**
         * Exponent of the power of two forming the constant part of the non residue; zero means
         * that part is one.
         */
        private final int shiftLow;

        /**
         * The constructor passes the lowest set bits of the two coordinates; for example, the non
         * residue 2 + 4z gives shiftLow 1 and shiftHigh 2.
         */
        MultiplyByTwoPowerSum(final int shiftLow, final int shiftHigh) {
            this.shiftLow = shiftLow;
            this.shiftHigh = shiftHigh;
        }

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidue(final PrimeCharacteristicFieldElement  a)
        {
            // t = z·a is taken before a is scaled, since a is rewritten a few lines below.
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            // Shifts of zero are skipped because 2^0 = 1 needs no work.
            if (this.shiftHigh > 0) {
                t.multiplyByPowerOf2(this.shiftHigh);
            }
            if (this.shiftLow > 0) {
                a.multiplyByPowerOf2(this.shiftLow);
            }
            // a now holds 2^shiftLow·a + 2^shiftHigh·z·a, its product with the non residue. With
            // shifts 1 and 2, for example, that is 2·a + 4·z·a.
            a.add(t);
            return (QuadraticExtensionFieldElement) a;
        }

        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidueOutOfPlace(PrimeCharacteristicFieldElement  a)
        {
            final QuadraticExtensionFieldElement t = (
                (QuadraticExtensionFieldElement) a
                ).multiplyByAdjointRootOutOfPlace();
            if (this.shiftHigh > 0) {
                t.multiplyByPowerOf2(this.shiftHigh);
            }
            if (this.shiftLow > 0) {
                // Reassigning the parameter to a scaled copy keeps the caller's element intact;
                // when shiftLow is 0 the original a is added as it is.
                a = a.multiplyByPowerOf2OutOfPlace(this.shiftLow);
            }
            t.add(a);
            return t;
        }

    }


    /**
     * {@link NonResidueMultiplier} for general multiplications with
     * the non residue of the tower.
     */
    static final class MultiplyByConstant implements NonResidueMultiplier {

        /**
         * Back reference to the owning field; each call reads the field's non residue through it
         * at call time.
         */
        private final SexticOverQuadraticTowerExtensionField tower;


        MultiplyByConstant(final SexticOverQuadraticTowerExtensionField tower) {
            this.tower = tower;
        }


        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidue(final PrimeCharacteristicFieldElement  a) {
            // General fallback: one full sub-field multiplication by the non residue, used when
            // its coordinates fit none of the cheaper shapes.
            return (QuadraticExtensionFieldElement) a.multiply(this.tower.nonResidue);
        }


        @Override
        public final QuadraticExtensionFieldElement
        multiplyByNonResidueOutOfPlace(final PrimeCharacteristicFieldElement  a) {
            return (QuadraticExtensionFieldElement) a.multiplyOutOfPlace(this.tower.nonResidue);
        }

    }



    /**
     * Chosen once in the constructor from the non residue's coordinates. Every product, square and
     * shift by X uses it to fold terms of degree 6 and above into degrees 0 to 5, since X^6 equals
     * the non residue.
     */
    private final NonResidueMultiplier multiplier;

    /**
     * Built from the base-field characteristic p and the non residue; applyFrobenius reads its
     * factors for counts 1, 2 and 3.
     */
    private final FrobeniusSexticExtensionOverQuadraticConstants frobeniusConstants;

    /**
     * Constructs an extension-field with an extension-degree of six.
     *
     * @param subField the field of degree two used to construct this
     *                 extension-field
     * @param nonResidue the non residue to construct the tower extension
     *                   with, which must be a quadratic and cubic non residue
     *                   in the sub-field
     */
    SexticOverQuadraticTowerExtensionField(
            final QuadraticExtensionField subField,
            final QuadraticExtensionFieldElement nonResidue
    ) {
        // The base class stores the sub-field, the degree 6 and the non residue;
        // MultiplyByConstant later reads that stored non residue.
        super(subField, 6, nonResidue);

        // The checker must accept the non residue for both 2 and 3, so that X^6 minus it cannot
        // factor over the sub-field; otherwise the construction fails at once.
        if (!isNonResidue(
                nonResidue, new NonResidueChecker(nonResidue.getField())))
        {
            throw new IllegalArgumentException(
                    "nonResidue must be a quadratic and cubic non residue!");
        }

        // first is the constant coordinate and second the coefficient of z, which is the same
        // reading MultiplyByOnePlusRoot gives 1 + z.
        final PrimeFieldElement c0 = (PrimeFieldElement) nonResidue.first,
        c1 = (PrimeFieldElement) nonResidue.second;

        final boolean one = c0.isOne();

        // The branch order matters: 1 + z also has single-bit coordinates and would match the
        // power-of-two case with both shifts zero, so the two dedicated multipliers are tested
        // first.
        if (one && c1.isOne()) {
            this.multiplier = MultiplyByOnePlusRoot.INSTANCE;
        } else if (one && c1.negateOutOfPlace().isOne()) {
            this.multiplier = MultiplyByOneMinusRoot.INSTANCE;
        } else if (c0.toBigInteger().bitCount()==1 &&
                c1.toBigInteger().bitCount()==1)
        {
            // bitCount 1 means the coordinate is a single power of two, and getLowestSetBit gives
            // its exponent. For example, 4 + 8z passes with shifts 2 and 3, while a zero
            // coordinate has bitCount 0 and falls through.
            this.multiplier = new MultiplyByTwoPowerSum(
                    c0.toBigInteger().getLowestSetBit(),
                    c1.toBigInteger().getLowestSetBit());
        } else {
            // Any other value, such as 3 + z, costs a full sub-field multiplication each time the
            // reduction runs.
            this.multiplier = new MultiplyByConstant(this);
        }
        // The Frobenius constants are computed once here, because p and the non residue stay fixed
        // for the field's lifetime.
        this.frobeniusConstants =
                new FrobeniusSexticExtensionOverQuadraticConstants(
                        subField.getBaseField().getP(), nonResidue);
    }

    /**
     * Returns a quadratic and cubic non residue of a quadratic extension of a
     * prime field.
     * @param extension the respective extension
     * @return the non residue
     */
    static QuadraticExtensionFieldElement
    findNonResidue(final QuadraticExtensionField extension)
    {
        // Candidates are tried cheapest first so the constructor can pick a fast multiplier: 1 +
        // z, then 2 + z, then 1 + 2z, then a scan that starts at 3 + z.
        final NonResidueChecker checker = new NonResidueChecker(extension);
        QuadraticExtensionFieldElement result = extension
                .newElement(new BigInteger[] {Constants.BIG_1, Constants.BIG_1});

        if (isNonResidue(result, checker)) return result;
        final QuadraticExtensionFieldElement one = extension.getOne();
        // add changes result in place, turning 1 + z into 2 + z.
        result.add(one);
        if (isNonResidue(result, checker)) return result;

        // 1 + 2z would be served by MultiplyByTwoPowerSum with shifts 0 and 1.
        result = extension.newElement(new BigInteger[] {Constants.BIG_1, Constants.BIG_2});
        if (isNonResidue(result, checker)) return result;
        final PrimeFieldElement oneBase = extension.getBaseField().getOne();

        // Each step of the scan raises the constant coordinate by one: 3 + z, 4 + z, and so on.
        result = extension.newElement(new BigInteger[] {Constants.BIG_3, Constants.BIG_1});
        while(!isNonResidue(result, checker)) {
            result.add(one);
            // When the constant coordinate wraps from p - 1 to zero, the z coordinate is raised,
            // so the scan continues at 0 + 2z, 1 + 2z, and so on. The loop ends only when a
            // candidate passes.
            if (result.first.isZero()) result.second = result.second.add(oneBase);
        }
        return result;
    }

    private static boolean isNonResidue(
            final QuadraticExtensionFieldElement a, final NonResidueChecker checker) {
        // Passes the extension degree 6 and its prime divisors 2 and 3 to the checker; the
        // constructor's error text names the two properties required.
        return checker.check(6, new int[]{2,3}, a);
    }


    @Override
    public final SexticExtensionFieldElement
    negate(GenericFieldElement a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Negates each of the six coefficients in place and returns a itself.
        r.a[0].negate();
        r.a[1].negate();
        r.a[2].negate();
        r.a[3].negate();
        r.a[4].negate();
        r.a[5].negate();
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    negateOutOfPlace(GenericFieldElement a) {
        final SexticExtensionFieldElement r =  (SexticExtensionFieldElement) a;
        // The fresh element receives six new coefficients, so a keeps its value.
        final SexticExtensionFieldElement n = new SexticExtensionFieldElement(this);
        n.a[0] = r.a[0].negateOutOfPlace();
        n.a[1] = r.a[1].negateOutOfPlace();
        n.a[2] = r.a[2].negateOutOfPlace();
        n.a[3] = r.a[3].negateOutOfPlace();
        n.a[4] = r.a[4].negateOutOfPlace();
        n.a[5] = r.a[5].negateOutOfPlace();
        return n;
    }

    @Override
    public final SexticExtensionFieldElement
    add(GenericFieldElement a, GenericFieldElement  b) {
        final SexticExtensionFieldElement
            r = (SexticExtensionFieldElement) a,
            n = (SexticExtensionFieldElement) b;
        // Works coefficient by coefficient: b's six coefficients are added into a's, which are
        // rewritten, and b is only read.
        r.a[0].add(n.a[0]);
        r.a[1].add(n.a[1]);
        r.a[2].add(n.a[2]);
        r.a[3].add(n.a[3]);
        r.a[4].add(n.a[4]);
        r.a[5].add(n.a[5]);
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    addOutOfPlace(
            PrimeCharacteristicFieldElement  a,
            PrimeCharacteristicFieldElement  b) 
    {
        final SexticExtensionFieldElement
        r = (SexticExtensionFieldElement) a,
        n = (SexticExtensionFieldElement) b,
        s = new SexticExtensionFieldElement(this);
        s.a[0] = r.a[0].addOutOfPlace(n.a[0]);
        s.a[1] = r.a[1].addOutOfPlace(n.a[1]);
        s.a[2] = r.a[2].addOutOfPlace(n.a[2]);
        s.a[3] = r.a[3].addOutOfPlace(n.a[3]);
        s.a[4] = r.a[4].addOutOfPlace(n.a[4]);
        s.a[5] = r.a[5].addOutOfPlace(n.a[5]);
        return s;
    }

    /**
     * Adds the given base field element to the constant term of this sextic 
     * extension field element.
     * 
     * @param a the sextic extension field element
     * @param b the value to add to the constant term
     * @return the sum of {@code a} and {@code b}
     */
    static SexticExtensionFieldElement addToConstantTerm(
            final SexticExtensionFieldElement a,
            final PrimeFieldElement  b
    ) {
        // A base-field value embeds as a constant, so only coefficient 0 changes; the other five
        // stay as they are.
        a.a[0].addBase(b);
        return a;
    }


    @Override
    public final SexticExtensionFieldElement
    subtract(GenericFieldElement a, GenericFieldElement b) {
        final SexticExtensionFieldElement
            r = (SexticExtensionFieldElement) a,
            n = (SexticExtensionFieldElement) b;
        // Coefficient-wise difference written into a's coefficients; b is only read.
        r.a[0].subtract(n.a[0]);
        r.a[1].subtract(n.a[1]);
        r.a[2].subtract(n.a[2]);
        r.a[3].subtract(n.a[3]);
        r.a[4].subtract(n.a[4]);
        r.a[5].subtract(n.a[5]);
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    subtractOutOfPlace(GenericFieldElement a, GenericFieldElement b) {
        final SexticExtensionFieldElement 
            r = (SexticExtensionFieldElement) a,
            n = (SexticExtensionFieldElement) b,
            s = new SexticExtensionFieldElement(this);
        s.a[0] = r.a[0].subtractOutOfPlace(n.a[0]);
        s.a[1] = r.a[1].subtractOutOfPlace(n.a[1]);
        s.a[2] = r.a[2].subtractOutOfPlace(n.a[2]);
        s.a[3] = r.a[3].subtractOutOfPlace(n.a[3]);
        s.a[4] = r.a[4].subtractOutOfPlace(n.a[4]);
        s.a[5] = r.a[5].subtractOutOfPlace(n.a[5]);
        return s;
    }

    @Override
    public final SexticExtensionFieldElement
    multiply(GenericFieldElement a, GenericFieldElement b) {
        // With nr the non residue, c_k is the sum of a_i·b_j over i + j = k plus nr times the sum
        // over i + j = k + 6. Each cross pair a_i·b_j + a_j·b_i is (a_i + a_j)(b_i + b_j) -
        // a_i·b_i - a_j·b_j, so 6 diagonal products plus 15 pair products, 21 sub-field
        // multiplications, replace 36.
        final SexticExtensionFieldElement
        r = (SexticExtensionFieldElement) a,
        n = (SexticExtensionFieldElement) b;


        // t2 to t7 are a0 to a5 and t8 to t13 are b0 to b5. In the pair sums below, the five sums
        // with t7 use add, rewriting r's coefficients 0 to 4 in place; each comes after that
        // coefficient's last read, and all six coefficients of r are replaced at the end.
        final PrimeCharacteristicFieldElement   t2 = r.a[0],
                                        t3 = r.a[1],
                                        t4 = r.a[2],
                                        t5 = r.a[3],
                                        t6 = r.a[4],
                                        t7 = r.a[5],
                                        t8 = n.a[0],
                                        t9 = n.a[1],
                                        t10= n.a[2],
                                        t11= n.a[3],
                                        t12= n.a[4],
                                        t13= n.a[5];

        // products of the coefficients
        final PrimeCharacteristicFieldElement   t14 = t2.multiplyOutOfPlace(t8),
                                        t15 = t3.multiplyOutOfPlace(t9),
                                        t16 = t4.multiplyOutOfPlace(t10),
                                        t17 = t5.multiplyOutOfPlace(t11),
                                        t18 = t6.multiplyOutOfPlace(t12),
                                        t19 = t7.multiplyOutOfPlace(t13);

        // products of the sums of coefficient pairs; the sums with t7 reuse
        // the coefficients of r
        final PrimeCharacteristicFieldElement   t20 = t2.addOutOfPlace(t3).multiply(t8.addOutOfPlace(t9)),
                                        t21 = t2.addOutOfPlace(t4).multiply(t8.addOutOfPlace(t10)),
                                        t22 = t3.addOutOfPlace(t4).multiply(t9.addOutOfPlace(t10)),
                                        t23 = t2.addOutOfPlace(t5).multiply(t8.addOutOfPlace(t11)),
                                        t24 = t3.addOutOfPlace(t5).multiply(t9.addOutOfPlace(t11)),
                                        t25 = t2.addOutOfPlace(t6).multiply(t8.addOutOfPlace(t12)),
                                        t26 = t4.addOutOfPlace(t5).multiply(t10.addOutOfPlace(t11)),
                                        t27 = t3.addOutOfPlace(t6).multiply(t9.addOutOfPlace(t12)),
                                        t28 = t2.add(t7).multiply(t8.addOutOfPlace(t13)),
                                        t29 = t4.addOutOfPlace(t6).multiply(t10.addOutOfPlace(t12)),
                                        t30 = t3.add(t7).multiply(t9.addOutOfPlace(t13)),
                                        t31 = t5.addOutOfPlace(t6).multiply(t11.addOutOfPlace(t12)),
                                        t32 = t4.add(t7).multiply(t10.addOutOfPlace(t13)),
                                        t33 = t5.add(t7).multiply(t11.addOutOfPlace(t13)),
                                        t34 = t6.add(t7).multiply(t12.addOutOfPlace(t13));

                                        // c[2]
                                        t33.add(t18);
                                        // With Pk the product in t14 + k and Tij the pair product,
                                        // the degree-8 part a3·b5 + a4·b4 + a5·b3 is T35 + P4 - P3
                                        // - P5; after the nr factor, the degree-2 part T02 + P1 -
                                        // P0 - P2 is added.
                                        t33.subtract(t17);
                                        t33.subtract(t19);
                                        this.multiplier.multiplyByNonResidue(t33);
                                        t33.add(t21);
                                        t33.add(t15);
                                        t33.subtract(t14);
                                        t33.subtract(t16);

                                        // c[3]
                                        t34.subtract(t18);
                                        t34.subtract(t19);
                                        // The degree-9 part a4·b5 + a5·b4 is T45 - P4 - P5, scaled
                                        // by nr; the degree-3 part is T03 + T12 minus P0, P1, P2
                                        // and P3.
                                        this.multiplier.multiplyByNonResidue(t34);
                                        t34.add(t23);
                                        t34.add(t22);
                                        t34.subtract(t14);
                                        t34.subtract(t15);
                                        t34.subtract(t16);
                                        t34.subtract(t17);

                                        // c[0]
                                        t30.add(t29);
                                        t30.add(t17);
                                        t30.subtract(t15);
                                        t30.subtract(t16);
                                        t30.subtract(t18);
                                        t30.subtract(t19);
                                        // The degree-6 part a1·b5 + a2·b4 + a3·b3 + a4·b2 + a5·b1
                                        // equals T15 + T24 + P3 - P1 - P2 - P4 - P5; after nr,
                                        // a0·b0 = P0 is added.
                                        this.multiplier.multiplyByNonResidue(t30);
                                        t30.add(t14);

                                        // c[1]
                                        t32.add(t31);
                                        t32.subtract(t16);
                                        t32.subtract(t17);
                                        t32.subtract(t18);
                                        t32.subtract(t19);
                                        // The degree-7 part is T25 + T34 - P2 - P3 - P4 - P5,
                                        // times nr; then a0·b1 + a1·b0 = T01 - P0 - P1 is added.
                                        this.multiplier.multiplyByNonResidue(t32);
                                        t32.add(t20);
                                        t32.subtract(t14);
                                        t32.subtract(t15);

                                        // c[5]
                                        t28.add(t27);
                                        // Degree 5 gets no wrapped terms, so there is no nr
                                        // factor: T05 + T14 + T23 minus all six diagonal products.
                                        t28.add(t26);
                                        t28.subtract(t14);
                                        t28.subtract(t15);
                                        t28.subtract(t16);
                                        t28.subtract(t17);
                                        t28.subtract(t18);
                                        t28.subtract(t19);

                                        // c[4]
                                        this.multiplier.multiplyByNonResidue(t19);
                                        // Coefficient 4 comes last because it turns P5 in t19 into
                                        // nr·P5 in place, while every earlier coefficient
                                        // subtracted the plain P5. The full value is nr·P5 + T04 +
                                        // T13 + P2 - P0 - P1 - P3 - P4.
                                        t19.add(t25);
                                        t19.add(t24);
                                        t19.add(t16);
                                        t19.subtract(t14);
                                        t19.subtract(t15);
                                        t19.subtract(t17);
                                        t19.subtract(t18);

        // The partial results are named after their inputs, not their position, so they are stored
        // out of order: t30 is c0, t32 is c1, and t19 is c4.
        r.a[0] = t30;
        r.a[1] = t32;
        r.a[2] = t33;
        r.a[3] = t34;
        r.a[4] = t19;
        r.a[5] = t28;

        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyOutOfPlace(GenericFieldElement a, GenericFieldElement b) {
        final SexticExtensionFieldElement 
        d = new SexticExtensionFieldElement(this),
        r = (SexticExtensionFieldElement) a,
        n = (SexticExtensionFieldElement) b;


        // Same formulas as multiply, but every pair sum is formed out of place, so neither operand
        // is modified and the result goes into the fresh d.
        final PrimeCharacteristicFieldElement   t2 = r.a[0],
                                        t3 = r.a[1],
                                        t4 = r.a[2],
                                        t5 = r.a[3],
                                        t6 = r.a[4],
                                        t7 = r.a[5],
                                        t8 = n.a[0],
                                        t9 = n.a[1],
                                        t10= n.a[2],
                                        t11= n.a[3],
                                        t12= n.a[4],
                                        t13= n.a[5];

        // products of the coefficients
        final PrimeCharacteristicFieldElement  t14 = t2.multiplyOutOfPlace(t8),
                                        t15 = t3.multiplyOutOfPlace(t9),
                                        t16 = t4.multiplyOutOfPlace(t10),
                                        t17 = t5.multiplyOutOfPlace(t11),
                                        t18 = t6.multiplyOutOfPlace(t12),
                                        t19 = t7.multiplyOutOfPlace(t13);

        // products of the sums of coefficient pairs
        final PrimeCharacteristicFieldElement  t20 = t2.addOutOfPlace(t3).multiply(t8.addOutOfPlace(t9)),
                                        t21 = t2.addOutOfPlace(t4).multiply(t8.addOutOfPlace(t10)),
                                        t22 = t3.addOutOfPlace(t4).multiply(t9.addOutOfPlace(t10)),
                                        t23 = t2.addOutOfPlace(t5).multiply(t8.addOutOfPlace(t11)),
                                        t24 = t3.addOutOfPlace(t5).multiply(t9.addOutOfPlace(t11)),
                                        t25 = t2.addOutOfPlace(t6).multiply(t8.addOutOfPlace(t12)),
                                        t26 = t4.addOutOfPlace(t5).multiply(t10.addOutOfPlace(t11)),
                                        t27 = t3.addOutOfPlace(t6).multiply(t9.addOutOfPlace(t12)),
                                        t28 = t2.addOutOfPlace(t7).multiply(t8.addOutOfPlace(t13)),
                                        t29 = t4.addOutOfPlace(t6).multiply(t10.addOutOfPlace(t12)),
                                        t30 = t3.addOutOfPlace(t7).multiply(t9.addOutOfPlace(t13)),
                                        t31 = t5.addOutOfPlace(t6).multiply(t11.addOutOfPlace(t12)),
                                        t32 = t4.addOutOfPlace(t7).multiply(t10.addOutOfPlace(t13)),
                                        t33 = t5.addOutOfPlace(t7).multiply(t11.addOutOfPlace(t13)),
                                        t34 = t6.addOutOfPlace(t7).multiply(t12.addOutOfPlace(t13));

        // c[2]
        t33.add(t18);
        t33.subtract(t17);
        t33.subtract(t19);
        // Identical reduction steps to multiply; only the storage of the inputs differs.
        this.multiplier.multiplyByNonResidue(t33);
        t33.add(t21);
        t33.add(t15);
        t33.subtract(t14);
        t33.subtract(t16);

        // c[3]
        t34.subtract(t18);
        t34.subtract(t19);
        this.multiplier.multiplyByNonResidue(t34);
        t34.add(t23);
        t34.add(t22);
        t34.subtract(t14);
        t34.subtract(t15);
        t34.subtract(t16);
        t34.subtract(t17);

        // c[0]
        t30.add(t29);
        t30.add(t17);
        t30.subtract(t15);
        t30.subtract(t16);
        t30.subtract(t18);
        t30.subtract(t19);
        this.multiplier.multiplyByNonResidue(t30);
        t30.add(t14);

        // c[1]
        t32.add(t31);
        t32.subtract(t16);
        t32.subtract(t17);
        t32.subtract(t18);
        t32.subtract(t19);
        this.multiplier.multiplyByNonResidue(t32);
        t32.add(t20);
        t32.subtract(t14);
        t32.subtract(t15);

        // c[5]
        t28.add(t27);
        t28.add(t26);
        t28.subtract(t14);
        t28.subtract(t15);
        t28.subtract(t16);
        t28.subtract(t17);
        t28.subtract(t18);
        t28.subtract(t19);

        // c[4]
        this.multiplier.multiplyByNonResidue(t19);
        // As in multiply, this runs last because it scales a5·b5 in t19 in place after the other
        // coefficients have subtracted it.
        t19.add(t25);
        t19.add(t24);
        t19.add(t16);
        t19.subtract(t14);
        t19.subtract(t15);
        t19.subtract(t17);
        t19.subtract(t18);

        // The same out-of-order mapping as in multiply, written into d instead of a.
        d.a[0] = t30;
        d.a[1] = t32;
        d.a[2] = t33;
        d.a[3] = t34;
        d.a[4] = t19;
        d.a[5] = t28;

        return d;
    }


    @Override
    public final SexticExtensionFieldElement
    multiply(final GenericFieldElement  a, final BigInteger b) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;

        // b may have any size or sign: BigInteger.mod returns a value in [0, p), so b = -1 becomes
        // p - 1, and that base-field scalar multiplies each coefficient in place.
        final PrimeFieldElement s = getBaseField().newElement(
                b.mod(getBaseField().getP()));
        r.a[0].multiplyByBase(s);
        r.a[1].multiplyByBase(s);
        r.a[2].multiplyByBase(s);
        r.a[3].multiplyByBase(s);
        r.a[4].multiplyByBase(s);
        r.a[5].multiplyByBase(s);
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyOutOfPlace(final GenericFieldElement  a, final BigInteger b) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        final SexticExtensionFieldElement n = new SexticExtensionFieldElement(this);

        // The same reduction of b modulo p; each scaled coefficient lands in the new element n.
        final PrimeFieldElement s = getBaseField().newElement(
                b.mod(getBaseField().getP()));
        n.a[0] = r.a[0].multiplyByBaseOutOfPlace(s);
        n.a[1] = r.a[1].multiplyByBaseOutOfPlace(s);
        n.a[2] = r.a[2].multiplyByBaseOutOfPlace(s);
        n.a[3] = r.a[3].multiplyByBaseOutOfPlace(s);
        n.a[4] = r.a[4].multiplyByBaseOutOfPlace(s);
        n.a[5] = r.a[5].multiplyByBaseOutOfPlace(s);
        return n;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyBy2(PrimeCharacteristicFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Coefficient-wise doubling in place, since 2·(c0 + ... + c5·X^5) scales each ci.
        r.a[0].multiplyBy2();
        r.a[1].multiplyBy2();
        r.a[2].multiplyBy2();
        r.a[3].multiplyBy2();
        r.a[4].multiplyBy2();
        r.a[5].multiplyBy2();
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyBy2OutOfPlace(PrimeCharacteristicFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        final SexticExtensionFieldElement n = new SexticExtensionFieldElement(this);
        n.a[0] = r.a[0].multiplyBy2OutOfPlace();
        n.a[1] = r.a[1].multiplyBy2OutOfPlace();
        n.a[2] = r.a[2].multiplyBy2OutOfPlace();
        n.a[3] = r.a[3].multiplyBy2OutOfPlace();
        n.a[4] = r.a[4].multiplyBy2OutOfPlace();
        n.a[5] = r.a[5].multiplyBy2OutOfPlace();
        return n;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyBy3(PrimeCharacteristicFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        r.a[0].multiplyBy3();
        r.a[1].multiplyBy3();
        r.a[2].multiplyBy3();
        r.a[3].multiplyBy3();
        r.a[4].multiplyBy3();
        r.a[5].multiplyBy3();
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyBy3OutOfPlace(PrimeCharacteristicFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        final SexticExtensionFieldElement n = new SexticExtensionFieldElement(this);
        n.a[0] = r.a[0].multiplyBy3OutOfPlace();
        n.a[1] = r.a[1].multiplyBy3OutOfPlace();
        n.a[2] = r.a[2].multiplyBy3OutOfPlace();
        n.a[3] = r.a[3].multiplyBy3OutOfPlace();
        n.a[4] = r.a[4].multiplyBy3OutOfPlace();
        n.a[5] = r.a[5].multiplyBy3OutOfPlace();
        return n;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyByPowerOf2(PrimeCharacteristicFieldElement  a, int e) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Each coefficient is scaled by 2^e in place; the same e applies to all six.
        r.a[0].multiplyByPowerOf2(e);
        r.a[1].multiplyByPowerOf2(e);
        r.a[2].multiplyByPowerOf2(e);
        r.a[3].multiplyByPowerOf2(e);
        r.a[4].multiplyByPowerOf2(e);
        r.a[5].multiplyByPowerOf2(e);
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    multiplyByPowerOf2OutOfPlace(
            final PrimeCharacteristicFieldElement  a,
            final int exponent
    ) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        final SexticExtensionFieldElement n = new SexticExtensionFieldElement(this);
        n.a[0] = r.a[0].multiplyByPowerOf2OutOfPlace(exponent);
        n.a[1] = r.a[1].multiplyByPowerOf2OutOfPlace(exponent);
        n.a[2] = r.a[2].multiplyByPowerOf2OutOfPlace(exponent);
        n.a[3] = r.a[3].multiplyByPowerOf2OutOfPlace(exponent);
        n.a[4] = r.a[4].multiplyByPowerOf2OutOfPlace(exponent);
        n.a[5] = r.a[5].multiplyByPowerOf2OutOfPlace(exponent);
        return n;
    }

    @Override
    public final SexticExtensionFieldElement
    divide(GenericFieldElement a, GenericFieldElement  b) {
        // A zero divisor is rejected up front, since invert has no result for zero.
        if(b.isZero()) {
            throw new IllegalArgumentException("Division by zero.");
        }
        // b is cloned before inverting because invert rewrites its argument; b keeps its value
        // while a is rewritten to a·b^-1.
        return multiply(a, b.clone().invert());
    }

    @Override
    public final SexticExtensionFieldElement
    divideBy2(PrimeCharacteristicFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Halving is coefficient-wise, each coefficient halved in place.
        r.a[0].divideBy2();
        r.a[1].divideBy2();
        r.a[2].divideBy2();
        r.a[3].divideBy2();
        r.a[4].divideBy2();
        r.a[5].divideBy2();
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    conjugate(final ExtensionFieldElement b) {
        // One conjugation is applyFrobenius with count 2. Six of them give count 12, which reduces
        // to 0, so applying conjugate six times returns the start value; invert and normToSubField
        // rely on this.
        return conjugate(b, 1);
    }

    @Override
    public final SexticExtensionFieldElement
    invert(GenericFieldElement a) {
        // Zero has no inverse, so it is rejected before any work.
        if(a.isZero()) {
            throw new IllegalArgumentException("Divison by zero.");
        }

        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // s is the norm N = r·σ(r)·…·σ^5(r), with σ the conjugate map. N lies in the sub-field, so
        // one sub-field inversion replaces a sextic one.
        final QuadraticExtensionFieldElement s = normToSubField(r);
        s.invert();

        // p2 collects σ(r)·σ^2(r)·…·σ^5(r): t starts as σ(r), and each further conjugate steps it
        // once before it is multiplied in. Since r·p2 = N, p2·N^-1 equals r^-1.
        final SexticExtensionFieldElement t = r.conjugate(),
                p2 = t.clone();
        t.conjugate();
        p2.multiply(t);
        t.conjugate();
        p2.multiply(t);
        t.conjugate();
        p2.multiply(t);
        t.conjugate();
        p2.multiply(t);
        // Each coefficient of p2 is scaled by N^-1 and becomes r's new coefficient, so r itself
        // ends up holding its inverse.
        r.a[0] = p2.a[0].multiply(s);
        r.a[1] = p2.a[1].multiply(s);
        r.a[2] = p2.a[2].multiply(s);
        r.a[3] = p2.a[3].multiply(s);
        r.a[4] = p2.a[4].multiply(s);
        r.a[5] = p2.a[5].multiply(s);
        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    square(final GenericFieldElement  a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Uses multiply's scheme with both operands equal: t7 to t12 are the squares Si = ai^2,
        // and (ai + aj)^2 - Si - Sj gives each cross term 2·ai·aj, for 21 sub-field squarings in
        // all.
        final PrimeCharacteristicFieldElement
            t1 = r.a[0],
            t2 = r.a[1],
            t3 = r.a[2],
            t4 = r.a[3],
            t5 = r.a[4],
            t6 = r.a[5],
            t7 = t1.squareOutOfPlace(),
            t8 = t2.squareOutOfPlace(),
            t9 = t3.squareOutOfPlace(),
            t10= t4.squareOutOfPlace(),
            t11= t5.squareOutOfPlace(),
            t12= t6.squareOutOfPlace();

        // The five sums with t6 use add, rewriting r's coefficients 0 to 4; each comes after that
        // coefficient's last read, so t1, for example, is not needed once t30 is formed.
        PrimeCharacteristicFieldElement
            t14= t1.addOutOfPlace(t2).square(),
            t16= t1.addOutOfPlace(t3).square(),
            t18= t2.addOutOfPlace(t3).square(),
            t20= t1.addOutOfPlace(t4).square(),
            t22= t2.addOutOfPlace(t4).square(),
            t24= t1.addOutOfPlace(t5).square(),
            t26= t3.addOutOfPlace(t4).square(),
            t28= t2.addOutOfPlace(t5).square(),
            t30= t1.add(t6).square(),
            t32= t3.addOutOfPlace(t5).square(),
            t34= t2.add(t6).square(),
            t36= t4.addOutOfPlace(t5).square(),
            t38= t3.add(t6).square(),
            t40= t4.add(t6).square(),
            t42= t5.add(t6).square();

            // With Tij = (ai + aj)^2, coefficient 2 is nr·(T35 + S4 - S3 - S5) + T02 + S1 - S0 -
            // S2.
            t40.add(t11);
            t40.subtract(t10);
            t40.subtract(t12);
            this.multiplier.multiplyByNonResidue(t40);
            t40.add(t16);
            t40.add(t8);
            t40.subtract(t7);
            t40.subtract(t9);

            // Coefficient 3 is nr·(T45 - S4 - S5) + T03 + T12 - S0 - S1 - S2 - S3.
            t42.subtract(t11);
            t42.subtract(t12);
            this.multiplier.multiplyByNonResidue(t42);
            t42.add(t20);
            t42.add(t18);
            t42.subtract(t7);
            t42.subtract(t8);
            t42.subtract(t9);
            t42.subtract(t10);

            // Coefficient 0 is nr·(T15 + T24 + S3 - S1 - S2 - S4 - S5) + S0.
            t34.add(t32);
            t34.add(t10);
            t34.subtract(t8);
            t34.subtract(t9);
            t34.subtract(t11);
            t34.subtract(t12);
            this.multiplier.multiplyByNonResidue(t34);
            t34.add(t7);

            // Coefficient 1 is nr·(T25 + T34 - S2 - S3 - S4 - S5) + T01 - S0 - S1.
            t38.add(t36);
            t38.subtract(t9);
            t38.subtract(t10);
            t38.subtract(t11);
            t38.subtract(t12);
            this.multiplier.multiplyByNonResidue(t38);
            t38.add(t14);
            t38.subtract(t7);
            t38.subtract(t8);

            // Coefficient 5 is T05 + T14 + T23 minus all six squares, with no wrapped part;
            // coefficient 4 follows and runs last because it scales S5 in t12 in place.
            t30.add(t28);
            t30.add(t26);
            t30.subtract(t7);
            t30.subtract(t8);
            t30.subtract(t9);
            t30.subtract(t10);
            t30.subtract(t11);
            t30.subtract(t12);
            // Coefficient 4 is nr·S5 + T04 + T13 + S2 - S0 - S1 - S3 - S4.
            this.multiplier.multiplyByNonResidue(t12);
            t12.add(t24);
            t12.add(t22);
            t12.add(t9);
            t12.subtract(t7);
            t12.subtract(t8);
            t12.subtract(t10);
            t12.subtract(t11);

        // The results are stored out of order, since each temporary is named after its inputs.
        r.a[0] = t34;
        r.a[1] = t38;
        r.a[2] = t40;
        r.a[3] = t42;
        r.a[4] = t12;
        r.a[5] = t30;

        return r;
    }

    @Override
    public final SexticExtensionFieldElement
    squareOutOfPlace(final GenericFieldElement  a) {
        final SexticExtensionFieldElement
        n = new SexticExtensionFieldElement(this),
        r = (SexticExtensionFieldElement) a;
        // Same formulas as square, with every sum formed out of place so a keeps its value and the
        // result goes into n.
        final PrimeCharacteristicFieldElement
            t1 = r.a[0],
            t2 = r.a[1],
            t3 = r.a[2],
            t4 = r.a[3],
            t5 = r.a[4],
            t6 = r.a[5],
            t7 = t1.squareOutOfPlace(),
            t8 = t2.squareOutOfPlace(),
            t9 = t3.squareOutOfPlace(),
            t10= t4.squareOutOfPlace(),
            t11= t5.squareOutOfPlace(),
            t12= t6.squareOutOfPlace();

        PrimeCharacteristicFieldElement
            t14= t1.addOutOfPlace(t2).square(),
            t16= t1.addOutOfPlace(t3).square(),
            t18= t2.addOutOfPlace(t3).square(),
            t20= t1.addOutOfPlace(t4).square(),
            t22= t2.addOutOfPlace(t4).square(),
            t24= t1.addOutOfPlace(t5).square(),
            t26= t3.addOutOfPlace(t4).square(),
            t28= t2.addOutOfPlace(t5).square(),
            t30= t1.addOutOfPlace(t6).square(),
            t32= t3.addOutOfPlace(t5).square(),
            t34= t2.addOutOfPlace(t6).square(),
            t36= t4.addOutOfPlace(t5).square(),
            t38= t3.addOutOfPlace(t6).square(),
            t40= t4.addOutOfPlace(t6).square(),
            t42= t5.addOutOfPlace(t6).square();

            t40.add(t11);
            t40.subtract(t10);
            t40.subtract(t12);
            this.multiplier.multiplyByNonResidue(t40);
            t40.add(t16);
            t40.add(t8);
            t40.subtract(t7);
            t40.subtract(t9);

            t42.subtract(t11);
            t42.subtract(t12);
            this.multiplier.multiplyByNonResidue(t42);
            t42.add(t20);
            t42.add(t18);
            t42.subtract(t7);
            t42.subtract(t8);
            t42.subtract(t9);
            t42.subtract(t10);

            t34.add(t32);
            t34.add(t10);
            t34.subtract(t8);
            t34.subtract(t9);
            t34.subtract(t11);
            t34.subtract(t12);
            this.multiplier.multiplyByNonResidue(t34);
            t34.add(t7);
            
            t38.add(t36);
            t38.subtract(t9);
            t38.subtract(t10);
            t38.subtract(t11);
            t38.subtract(t12);
            this.multiplier.multiplyByNonResidue(t38);
            t38.add(t14);
            t38.subtract(t7);
            t38.subtract(t8);

            t30.add(t28);
            t30.add(t26);
            t30.subtract(t7);
            t30.subtract(t8);
            t30.subtract(t9);
            t30.subtract(t10);
            t30.subtract(t11);
            t30.subtract(t12);
            // As in square, S5 in t12 is scaled in place only after coefficient 5 has subtracted
            // it.
            this.multiplier.multiplyByNonResidue(t12);
            t12.add(t24);
            t12.add(t22);
            t12.add(t9);
            t12.subtract(t7);
            t12.subtract(t8);
            t12.subtract(t10);
            t12.subtract(t11);

        // The same mapping as square, written into the fresh n.
        n.a[0] = t34;
        n.a[1] = t38;
        n.a[2] = t40;
        n.a[3] = t42;
        n.a[4] = t12;
        n.a[5] = t30;

        return n;
    }


    @Override
    public final SexticExtensionFieldElement
    squareRoot(final ExtensionFieldElement a, boolean checkSquare) {
        // TODO implement
        throw new UnsupportedOperationException(
                "No implementation, yet!");
    }

    @Override
    public final SexticExtensionFieldElement
    squareRoot(final ExtensionFieldElement a) {
        throw new UnsupportedOperationException(
                "No implementation, yet!");
    }


    private static QuadraticExtensionFieldElement 
    normToSubField(final SexticExtensionFieldElement a)
    {
        // t1 starts as a copy of a and is multiplied by σ(a) through σ^5(a), with t2 stepped by
        // one conjugation each round, so t1 ends as the norm of a.
        final SexticExtensionFieldElement t1 = a.clone();
        final SexticExtensionFieldElement t2 = a.clone().conjugate();
        t1.multiply(t2);
        t2.conjugate();
        t1.multiply(t2);
        t2.conjugate();
        t1.multiply(t2);
        t2.conjugate();
        t1.multiply(t2);
        t2.conjugate();
        t1.multiply(t2);
        // The norm is fixed by σ and so lies in the sub-field; coefficients 1 to 5 of t1 are zero
        // and coefficient 0 carries it.
        return (QuadraticExtensionFieldElement) t1.a[0];
    }

    @Override
    public final PrimeFieldElement
    getNorm(final ExtensionFieldElement a) {
        PrimeFieldElement norm;
        // The norm from the sextic field to the quadratic one, followed by the quadratic norm,
        // gives the norm down to the prime field.
        norm = normToSubField((SexticExtensionFieldElement) a).getNorm();

        return norm;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public final SexticExtensionFieldElement getOne() {
        // One is the sub-field's one as constant coefficient with zero in the five others.
        return new SexticExtensionFieldElement(this, 
                new PrimeCharacteristicFieldElement[] {
                this.subField.getOne(), this.subField.getZero(),
                this.subField.getZero(), this.subField.getZero(),
                this.subField.getZero(), this.subField.getZero()});
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public final SexticExtensionFieldElement getZero() {
        return new SexticExtensionFieldElement(this, 
                new PrimeCharacteristicFieldElement[] {
                this.subField.getZero(), this.subField.getZero(),
                this.subField.getZero(), this.subField.getZero(),
                this.subField.getZero(), this.subField.getZero()});
    }

    /**
     * Creates a new sextic extension field element.
     *
     * @param a an object including the values to initialize the new sextic
     *          extension field element with
     * @return the new sextic extension field element
     */
    @Override
    public final SexticExtensionFieldElement newElement(Object a) {
        if(a==null) {
            throw new NullPointerException("b most not be null!");
        }
        // a must be an Object[] of exactly six entries, coefficient 0 first. Each entry goes to
        // the sub-field's newElement, so its form is whatever that accepts, such as the two-entry
        // BigInteger arrays findNonResidue passes.
        final Object[] seven = (Object[]) a;
        if(seven.length != 6) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        final QuadraticExtensionField ef =
                (QuadraticExtensionField) this.subField;
        return new SexticExtensionFieldElement(
                this,
                new PrimeCharacteristicFieldElement[] {
                        ef.newElement(seven[0]),
                        ef.newElement(seven[1]),
                        ef.newElement(seven[2]),
                        ef.newElement(seven[3]),
                        ef.newElement(seven[4]),
                        ef.newElement(seven[5])});
    }

    /**
     * Creates a new sextic extension field element from the given
     * coefficients.
     *
     * @param c0 the coefficient of degree zero
     * @param c1 the coefficient of degree one
     * @param c2 the coefficient of degree two
     * @param c3 the coefficient of degree three
     * @param c4 the coefficient of degree four
     * @param c5 the coefficient of degree five
     * @return the new sextic extension field element
     */
    public final SexticExtensionFieldElement newElement(
            PrimeCharacteristicFieldElement   c0,
            PrimeCharacteristicFieldElement   c1,
            PrimeCharacteristicFieldElement   c2,
            PrimeCharacteristicFieldElement   c3,
            PrimeCharacteristicFieldElement   c4,
            PrimeCharacteristicFieldElement   c5) 
    {
        if(c0 == null || c1 == null || c2 == null || c3 == null ||
           c4 == null || c5 == null) {
            throw new NullPointerException(
                    "at least one parameter was null!");
        }
        final QuadraticExtensionField ef =
                (QuadraticExtensionField) this.subField;
        // Every coefficient must belong to this field's sub-field; equals is applied to the
        // fields, not to the values.
        if(!ef.equals(c0.getField()) || !ef.equals(c1.getField()) ||
           !ef.equals(c2.getField()) || !ef.equals(c3.getField()) ||
           !ef.equals(c4.getField()) || !ef.equals(c5.getField())) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        // Clones are stored, so in-place arithmetic on the new element leaves the caller's
        // coefficient objects as they were.
        return new SexticExtensionFieldElement(
                this,
                new PrimeCharacteristicFieldElement [] {c0.clone(), c1.clone(),
                        c2.clone(), c3.clone(), c4.clone(), c5.clone()});

    }

    /**
     * Creates a new sextic extension field element from the bytes in given
     * array.
     *
     * @param b the bytes to initialize the new sextic extension field element
     * @return the new sextic extension field element
     */
    @Override
    public final SexticExtensionFieldElement newElement(final byte[] b) {
        if(b==null) {
            throw new NullPointerException("bytes must not be null!");
        }
        // The array must split into six equal slices, one per coefficient in order 0 to 5; 48
        // bytes, for example, give six 8-byte slices, with bytes 8 to 15 forming coefficient 1.
        if(b.length % 6 !=0) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        final int len = b.length/6;
        final byte[] b0 = new byte[len],
        b1 = new byte[len],
        b2 = new byte[len],
        b3 = new byte[len],
        b4 = new byte[len],
        b5 = new byte[len];
        System.arraycopy(b, 0 , b0, 0, len);
        System.arraycopy(b, len , b1, 0, len);
        System.arraycopy(b, 2*len, b2, 0, len);
        System.arraycopy(b, 3*len, b3, 0, len);
        System.arraycopy(b, 4*len, b4, 0, len);
        System.arraycopy(b, 5*len, b5, 0, len);
        // The six-argument newElement then checks the fields of the slices and clones them.
        return newElement(this.subField.newElement(b0), this.subField.newElement(b1),
                this.subField.newElement(b2), this.subField.newElement(b3), this.subField.newElement(b4),
                this.subField.newElement(b5));
    }

    /**
     * {@inheritDoc}
     *
     * @param bytes {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public final SexticExtensionFieldElement toElement(final byte[] bytes) {
        if(bytes==null) {
            throw new NullPointerException("bytes must not be null!");
        }
        // Same slicing as newElement(byte[]), but each slice goes through the sub-field's
        // toElement instead of its newElement.
        if(bytes.length % 6 !=0) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        final int len = bytes.length/6;
        final byte[] b0 = new byte[len],
        b1 = new byte[len],
        b2 = new byte[len],
        b3 = new byte[len],
        b4 = new byte[len],
        b5 = new byte[len];
        System.arraycopy(bytes, 0 , b0, 0, len);
        System.arraycopy(bytes, len , b1, 0, len);
        System.arraycopy(bytes, 2*len, b2, 0, len);
        System.arraycopy(bytes, 3*len, b3, 0, len);
        System.arraycopy(bytes, 4*len, b4, 0, len);
        System.arraycopy(bytes, 5*len, b5, 0, len);
        return newElement(this.subField.toElement(b0), this.subField.toElement(b1),
                this.subField.toElement(b2), this.subField.toElement(b3),
                this.subField.toElement(b4), this.subField.toElement(b5));
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public final SexticExtensionFieldElement getUniformlyRandomElement() {
        return newElement(this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement());
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public final SexticExtensionFieldElement getUniformlyRandomNonZeroElement() {
        // Only the constant coefficient is drawn from the non-zero elements, and that alone makes
        // the whole element non-zero.
        return newElement(
                this.subField.getUniformlyRandomNonZeroElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement(),
                this.subField.getUniformlyRandomElement());
    }

    /**
     * Returns the coefficients of the given sextic extension field element,
     * each as the big integer array of the quadratic extension field element.
     *
     * @param a the sextic extension field element
     * @return the coefficients as big integer arrays
     */
    @Override
    public final BigInteger[][]
            toBigIntegers(ExtensionFieldElement a) 
    {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        final QuadraticExtensionFieldElement[]
                s = new QuadraticExtensionFieldElement[] {
            (QuadraticExtensionFieldElement) r.a[0],
            (QuadraticExtensionFieldElement) r.a[1],
            (QuadraticExtensionFieldElement) r.a[2],
            (QuadraticExtensionFieldElement) r.a[3],
            (QuadraticExtensionFieldElement) r.a[4],
            (QuadraticExtensionFieldElement) r.a[5]};

        // Row k holds the BigInteger array of coefficient k as the quadratic element returns it.
        return new BigInteger[][]{
        (BigInteger[]) s[0].toBigIntegers(), (BigInteger[]) s[1].toBigIntegers(),
        (BigInteger[]) s[2].toBigIntegers(), (BigInteger[]) s[3].toBigIntegers(),
        (BigInteger[]) s[4].toBigIntegers(), (BigInteger[]) s[5].toBigIntegers()};
    }

    /**
     * Returns a string representation of this field.
     *
     * @return a string representation of this field
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // Prints the quotient form, for example (F)/(X^6-(n)) with F the sub-field and n the non
        // residue.
        sb.append('(').append(this.subField).append(")/(X^6-(")
            .append(this.nonResidue).append("))");
        return sb.toString();
    }

    @Override
    public final SexticExtensionFieldElement
    newElementFromBaseField(PrimeFieldElement  a) {
        // The base-field value is first embedded into the sub-field, then placed as the constant
        // coefficient.
        return newElementFromSubField(
                ((QuadraticExtensionField )this.subField).newElementFromBaseField(a));
    }

    @Override
    public final SexticExtensionFieldElement
    newElementFromSubField(final PrimeCharacteristicFieldElement  a) {
        // The argument itself becomes coefficient 0 without a copy, so later in-place arithmetic
        // on the result changes a too. The zero element is used once and cloned for the four other
        // slots, so no two coefficients share an object.
        final QuadraticExtensionFieldElement elementForZero =
                (QuadraticExtensionFieldElement) this.subField.getZero();
        return new SexticExtensionFieldElement(this,
                new PrimeCharacteristicFieldElement[] {a,
                elementForZero, elementForZero.clone(),
                elementForZero.clone(), elementForZero.clone(), elementForZero.clone()});
    }

    @Override
    public final SexticExtensionFieldElement
    multiply(ExtensionFieldElement a, PrimeFieldElement  b) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Scales each coefficient in place by the same base-field element b.
        r.a[0].multiplyByBase(b);
        r.a[1].multiplyByBase(b);
        r.a[2].multiplyByBase(b);
        r.a[3].multiplyByBase(b);
        r.a[4].multiplyByBase(b);
        r.a[5].multiplyByBase(b);
        return r;
    }

    @Override
    public final QuadraticExtensionFieldElement
    getNonResidue() {
        // The sub-field is quadratic, so the stored non residue is a quadratic element.
        return (QuadraticExtensionFieldElement) super.getNonResidue();
    }

    @Override
    public final int getQuadraticCharacter(
            PrimeCharacteristicFieldElement  a) {
        // TODO implement
        throw new UnsupportedOperationException(
                "No implementation, yet!");
    }


    @Override
    public final SexticExtensionFieldElement
    multiplyByAdjointRoot(final ExtensionFieldElement a) {
        final SexticExtensionFieldElement r = (SexticExtensionFieldElement) a;
        // Multiplying c0 + c1·X + … + c5·X^5 by X moves each coefficient up one degree, and c5·X^6
        // wraps to nr·c5 in degree 0; X^5, for example, becomes the constant nr. Coefficient
        // objects are moved rather than copied, and the top one is scaled in place before it
        // moves.
        final PrimeCharacteristicFieldElement  t1 = r.a[5];
        this.multiplier.multiplyByNonResidue(t1);
        r.a[5] = r.a[4];
        r.a[4] = r.a[3];
        r.a[3] = r.a[2];
        r.a[2] = r.a[1];
        r.a[1] = r.a[0];
        r.a[0] = t1;

        return r;
    }

    public final SexticExtensionFieldElement multiplyDenseSparse023(final SexticExtensionFieldElement a, final
    ExtensionFieldElement b) {
        // Only coefficients 0, 2 and 3 of b are passed on, so whatever b holds in 1, 4 and 5 is
        // ignored.
        final SexticExtensionFieldElement y = (SexticExtensionFieldElement) b;
        // only the coefficients 0, 2 and 3 of b are used
        return multiplyDenseSparse023(a, y.a[0], y.a[2], y.a[3]);
    }

    public final SexticExtensionFieldElement multiplyDenseSparse023(final SexticExtensionFieldElement a,
                                                                    final PrimeCharacteristicFieldElement b0, final PrimeCharacteristicFieldElement b2, final PrimeCharacteristicFieldElement b3) {

        // b is taken as zero in coefficients 1, 4 and 5, so every c_k keeps only products with b0,
        // b2 and b3: 3 diagonal products plus 12 pair products, 15 sub-field multiplications
        // instead of 18.
        final PrimeCharacteristicFieldElement   a0 = a.a[0],
                a1 = a.a[1],
                a2 = a.a[2],
                a3 = a.a[3],
                a4 = a.a[4],
                a5 = a.a[5];
        // P0 = a0·b0, P2 = a2·b2 and P3 = a3·b3, the diagonal products at b's non-zero positions.
        PrimeCharacteristicFieldElement   t6 = a0.multiplyOutOfPlace(b0);
        PrimeCharacteristicFieldElement   t7 = a2.multiplyOutOfPlace(b2);
        PrimeCharacteristicFieldElement   t8 = a3.multiplyOutOfPlace(b3);
        // A sum paired with a single b coefficient yields a cross term after one subtraction: t9 -
        // P0 is a1·b0.
        PrimeCharacteristicFieldElement  t9 = a0.addOutOfPlace(a1).multiply(b0);
        PrimeCharacteristicFieldElement  t10 = a0.addOutOfPlace(a2).multiply(b0.addOutOfPlace(b2));
        PrimeCharacteristicFieldElement  t11 = a1.addOutOfPlace(a2).multiply(b2);
        PrimeCharacteristicFieldElement  t12 = a0.addOutOfPlace(a3).multiply(b0.addOutOfPlace(b3));
        PrimeCharacteristicFieldElement  t13 = a1.addOutOfPlace(a3).multiply(b3);
        PrimeCharacteristicFieldElement  t14 = a0.addOutOfPlace(a4).multiply(b0);
        PrimeCharacteristicFieldElement  t15 = a2.addOutOfPlace(a3).multiply(b2.addOutOfPlace(b3));
        // a0.add, a2.add and a3.add rewrite a's coefficients in place; each comes after that
        // coefficient's last out-of-place use, and a's six coefficients are replaced at the end.
        PrimeCharacteristicFieldElement  t16 = a0.add(a5).multiply(b0);
        PrimeCharacteristicFieldElement  t17 = a2.addOutOfPlace(a4).multiply(b2);
        PrimeCharacteristicFieldElement  t18 = a3.addOutOfPlace(a4).multiply(b3);
        PrimeCharacteristicFieldElement  t19 = a2.add(a5).multiply(b2);
        PrimeCharacteristicFieldElement  t20 = a3.add(a5).multiply(b3);

        // c[2]
        PrimeCharacteristicFieldElement  t22 = t20;
        // The degree-8 part keeps only a5·b3 = t20 - P3, scaled by nr; the degree-2 part is a0·b2
        // + a2·b0 = t10 - P0 - P2.
        t22.subtract(t8);
        this.multiplier.multiplyByNonResidue(t22);
        t22.add(t10);
        t22.subtract(t6);
        t22.subtract(t7);

        // c[3]
        PrimeCharacteristicFieldElement  t28 = t12;
        // Coefficient 3 is a0·b3 + a3·b0 + a1·b2, with nothing wrapped because a4·b5 and a5·b4
        // vanish.
        t28.add(t11);
        t28.subtract(t6);
        t28.subtract(t7);
        t28.subtract(t8);

        // c[0]
        PrimeCharacteristicFieldElement  t33 = t17;
        // Coefficient 0 is P0 + nr·(a3·b3 + a4·b2), where a4·b2 = t17 - P2.
        t33.add(t8);
        t33.subtract(t7);
        this.multiplier.multiplyByNonResidue(t33);
        t33.add(t6);

        // c[1]
        PrimeCharacteristicFieldElement  t38 = t19;
        // Coefficient 1 is a1·b0 + nr·(a4·b3 + a5·b2), built from t9 - P0, t18 - P3 and t19 - P2.
        t38.add(t18);
        t38.subtract(t7);
        t38.subtract(t8);
        this.multiplier.multiplyByNonResidue(t38);
        t38.add(t9);
        t38.subtract(t6);

        // c[5]
        PrimeCharacteristicFieldElement  t45 = t16;
        // Coefficient 5 is a2·b3 + a3·b2 + a5·b0, built from t15 - P2 - P3 and t16 - P0.
        t45.add(t15);
        t45.subtract(t6);
        t45.subtract(t7);
        t45.subtract(t8);

        // c[4]
        PrimeCharacteristicFieldElement  t50 = t14;
        // Coefficient 4 is a1·b3 + a2·b2 + a4·b0, built from t13 - P3, P2 and t14 - P0.
        t50.add(t13);
        t50.add(t7);
        t50.subtract(t6);
        t50.subtract(t8);

        // The temporaries go back into a out of order, since each is named after its inputs.
        a.a[0] = t33;
        a.a[1] = t38;
        a.a[2] = t22;
        a.a[3] = t28;
        a.a[4] = t50;
        a.a[5] = t45;
        return a;
    }


    public final SexticExtensionFieldElement multiplySparse023(final SexticExtensionFieldElement a, final
    ExtensionFieldElement b) {
        // Only coefficients 0, 2 and 3 of b are passed on; a is likewise read only at those
        // positions.
        final SexticExtensionFieldElement y = (SexticExtensionFieldElement) b;
        // only the coefficients 0, 2 and 3 of a and b are used
        return multiplySparse023(a, y.a[0], y.a[2], y.a[3]);
    }

    public final SexticExtensionFieldElement multiplySparse023(final SexticExtensionFieldElement a,
                                                               final PrimeCharacteristicFieldElement b0, final PrimeCharacteristicFieldElement b2, final
                                                               PrimeCharacteristicFieldElement b3) {

        // Both operands are taken as zero outside coefficients 0, 2 and 3. The product is a0·b0 +
        // (a0·b2 + a2·b0)X^2 + (a0·b3 + a3·b0)X^3 + a2·b2·X^4 + (a2·b3 + a3·b2)X^5 + a3·b3·X^6,
        // and X^6 becomes nr; this takes 6 sub-field multiplications instead of 9.
        final PrimeCharacteristicFieldElement   a0 = a.a[0],
                a2 = a.a[2],
                a3 = a.a[3];

        final PrimeCharacteristicFieldElement   t3 = a0.multiplyOutOfPlace(b0);
        final PrimeCharacteristicFieldElement   t4 = a2.multiplyOutOfPlace(b2);
        final PrimeCharacteristicFieldElement   t5 = a3.multiplyOutOfPlace(b3);
        final PrimeCharacteristicFieldElement   t6 = a0.addOutOfPlace(a2).multiply(b0.addOutOfPlace(b2));
        // These sums, like the ones for t8 on the next line, are formed in place: a's coefficients
        // 0 and 2 and the passed b0 and b2 are rewritten, so t6 has to be computed first, and b0
        // and b2 cannot be used afterwards.
        final PrimeCharacteristicFieldElement  t7 = a0.add(a3).multiply(b0.add(b3));
        final PrimeCharacteristicFieldElement  t8 = a2.add(a3).multiply(b2.add(b3));

        // c[2]
        PrimeCharacteristicFieldElement  t9 = t6;
        // Coefficient 2 is a0·b2 + a2·b0, that is (a0 + a2)(b0 + b2) - P0 - P2.
        t9.subtract(t3);
        t9.subtract(t4);

        // c[3]
        PrimeCharacteristicFieldElement  t12 = t7;
        // Coefficient 3 is a0·b3 + a3·b0, that is (a0 + a3)(b0 + b3) - P0 - P3.
        t12.subtract(t3);
        t12.subtract(t5);

        // c[0]
        QuadraticExtensionFieldElement t15 = this.multiplier.multiplyByNonResidueOutOfPlace(t5);
        // nr·a3·b3 is formed out of place because t5 is still subtracted for coefficient 5;
        // coefficient 0 is that plus a0·b0.
        t15.add(t3);

        // Coefficient 1 is zero because no pair from {0, 2, 3} sums to 1 or to 7.
        final PrimeCharacteristicFieldElement  zero = subField.getZero();

        // c[5]
        final PrimeCharacteristicFieldElement  t17 = t8;
        // Coefficient 5 is a2·b3 + a3·b2, that is (a2 + a3)(b2 + b3) - P2 - P3.
        t17.subtract(t4);
        t17.subtract(t5);

        // c[4]
        final PrimeCharacteristicFieldElement  t20 = t4;

        // Coefficient 4 is a2·b2 alone, so t4 is stored unchanged.
        a.a[0] = t15;
        a.a[1] = zero;
        a.a[2] = t9;
        a.a[3] = t12;
        a.a[4] = t20;
        a.a[5] = t17;
        return a;
    }

    public final SexticExtensionFieldElement multiplyDenseSparse034(final SexticExtensionFieldElement a, final
    ExtensionFieldElement b) {
        // Only coefficients 0, 3 and 4 of b are passed on; its other positions are ignored.
        final SexticExtensionFieldElement y = (SexticExtensionFieldElement) b;
        // only the coefficients 0, 3 and 4 of b are used
        final PrimeCharacteristicFieldElement  b0 = y.a[0], b3 = y.a[3], b4 = y.a[4];
        return multiplyDenseSparse034(a, b0, b3, b4);
    }

    public final SexticExtensionFieldElement multiplyDenseSparse034(final SexticExtensionFieldElement a, final
    PrimeCharacteristicFieldElement b0, final PrimeCharacteristicFieldElement b3, final
                                                                    PrimeCharacteristicFieldElement b4) {
        // b is taken as zero in coefficients 1, 2 and 5, so the 15 products below cover every
        // a_i·b_j with j in {0, 3, 4} instead of 18 direct ones.
        final PrimeCharacteristicFieldElement   
                a0 = a.a[0], 
                a1 = a.a[1],
                a2 = a.a[2],
                a3 = a.a[3],
                a4 = a.a[4],
                a5 = a.a[5];
        
        // These are aliases for the three b coefficients, not copies.
        final PrimeCharacteristicFieldElement   t6 = b0,
                                                t7 = b3,
                                                t8 = b4;
        
        // P0 = a0·b0, P3 = a3·b3 and P4 = a4·b4. Each following sum meets a single b coefficient
        // or a pair, so t12 - P0, for example, is a1·b0.
        PrimeCharacteristicFieldElement t9 = a0.multiplyOutOfPlace(t6);
        PrimeCharacteristicFieldElement t10= a3.multiplyOutOfPlace(t7);
        PrimeCharacteristicFieldElement t11= a4.multiplyOutOfPlace(t8);
        
        PrimeCharacteristicFieldElement t12= a0.addOutOfPlace(a1).multiply(t6);
        PrimeCharacteristicFieldElement t13= a0.addOutOfPlace(a2).multiply(t6);
        PrimeCharacteristicFieldElement t14= a0.addOutOfPlace(a3).multiply(t6.addOutOfPlace(t7));
        PrimeCharacteristicFieldElement t15= a1.addOutOfPlace(a3).multiply(t7);
        PrimeCharacteristicFieldElement t16= a0.addOutOfPlace(a4).multiply(t6.addOutOfPlace(t8));
        PrimeCharacteristicFieldElement t17= a2.addOutOfPlace(a3).multiply(t7);
        // From here on a1, a0, a2, a3 and a4 are summed in place, each after its last out-of-place
        // read; a's coefficients are overwritten at the end.
        PrimeCharacteristicFieldElement t18= a1.add(a4).multiply(t8);
        PrimeCharacteristicFieldElement t19= a0.add(a5).multiply(t6);
        PrimeCharacteristicFieldElement t20= a2.add(a4).multiply(t8);
        PrimeCharacteristicFieldElement t21= a3.addOutOfPlace(a4).multiply(t7.addOutOfPlace(t8));
        PrimeCharacteristicFieldElement t22= a3.add(a5).multiply(t7);
        PrimeCharacteristicFieldElement t23= a4.add(a5).multiply(t8);

        // c[2]
        PrimeCharacteristicFieldElement t24 = t22;
        // Coefficient 2 is a2·b0 + nr·(a5·b3 + a4·b4), from t13 - P0, t22 - P3 and P4.
        t24.add(t11);
        t24.subtract(t10);
        this.multiplier.multiplyByNonResidue(t24);
        t24.add(t13);
        t24.subtract(t9);

        // c[3]
        PrimeCharacteristicFieldElement t30 = t23;
        // Coefficient 3 is a0·b3 + a3·b0 + nr·a5·b4, from t14 - P0 - P3 and t23 - P4.
        t30.subtract(t11);
        this.multiplier.multiplyByNonResidue(t30);
        t30.add(t14);
        t30.subtract(t9);
        t30.subtract(t10);

        // c[0]
        PrimeCharacteristicFieldElement t36 = t20;
        // Coefficient 0 is a0·b0 + nr·(a2·b4 + a3·b3), from P0, t20 - P4 and P3.
        t36.add(t10);
        t36.subtract(t11);
        this.multiplier.multiplyByNonResidue(t36);
        t36.add(t9);

        // c[1]
        PrimeCharacteristicFieldElement t41 = t21;
        // Coefficient 1 is a1·b0 + nr·(a3·b4 + a4·b3), from t12 - P0 and t21 - P3 - P4.
        t41.subtract(t10);
        t41.subtract(t11);
        this.multiplier.multiplyByNonResidue(t41);
        t41.add(t12);
        t41.subtract(t9);

        // c[5]
        PrimeCharacteristicFieldElement t47 = t19;
        // Coefficient 5 is a1·b4 + a2·b3 + a5·b0, with no wrapped part.
        t47.add(t18);
        t47.add(t17);
        t47.subtract(t9);
        t47.subtract(t10);
        t47.subtract(t11);

        // c[4]
        PrimeCharacteristicFieldElement t53 = t16;
        // Coefficient 4 is a0·b4 + a4·b0 + a1·b3, from t16 - P0 - P4 and t15 - P3.
        t53.add(t15);
        t53.subtract(t9);
        t53.subtract(t10);
        t53.subtract(t11);

        // The results are stored out of order, since each temporary is named after its inputs.
        a.a[0] = t36;
        a.a[1] = t41;
        a.a[2] = t24;
        a.a[3] = t30;
        a.a[4] = t53;
        a.a[5] = t47;
        return a;
    }

    public final SexticExtensionFieldElement multiplySparse034(final SexticExtensionFieldElement a, final
    ExtensionFieldElement b) {
        // Only coefficients 0, 3 and 4 of b are passed on; a is likewise read only at those
        // positions.
        final SexticExtensionFieldElement y = (SexticExtensionFieldElement) b;
        // only the coefficients 0, 3 and 4 of a and b are used
        final PrimeCharacteristicFieldElement  b0 = y.a[0], b3 = y.a[3], b4 = y.a[4];
        return multiplySparse034(a, b0, b3, b4);
    }

    public final SexticExtensionFieldElement multiplySparse034(final SexticExtensionFieldElement a, final
    PrimeCharacteristicFieldElement b0, final PrimeCharacteristicFieldElement b3, final
                                                               PrimeCharacteristicFieldElement b4) {
        // Both operands are taken as zero outside coefficients 0, 3 and 4, so the product is a0·b0
        // + (a0·b3 + a3·b0)X^3 + (a0·b4 + a4·b0)X^4 + a3·b3·X^6 + (a3·b4 + a4·b3)X^7 + a4·b4·X^8.
        // X^6, X^7 and X^8 wrap to degrees 0, 1 and 2 times nr, and coefficient 5 is zero.
        final PrimeCharacteristicFieldElement   
                a0 = a.a[0], 
                a3 = a.a[3],
                a4 = a.a[4];
        
        final PrimeCharacteristicFieldElement   t3 = b0,
                                                t4 = b3,
                                                t5 = b4;
        
        final PrimeCharacteristicFieldElement t6 = a0.multiplyOutOfPlace(t3);
        final PrimeCharacteristicFieldElement t7 = a3.multiplyOutOfPlace(t4);
        final PrimeCharacteristicFieldElement t8 = a4.multiplyOutOfPlace(t5);
        final PrimeCharacteristicFieldElement t9 = a0.addOutOfPlace(a3).multiply(t3.addOutOfPlace(t4));
        // These sums, like the one on the next line, are formed in place: a's coefficients 0 and 3
        // and the passed b0 and b3 are rewritten, so t9 has to be computed first, and b0 and b3
        // cannot be used afterwards.
        final PrimeCharacteristicFieldElement t10= a0.add(a4).multiply(t3.add(t5));
        final PrimeCharacteristicFieldElement t11= a3.add(a4).multiply(t4.add(t5));

        //c[2]
        QuadraticExtensionFieldElement t17 = this.multiplier.multiplyByNonResidueOutOfPlace(t8);

        //c[1]
        final PrimeCharacteristicFieldElement t18 = t11;
        // Coefficient 1 is nr·(a3·b4 + a4·b3), that is nr·(t11 - P3 - P4).
        t18.subtract(t7);
        t18.subtract(t8);
        this.multiplier.multiplyByNonResidue(t18); 

        //c[0]
        QuadraticExtensionFieldElement t19 = this.multiplier.multiplyByNonResidueOutOfPlace(t7);
        // nr·P3 here and nr·P4 for coefficient 2 are formed out of place because P3 and P4 are
        // still subtracted for coefficients 3 and 4.
        t19.add(t6);

        //c[3]
        PrimeCharacteristicFieldElement t20 = t9;
        // Coefficient 3 is a0·b3 + a3·b0, that is t9 - P0 - P3.
        t20.subtract(t6);
        t20.subtract(t7);

        //c[4]
        PrimeCharacteristicFieldElement t22 = t10;
        // Coefficient 4 is a0·b4 + a4·b0, that is t10 - P0 - P4.
        t22.subtract(t6);
        t22.subtract(t8);

        //c[5]
        final PrimeCharacteristicFieldElement zero = this.subField.getZero();

        // Coefficient 2 is nr·a4·b4 and coefficient 5 is the fresh zero.
        a.a[0] = t19;
        a.a[1] = t18;
        a.a[2] = t17;
        a.a[3] = t20;
        a.a[4] = t22;
        a.a[5] = zero;

        return a;
    }


    /**
     * Applies the Frobenius operator to {@code a} {@code 2*i} times.
     *
     * @param a the sextic extension field element to use the automorphism on
     * @param i half the number of applications of the Frobenius operator
     * @return {@code a} with Frobenius operator applied to it
     */
    @Override
    public final SexticExtensionFieldElement conjugate(ExtensionFieldElement a, int i) {
        // With i = 3, for example, the count is 6, which negates coefficients 1, 3 and 5.
        return applyFrobenius(a, i << 1);
    }

    @Override
    public final SexticExtensionFieldElement
    applyFrobenius(ExtensionFieldElement a, int i) {
        // reduce i modulo 12
        while(i >= 12) {
            // Counts of 12 or more are reduced modulo 12, so 25 becomes 1; twelve applications are
            // the identity on a field of p^12 elements.
            i = i % 12;
        }
        // Counts 0, 1, 2, 3 and 6 have direct formulas; the others are composed from them in the
        // else branch.
        if (i < 4 || i == 6) {
            final SexticExtensionFieldElement sextic = (SexticExtensionFieldElement) a;
            ExtensionFieldElement
                    sextic0 = (ExtensionFieldElement) sextic.a[0],
                    sextic2 = (ExtensionFieldElement) sextic.a[2],
                    sextic4 = (ExtensionFieldElement) sextic.a[4],
                    sextic1 = (ExtensionFieldElement) sextic.a[1],
                    sextic3 = (ExtensionFieldElement) sextic.a[3],
                    sextic5 = (ExtensionFieldElement) sextic.a[5];
            // tmpA to tmpC track even coefficients 0, 2 and 4, and tmpD to tmpF odd ones 1, 3 and
            // 5; they start as the current coefficients, so any not reassigned is kept.
            ExtensionFieldElement
                    tmpA = sextic0,
                    tmpB = sextic2,
                    tmpC = sextic4,
                    tmpD = sextic1,
                    tmpE = sextic3,
                    tmpF = sextic5;
            switch(i) {
                case 0:
                    break;
                case 1:
                    // Count 1 applies the sub-field's own Frobenius to each coefficient and then
                    // scales coefficient k, for k from 1 to 5, by constant (1, k); coefficient 0
                    // gets no factor.
                    tmpA = sextic0.applyFrobenius(1);
                    tmpD = sextic1.applyFrobenius(1);
                    tmpB = sextic2.applyFrobenius(1);
                    tmpE = sextic3.applyFrobenius(1);
                    tmpC = sextic4.applyFrobenius(1);
                    tmpF = sextic5.applyFrobenius(1);
                    tmpD = this.frobeniusConstants.multiplyWithConstant(tmpD, 1, 1);
                    tmpB = this.frobeniusConstants.multiplyWithConstant(tmpB, 1, 2);
                    tmpE = this.frobeniusConstants.multiplyWithConstant(tmpE, 1, 3);
                    tmpC = this.frobeniusConstants.multiplyWithConstant(tmpC, 1, 4);
                    tmpF = this.frobeniusConstants.multiplyWithConstant(tmpF, 1, 5);
                    break;
                case 2:
                    // Count 2 needs no sub-field Frobenius, since x^(p^2) = x in the quadratic
                    // field. Coefficients 1 and 4 take constant (2, 1), 2 and 5 take (2, 2), 3
                    // takes (2, 3), and 4 and 5 are then negated.
                    tmpC = this.frobeniusConstants.multiplyWithConstant(tmpC, 2, 1);
                    tmpB = this.frobeniusConstants.multiplyWithConstant(tmpB, 2, 2);
                    tmpC.negate();
                    tmpD = this.frobeniusConstants.multiplyWithConstant(tmpD, 2, 1);
                    tmpF = this.frobeniusConstants.multiplyWithConstant(tmpF, 2, 2);
                    tmpE = this.frobeniusConstants.multiplyWithConstant(tmpE, 2, 3);
                    tmpF.negate();
                    break;
                case 3:
                    // Count 3 is odd, so each coefficient is again conjugated in the sub-field.
                    // Coefficient k is scaled by constant (3, k), and coefficients 4 and 5 are
                    // negated.
                    tmpA = sextic0.applyFrobenius(1);
                    tmpD = sextic1.applyFrobenius(1);
                    tmpB = sextic2.applyFrobenius(1);
                    tmpE = sextic3.applyFrobenius(1);
                    tmpC = sextic4.applyFrobenius(1);
                    tmpF = sextic5.applyFrobenius(1);
                    tmpB = this.frobeniusConstants.multiplyWithConstant(tmpB, 3, 2);
                    tmpC = this.frobeniusConstants.multiplyWithConstant(tmpC, 3, 4);
                    tmpC.negate();
                    tmpD = this.frobeniusConstants.multiplyWithConstant(tmpD, 3, 1);
                    tmpE = this.frobeniusConstants.multiplyWithConstant(tmpE, 3, 3);
                    tmpF = this.frobeniusConstants.multiplyWithConstant(tmpF, 3, 5);
                    tmpF.negate();
                    break;
                case 6:
                    // Count 6 leaves the even coefficients and negates the odd ones, so X maps to
                    // -X while the quadratic coefficients stay fixed.
                    tmpD.negate();
                    tmpE.negate();
                    tmpF.negate();
                    break;
                default:
            }
            // The results are written back into a, which is returned; the method works in place.
            sextic.a[0] = tmpA;
            sextic.a[2] = tmpB;
            sextic.a[4] = tmpC;
            sextic.a[1] = tmpD;
            sextic.a[3] = tmpE;
            sextic.a[5] = tmpF;
            return sextic;
        } else {
            // compose the remaining powers from the directly implemented ones
            SexticExtensionFieldElement out = (SexticExtensionFieldElement) a;
            // Frobenius counts add up, so count 10, for example, runs 6, then 3, then 1; each
            // inner call rewrites a and hands it on.
            switch(i) {
                case 4:
                    out = applyFrobenius(applyFrobenius(out, 3), 1);
                    break;
                case 5:
                    out = applyFrobenius(applyFrobenius(out, 3), 2);
                    break;
                case 7:
                    out = applyFrobenius(applyFrobenius(out, 6), 1);
                    break;
                case 8:
                    out = applyFrobenius(applyFrobenius(out, 6), 2);
                    break;
                case 9:
                    out = applyFrobenius(applyFrobenius(out, 6), 3);
                    break;
                case 10:
                    out = applyFrobenius(applyFrobenius(applyFrobenius(out, 6), 3), 1);
                    break;
                case 11:
                    out = applyFrobenius(applyFrobenius(applyFrobenius(out, 6), 3), 2);
                    break;
                default:
            }
            return out;
        }
    }

    /**
     * Returns the Frobenius coefficient constants.
     *
     * @return the Frobenius coefficient constants
     */
    public final FrobeniusSexticExtensionOverQuadraticConstants getFrobeniusConstants() {
        return this.frobeniusConstants;
    }

    public final SexticExtensionFieldElement squareUni(final SexticExtensionFieldElement a)
    {
        // in-place squaring of a unitary element

        final PrimeCharacteristicFieldElement   b0 = a.a[0],
                b1 = a.a[1],
                b2 = a.a[2],
                b3 = a.a[3],
                b4 = a.a[4],
                b5 = a.a[5];

        // Squares and doubles of the inputs are taken out of place first, because the steps below
        // rewrite b0 to b5 in place: b0, b1 and b2 become sums, b3 and b5 are doubled, and b4 is
        // squared.
        final PrimeCharacteristicFieldElement   t6 = b0.squareOutOfPlace();
        final PrimeCharacteristicFieldElement   t7 = b1.squareOutOfPlace();
        final PrimeCharacteristicFieldElement   t8 = b2.squareOutOfPlace();
        final PrimeCharacteristicFieldElement   t9 = b3.squareOutOfPlace();
        final PrimeCharacteristicFieldElement   t10= b5.squareOutOfPlace();
        final PrimeCharacteristicFieldElement   t11= b0.multiplyBy2OutOfPlace();
        final PrimeCharacteristicFieldElement   t12= b1.multiplyBy2OutOfPlace();
        final PrimeCharacteristicFieldElement   t13= b4.multiplyBy2OutOfPlace();
        final PrimeCharacteristicFieldElement   t14= b2.multiplyBy2OutOfPlace();

        // c[3]
        final PrimeCharacteristicFieldElement t15 = b0.add(b3);
        // (b0 + b3)^2 - b0^2 - b3^2 gives 2·b0·b3, so coefficient 3 becomes 3·2·b0·b3 + 2·b3.
        t15.square();
        t15.subtract(t6);
        t15.subtract(t9);
        t15.multiplyBy3();
        b3.multiplyBy2();
        t15.add(b3);

        // c[0]
        this.multiplier.multiplyByNonResidue(t9);
        // Coefficient 0 is 3·(b0^2 + nr·b3^2) - 2·b0; t9 can be reused because b3^2 is not needed
        // again.
        t9.add(t6);
        t9.multiplyBy3();
        t9.subtract(t11);

        // c[1]
        final PrimeCharacteristicFieldElement t16 = b2.add(b5);
        // Coefficient 1 is 3·nr·2·b2·b5 + 2·b1, with the cross term from (b2 + b5)^2 - b2^2 -
        // b5^2.
        t16.square();
        t16.subtract(t8);
        t16.subtract(t10);
        t16.multiplyBy3();
        this.multiplier.multiplyByNonResidue(t16);
        t16.add(t12);

        // c[4]
        this.multiplier.multiplyByNonResidue(t10);
        // Coefficient 4 is 3·(b2^2 + nr·b5^2) - 2·b4.
        t10.add(t8);
        t10.multiplyBy3();
        t10.subtract(t13);

        // c[5]
        final PrimeCharacteristicFieldElement t17 = b1.add(b4);
        // Coefficient 5 is 3·2·b1·b4 + 2·b5; b4 is squared in place here and that square is reused
        // for coefficient 2.
        t17.square();
        t17.subtract(t7);
        b4.square();
        t17.subtract(b4);
        t17.multiplyBy3();
        b5.multiplyBy2();
        t17.add(b5);

        // c[2]
        this.multiplier.multiplyByNonResidue(b4);
        // Coefficient 2 is 3·(b1^2 + nr·b4^2) - 2·b2.
        b4.add(t7);
        b4.multiplyBy3();
        b4.subtract(t14);

        // These formulas give the square only for unitary inputs. For the constant 2, for example,
        // coefficient 0 comes out as 3·4 - 2·2 = 8 rather than 4, while for 1 it gives 3 - 2 = 1.
        a.a[0] = t9;
        a.a[1] = t16;
        a.a[2] = b4;
        a.a[3] = t15;
        a.a[4] = t10;
        a.a[5] = t17;

        return a;
    }

    public final SexticExtensionFieldElement exponentiateUni(
            final SexticExtensionFieldElement x,
            final BigInteger y) 
    {
        // r keeps the base, because x serves as the accumulator and is squared in place before
        // being returned as x^y. The top bit is the starting value, so the scan begins at bit
        // bitLength - 2. For y = 5 (binary 101), i = 1 gives x^2, then i = 0 gives x^4, recovers
        // coefficients 0 and 3, and multiplies by r to reach x^5. For y = 1 no round runs.
        final SexticExtensionFieldElement r = x.clone();

        for (int i = y.bitLength() - 2; i >= 0; i--)
        {
            // squaring that only updates the coefficients 1, 2, 4 and 5
            final SexticExtensionFieldElement a = x;
            // Each round repeats squareUni's formulas for coefficients 1, 2, 4 and 5, which read
            // only b1, b2, b4 and b5; coefficients 0 and 3 stay stale until they are recovered
            // below.
            PrimeCharacteristicFieldElement b1 = a.a[1],
            b4 = a.a[4],
            b2 = a.a[2],
            b5 = a.a[5];
            final SexticOverQuadraticTowerExtensionField f = this;
            // Squares and sums are taken out of place before b1, b2, b4 and b5 are doubled in
            // place further down.
            final PrimeCharacteristicFieldElement t6 = b2.squareOutOfPlace();
            final PrimeCharacteristicFieldElement t7 = b5.squareOutOfPlace();
            final PrimeCharacteristicFieldElement t8 = b2.addOutOfPlace(b5);
            t8.square();
            final PrimeCharacteristicFieldElement t10= b1.squareOutOfPlace();
            final PrimeCharacteristicFieldElement t11= b4.squareOutOfPlace();
            final PrimeCharacteristicFieldElement t12= b1.addOutOfPlace(b4);
            t12.square();

            // The new coefficient 1 is 3·nr·2·b2·b5, with the doubled b1 added below.
            t8.subtract(t6);
            t8.subtract(t7);
            f.multiplier.multiplyByNonResidue(t8);
            t8.multiplyBy3();

            // The new coefficient 4 is 3·(b2^2 + nr·b5^2), with the doubled b4 subtracted below.
            f.multiplier.multiplyByNonResidue(t7);
            t7.add(t6);
            t7.multiplyBy3();

            // The new coefficient 5 is 3·2·b1·b4, with the doubled b5 added below.
            t12.subtract(t10);
            t12.subtract(t11);
            t12.multiplyBy3();

            // The new coefficient 2 is 3·(b1^2 + nr·b4^2), with the doubled b2 subtracted below.
            f.multiplier.multiplyByNonResidue(t11);
            t11.add(t10);
            t11.multiplyBy3();

            // Doubling the old coefficients in place is safe now, because their squares and sums
            // were already taken; these objects are replaced right after.
            b1.multiplyBy2();
            t8.add(b1);

            b4.multiplyBy2();
            t7.subtract(b4);

            b2.multiplyBy2();
            t11.subtract(b2);

            b5.multiplyBy2();
            t12.add(b5);

            a.a[1] = t8;
            a.a[2] = t11;
            a.a[4] = t7;
            a.a[5] = t12;

            // Coefficients 0 and 3 are rebuilt only when the full element is needed: before a
            // multiplication by r, which reads all six, and in the last round i = 0, so the
            // returned x is complete. Rounds on a zero bit skip this, since the next squaring
            // ignores those two coefficients.
            if (y.testBit(i) || i == 0)
            {
                // recover the coefficients 0 and 3 from the others
                final PrimeCharacteristicFieldElement c1 = a.a[1],
                c4 = a.a[4],
                c2 = a.a[2],
                c5 = a.a[5];
                PrimeCharacteristicFieldElement c3;
                PrimeCharacteristicFieldElement c0;
                // With c1 non-zero: c3 = (nr·c5^2 + 3·c2^2 - 2·c4) / (4·c1), then c0 = nr·(2·c3^2
                // + c1·c5 - 3·c2·c4) + 1.
                if (!c1.isZero()) {
                    final PrimeCharacteristicFieldElement s = c2.squareOutOfPlace();
                    s.multiplyBy3();
                    final PrimeCharacteristicFieldElement d = c4.multiplyBy2OutOfPlace();
                    c3 = c5.squareOutOfPlace();
                    f.multiplier.multiplyByNonResidue(c3);
                    c3.add(s);
                    c3.subtract(d);
                    // The divisor 4·c1 is a new element, so c1 itself stays intact.
                    c3.divide(c1.multiplyByPowerOf2OutOfPlace(2).clone());
                    // d.add(c4) turns d from 2·c4 into 3·c4 in place, so c3 has to subtract d
                    // before this line.
                    final PrimeCharacteristicFieldElement u = d.add(c4);
                    u.multiply(c2);
                    final PrimeCharacteristicFieldElement v = c1.multiplyOutOfPlace(c5);
                    c0 = c3.squareOutOfPlace();
                    c0.multiplyBy2();
                    c0.add(v);
                    c0.subtract(u);
                    f.multiplier.multiplyByNonResidue(c0);
                    // The base-field one is added to the constant term after the nr factor, giving
                    // the + 1 of the formula.
                    c0.addBase(f.getBaseField().getOne());
                } else {
                    // With c1 zero the first formula would divide by zero, so this branch uses c3
                    // = 2·c2·c5 / c4 and c0 = nr·(2·c3^2 - 3·c2·c4) + 1.
                    c3 = c2.multiplyOutOfPlace(c5);
                    c3.multiplyBy2();
                    c3.divide(c4.clone());
                    final PrimeCharacteristicFieldElement d = c4.multiplyOutOfPlace(c2);
                    d.multiplyBy3();
                    c0 = c3.squareOutOfPlace();
                    c0.multiplyBy2();
                    c0.subtract(d);
                    f.multiplier.multiplyByNonResidue(c0);
                    c0.addBase(f.getBaseField().getOne());
                }
                a.a[0] = c0;
                a.a[3] = c3;

                // Regular multiplication:
                if (y.testBit(i)) {
                    // a is x itself; it is multiplied by the saved base r only once all six of its
                    // coefficients are current again.
                    a.multiply(r);
                }
            }
        }

        // x is returned as well as changed in place, so the caller's x ends up holding the power.
        return x;
    }

}
