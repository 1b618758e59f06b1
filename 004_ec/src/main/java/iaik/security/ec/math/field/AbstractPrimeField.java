package iaik.security.ec.math.field;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.ec.common.Constants;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.ECFieldFp;

/**
 * Base class for arithmetic in prime fields in the range of [0,p[.
 * <p>
 * Field elements are kept in Montgomery representation with the radix {@code R = 2^radixBitLength}, which avoids costly
 * reductions during modular multiplication and division.
 */
public abstract class AbstractPrimeField extends ECFieldFp implements Field, PrimeCharacteristicField {

    /**
     * OID to identify prime fields in ASN.1 encoded ECParameters.
     *
     * @see #toASN1Object()
     */
    public static final String PRIME_FIELD_OID = "1.2.840.10045.1.1";

    /**
     * Contains R^2 mod p, where {@code R} is the word base.
     */
    private final WordInteger rSquared;
    /**
     * Contains R^3 mod p, where {@code R} is the word base.
     */
    private final WordInteger rCubed;

    /**
     * Contains -(p^-1) mod R, where {@code R} is the word base.
     */
    private final WordInteger pInverse;

    private SecureRandom random = null;

    /**
     * Derived factories, etc. have access to the word based representation of P.
     */
    final WordInteger modulus;

    /**
     * Caches the bitLength of P. Needed for comparison to max. shift, etc.
     */
    final int bitLength;

    /**
     * Number of bytes needed to encode this field's P.
     */
    final int byteLength;

    /**
     * The bit length of the Montgomery radix "R".
     */
    private final int radixBitLength;

    /**
     * The raw element factory for this field's bit length.
     *
     * @see BinaryFieldRootFinder#forBitLength(int)
     */
    final BinaryFieldRootFinder.ElementFactory elementFactory;

    /**
     * The exponentiator; only set if the field was created for exponentiation.
     */
    private FieldExponentiator exponentiator;

    /**
     * Tests for cubic residues. Created lazily when needed.
     */
    private volatile PrimeFieldChecker residuosityTester;

    /**
     * The Element for finding the root of field elements.
     */
    private SquareRootStrategy rootFinder;

    /**
     * Constructor taking the prime to derive the characteristic field for and whether the field will be used in
     * exponentiation operations like e.g. {@link #exponentiate(GenericFieldElement, BigInteger)}.
     *
     * @param prime            The prime to derive the characteristic field for. May not be {@code null}!
     * @param isExponentiation whether or not exponentiation will be used in the field.
     * @throws NullPointerException     if {@code prime == null}.
     */
    AbstractPrimeField(BigInteger prime, boolean isExponentiation) {
        // ECFieldFp validates the prime and keeps it; getP() below returns that same value for all
        // BigInteger-based setup.
        super(prime);

        this.bitLength = prime.bitLength();
        // Rounds up to whole bytes, e.g. 255 or 256 bits give 32 bytes and 257 bits give 33.
        // Encoders and the length check in newElement(byte[]) rely on this value.
        this.byteLength = (bitLength + 7) >>> 3; // Update byteLength count.

        // The raw factory is chosen by bit length. Its own bit length, not the prime's, becomes
        // the Montgomery radix exponent, so R may be larger than 2^bitLength.
        this.elementFactory = BinaryFieldRootFinder.forBitLength(bitLength);
        this.radixBitLength = elementFactory.getBitLength();
        modulus = elementFactory.fromBigInteger(prime);

        // Only set up the exponentiator if it is needed
        FieldExponentiator ex = null;
        // Only fields built with isExponentiation set get an exponentiator. For others the field
        // stays null, and exponentiate() cannot be used on them.
        if (isExponentiation) {
            ex = DefaultExponentiator.INSTANCE;
        }
        exponentiator = ex;

        ////////// Set up the Montgomery arithmetic coefficients //////////

        // Set the base for Montgomery arithmetic, R = 2^radixBitLength.
        BigInteger base = Constants.BIG_0.setBit(radixBitLength);

        // Set `pInv` to pInv ~= -(prime^-1) mod NUMBER_BASE.
        BigInteger pInv = getP().modInverse(base);
        // Negating and then masking with R - 1 brings the value into [0, R). For example, with p =
        // 7 and R = 16: 7^-1 mod 16 is 7, its negation is -7, and -7 & 15 is 9. Then 7 * 9 = 63,
        // which is -1 mod 16.
        pInv = pInv.negate();
        pInv = pInv.and(base.subtract(Constants.BIG_1));
        this.pInverse = elementFactory.fromBigInteger(pInv);

        // Set `rSquared` to base^2 mod p
        BigInteger rSq = base.modPow(Constants.BIG_2, getP());
        // R^2 mod p is the factor that moves a plain value into Montgomery form, because
        // multiplying by it and reducing once leaves x * R.
        this.rSquared = elementFactory.fromBigInteger(rSq);

        // Also set `rCubed` to base^3 mod p
        BigInteger rCu = rSq.multiply(base).mod(getP());
        // R^3 mod p lets binaryInverse absorb one extra factor of R when its power-of-two count is
        // small.
        this.rCubed = elementFactory.fromBigInteger(rCu);
    }

    /**
     * Transform {@code elem} into the Montgomery representation.
     *
     * @param elem The element to transform. Must not be {@code null}!
     * @return The element transformed into the Montgomery representation.
     */
    final WordInteger montgomeryToMont(WordInteger elem) {
        return montgomeryMultiply(elem, rSquared);
    }

    /**
     * <p>
     * Computes {@code T * R^-1 mod p}, where {@code R} is the radix (Here: 2^radixBitLength).
     * </p>
     * <p>
     * This method is a compound operation and convenient for computing the modulus of products.
     * </p>
     *
     * @param t The first operand in the Montgomery representation. Should be greater than or equal to {@code 0} and
     *          smaller than {@code p^2}.
     * @return The result of {@code T * R^-1 mod p}.
     */
    final WordInteger montgomeryReduce(WordInteger t) {
        WordInteger tm = pInverse.multiply(t);
        tm.multiplyAssign(modulus);
        tm.montgomeryAddAndShift(t);

        // Perform subtraction of `p` if necessary.
        if (tm.compareMagnitude(modulus) >= 0) {
            tm.subtractAssign(modulus);
        }

        return tm;
    }

    /**
     * Computes {@code T * R^-1 mod p}, where {@code R} is the radix (Here: 2^radixBitLength).<br>
     * Special variant for inverting elements.
     *
     * @see #montgomeryReduce(WordInteger)
     */
    final WordInteger montgomeryInvReduce(WordInteger t) {
        WordInteger tm = pInverse.multiply(t);
        tm.multiplyAssign(modulus);
        tm.montgomeryAddLowAndShift(t);

        // Perform subtraction of `p` if necessary.
        if (tm.compareMagnitude(modulus) >= 0) {
            tm.subtractAssign(modulus);
        }

        return tm;
    }

    /**
     * <p>
     * Computes {@code ( a * b ) * R^{-1} (mod q)}, where {@code R} is 2^{@code radixBitLength}.
     * </p>
     * <p>
     * This method is a compound operation and convenient for computing the modulus of products.
     * </p>
     *
     * @param a The first operand. Should be greater than or equal to {@code 0} and
     *          smaller than {@code p^2}.
     * @param b The second operand. Should be greater than or equal to {@code 0} and
     *          smaller than {@code p^2}.
     * @return The result of the product {@code (a * b) * R^{-1} (mod p)}.
     */
    final WordInteger montgomeryMultiply(WordInteger a, WordInteger b) {
        a.multiplyAssign(b);
        return montgomeryReduce(a);
    }

    abstract WordInteger reduceProduct(WordInteger t);

    abstract WordInteger reduceShifted(WordInteger t);

    // -------------------------------------------------------------- //
    // -------------------------------------------------------------- //
    // -------------------------------------------------------------- //
    // <editor-fold defaultstate="collapsed" desc="Implementation of methods of CharacteristicField interface">

    // <editor-fold defaultstate="collapsed" desc="Binary Methods">
    /**
     * <p>
     * Computes the sum {@code a + b} and stores the result in {@code a}.
     * </p>
     * <p>
     * The modulus operation is performed lazily. It is only carried out if the result wouldn't be reduced.
     * </p>
     *
     * @param a The first summand.
     * @param b The second summand.
     * @return The sum {@code (a + b) mod p}
     */
    @Override
    public final PrimeFieldElement add(GenericFieldElement a, GenericFieldElement b) {

        PrimeFieldElement tmp = (PrimeFieldElement) a;
        // Compute the sum and store it in 'a'; reduce if necessary.
        WordInteger wa = tmp.value;
        wa.addAssign(((PrimeFieldElement) b).value);
        // Both summands are below p, so the sum is below 2p and a single subtraction of p is
        // enough.
        if (wa.compareMagnitude(modulus) >= 0) {
            wa.subtractAssign(modulus);
        }
        tmp.value = wa;

        return tmp;
    }

    @Override
    public final PrimeFieldElement addOutOfPlace(PrimeCharacteristicFieldElement a,
                                                 PrimeCharacteristicFieldElement b) {

        WordInteger wc = ((PrimeFieldElement) a).value.add(((PrimeFieldElement) b).value);
        if (wc.compareMagnitude(modulus) >= 0) {
            wc.subtractAssign(modulus);
        }
        return new PrimeFieldElement(this, wc);
    }

    /**
     * <p>
     * Computes the difference {@code a - b} modulo {@code p} and returns the result.
     * </p>
     *
     * @param a The minuend.
     * @param b The subtrahend.
     * @return The difference {@code (a - b) mod p}
     */
    @Override
    public final PrimeFieldElement subtract(GenericFieldElement a, GenericFieldElement b) {

        PrimeFieldElement tmp = (PrimeFieldElement) a;
        // Compute the difference and store it in 'a'.
        WordInteger wa = tmp.value;
        wa.subtractAssign(((PrimeFieldElement) b).value);

        // Check if the result is negative, in that case we add the modulus to the result (overflow)
        if (wa.negative) {
            wa.addAssign(modulus);
            wa.negative = false;
        }

        tmp.value = wa;

        return tmp;
    }

    @Override
    public final PrimeFieldElement subtractOutOfPlace(GenericFieldElement a, GenericFieldElement b) {

        WordInteger wd = ((PrimeFieldElement) a).value.subtract(((PrimeFieldElement) b).value);

        if (wd.negative) {
            wd.addAssign(modulus);
            wd.negative = false;
        }

        return new PrimeFieldElement(this, wd);
    }

    @Override
    public PrimeFieldElement multiply(GenericFieldElement a, GenericFieldElement b) {

        PrimeFieldElement p = (PrimeFieldElement) a;
        // Set the multiplicands:
        WordInteger am = p.value;
        WordInteger bm = ((PrimeFieldElement) b).value;

        // Multiply in place and reduce the product.
        am.multiplyAssign(bm);

        p.value = reduceProduct(am);
        return p;
    }

    @Override
    public PrimeFieldElement multiplyOutOfPlace(GenericFieldElement a, GenericFieldElement b) {

        WordInteger am = ((PrimeFieldElement) a).value;
        WordInteger bm = ((PrimeFieldElement) b).value;

        WordInteger cm = am.multiply(bm);

        return new PrimeFieldElement(this, reduceProduct(cm));
    }

    @Override
    public PrimeFieldElement multiply(GenericFieldElement a, BigInteger n) {

        PrimeFieldElement p = (PrimeFieldElement) a;
        WordInteger am = p.value;
        am.multiplyAssign(elementFactory.fromBigInteger(n));
        p.value = reduceProduct(am);
        return p;
    }

    @Override
    public PrimeFieldElement multiplyOutOfPlace(GenericFieldElement a, BigInteger n) {

        WordInteger am = ((PrimeFieldElement) a).value;
        WordInteger nm = elementFactory.fromBigInteger(n);
        nm.multiplyAssign(am);
        return new PrimeFieldElement(this, reduceProduct(nm));
    }

    @Override
    public final PrimeFieldElement multiplyBy2(PrimeCharacteristicFieldElement a) {

        PrimeFieldElement ae = (PrimeFieldElement) a;
        WordInteger wa = ae.value;
        wa.doubleAssign();
        if (wa.compareMagnitude(modulus) >= 0) {
            wa.subtractAssign(modulus);
        }
        ae.value = wa;
        return ae;
    }

    @Override
    public final PrimeFieldElement multiplyBy2OutOfPlace(PrimeCharacteristicFieldElement a) {

        WordInteger wc = ((PrimeFieldElement) a).value.twice();
        if (wc.compareMagnitude(modulus) >= 0) {
            wc.subtractAssign(modulus);
        }
        return new PrimeFieldElement(this, wc);
    }

    /**
     * Computes {@code 3 * a mod p} and stores the result in {@code result}.
     */
    private final PrimeFieldElement multiplyBy3Into(PrimeFieldElement result, PrimeFieldElement a) {
        WordInteger wa = a.value;
        WordInteger tripled = wa.twice();
        tripled.addAssign(wa);
        // 3a may exceed p twice
        if (tripled.compareMagnitude(modulus) >= 0) {
            tripled.subtractAssign(modulus);
            if (tripled.compareMagnitude(modulus) >= 0) {
                tripled.subtractAssign(modulus);
            }
        }
        result.value = tripled;
        return result;
    }

    @Override
    public final PrimeFieldElement multiplyBy3(PrimeCharacteristicFieldElement a) {
        return multiplyBy3Into((PrimeFieldElement) a, (PrimeFieldElement) a);
    }

    @Override
    public final PrimeFieldElement multiplyBy3OutOfPlace(PrimeCharacteristicFieldElement a) {
        return multiplyBy3Into(new PrimeFieldElement(this), (PrimeFieldElement) a);
    }

    @Override
    public PrimeFieldElement multiplyByPowerOf2OutOfPlace(PrimeCharacteristicFieldElement a, int n) {

        PrimeFieldElement ae = (PrimeFieldElement) a;
        WordInteger wa = ae.value;
        return new PrimeFieldElement(this, reduceShifted(wa.shiftLeft(n)));
    }

    @Override
    public PrimeFieldElement multiplyByPowerOf2(PrimeCharacteristicFieldElement a, int n) {

        PrimeFieldElement ae = (PrimeFieldElement) a;
        WordInteger wa = ae.value;
        wa.shiftLeftAssign(n);
        ae.value = reduceShifted(wa);
        return ae;
    }

    /**
     * <p>
     * Computes {@code -a mod p} and stores the result in {@code a}.
     * </p>
     *
     * @param a The operand in the Montgomery representation.
     * @return The result of {@code -a mod p}.
     */
    @Override
    public final PrimeFieldElement negate(GenericFieldElement a) {

        // Zero is returned as is, because p - 0 would give p, which is not a reduced element.
        if (a.isZero()) {
            return (PrimeFieldElement) a;
        }

        PrimeFieldElement ae = (PrimeFieldElement) a;
        ae.value = modulus.subtract(ae.value);
        return ae;
    }

    @Override
    public PrimeFieldElement negateOutOfPlace(GenericFieldElement a) {

        // Zero is its own negative; a copy is returned, so the caller never gets back the same object.
        if (a.isZero()) {
            return ((PrimeFieldElement) a).clone();
        }

        WordInteger temp = modulus.subtract(((PrimeFieldElement) a).value);
        return new PrimeFieldElement(this, temp);
    }

    /**
     * <p>
     * Computes the quotient {@code a / b} modulo {@code p}.
     * </p>
     *
     * @param a The dividend.
     * @param b The divisor.
     * @return The quotient {@code (a / b) mod p}.
     */
    @Override
    public final PrimeFieldElement divide(GenericFieldElement a, GenericFieldElement b) {
        return multiply(a, invert(b));
    }

    /**
     * <p>
     * Computes and returns {@code a / 2 mod p}
     * </p>
     *
     * @param a The operand in the Montgomery representation.
     * @return The quotient of {@code a / 2 mod p}.
     */
    @Override
    public final PrimeFieldElement divideBy2(PrimeCharacteristicFieldElement a) {

        // Interim computation and type-specific return value.
        PrimeFieldElement ae = (PrimeFieldElement) a;
        WordInteger wa = ae.value;

        // The result is stored in the object encapsulated in a; odd values get p added first
        if ((wa.words[0] & 1) == 1) {
            wa.addAssign(modulus);
        }
        wa.halveAssign();

        return ae;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Unary Methods">
    /**
     * <p>
     * Computes the inverse of {@code wc} mod {@code p} in the Montgomery representation.
     * </p>
     * <p>
     * The result is calculated using the binary extended Euclidean algorithm. {@code wc} is modified during the
     * computation.
     * </p>
     *
     * @param wc The operand in the Montgomery representation.
     * @return The inverse of {@code wc}.
     */
    final WordInteger binaryInverse(WordInteger wc) {
        // This operation is performed using binary only arithmetic
        WordInteger x1, x2, u;
        // es counts the factors of two taken out during the loop. The result must later be
        // corrected by this power of two.
        int es = 0;
        u = modulus.duplicate();
        x1 = elementFactory.one();
        x2 = elementFactory.zero();

        boolean u_even = false,
                v_even = wc.isEven();

        int e;
        do {
            if (v_even) {
                // Remove the trailing zeros of wc, counting them in es
                e = Integer.numberOfTrailingZeros(wc.words[0]);
                while (true) {
                    // A single trailing zero takes its own branch. When 32 or more zeros are
                    // found, the whole lowest word is removed at once and the count is taken
                    // again.
                    if (e == 1) {
                        wc.halveAssign();
                        x2.doubleAssign();
                        es++;
                    } else if (e < 32) {
                        wc.shiftRightAssign(e);
                        x2.shiftLeftAssign(e);
                        es += e;
                    } else { // the lowest word is zero, process a whole word at once
                        wc.shiftRightWordAssign();
                        x2.shiftLeftWordAssign();
                        es += 32;
                        if ((e = Integer.numberOfTrailingZeros(wc.words[0])) > 0) {
                            continue;
                        }
                    }
                    break;
                }
                v_even = false;

            } else if (u_even) {
                // Remove the trailing zeros of u, counting them in es
                e = Integer.numberOfTrailingZeros(u.words[0]);
                do {
                    if (e == 1) {
                        u.halveAssign();
                        x1.doubleAssign();
                        es++;
                        break;
                    }
                    if (e < 32) {
                        u.shiftRightAssign(e);
                        x1.shiftLeftAssign(e);
                        es += e;
                        break;
                    }
                    u.shiftRightWordAssign();
                    x1.shiftLeftWordAssign();
                    es += 32;
                } while ((e = Integer.numberOfTrailingZeros(u.words[0])) > 0);
                u_even = false;
            } else if (u.compareMagnitude(wc) >= 0) {
                u.subtractAssign(wc);
                u.halveAssign();
                u_even = u.isEven();
                x2.addAssign(x1);
                x1.doubleAssign();
                es++;

            } else {
                wc.subtractAssign(u);
                wc.halveAssign();
                v_even = wc.isEven();
                x1.addAssign(x2);
                x2.doubleAssign();
                es++;

            }

        } while (!u_even || !u.isZero());                // u != 0 -> check for new u

        // At this point, x1 contains the inverse of wc scaled by a power of two given by es.
        // 'Reduce' the value if necessary:
        if (x1.compareMagnitude(modulus) >= 0) {
            x1.subtractAssign(modulus);
        }

        // Correct the power of two and bring the result back into Montgomery representation.
        WordInteger z;
        // When es is below radixBitLength, using R^3 and raising es by radixBitLength keeps the shift count
        // (2 * radixBitLength - es) positive.
        if (es < radixBitLength) {
            es += radixBitLength;
            z = montgomeryMultiply(x1, rCubed);
        } else {
            z = montgomeryMultiply(x1, rSquared);
        }
        z.shiftLeftWideAssign((radixBitLength << 1) - es);
        z = montgomeryReduce(z);

        return z;
    }

    @Override
    public PrimeFieldElement invert(GenericFieldElement a) {

        // Zero has no inverse; the binary algorithm would not end on it, so it is rejected up
        // front.
        if (a.isZero()) {
            throw new IllegalArithmeticalOperationException("Division by zero!");
        }

        PrimeFieldElement ae = (PrimeFieldElement) a;

        // Compute the inverse in montgomery representation
        ae.value = montgomeryInvReduce(binaryInverse(montgomeryToMont(ae.value)));
        return ae;
    }

    @Override
    public final GenericFieldElement[] invertElements(GenericFieldElement[] elements) {
        return CubicResidueHelper.batchInvert(elements);
    }

    @Override
    public PrimeFieldElement squareOutOfPlace(GenericFieldElement a) {
        PrimeFieldElement tmp = (PrimeFieldElement) a;
        WordInteger res = tmp.value;
        return new PrimeFieldElement(this, reduceProduct(res.square()));
    }

    @Override
    public PrimeFieldElement square(GenericFieldElement a) {
        PrimeFieldElement tmp = (PrimeFieldElement) a;
        WordInteger am = tmp.value;
        am = am.squareAssign();
        tmp.value = reduceProduct(am);
        return tmp;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Root-Methods">
    /**
     * <p>Computes the square root {@code b = a mod m} such that {@code b^2 = a mod m}.</p>
     * <p>This method may fail to work properly for modulus {@code m} being composite.</p>
     * @param a The field element to compute the square root for. Must not be <code>null</code>!
     * @return An element {@code b} such that {@code b^2 = a}. If there is not such an element, {@code null} is returned.
     */
    @Override
    public final PrimeFieldElement squareRoot(FieldElement a) {

        return computeSquareRoot(a, true);
    }

    final PrimeFieldElement computeSquareRoot(FieldElement a, boolean checkQuadraticResidue) {
        if (this.rootFinder == null) {
            // Only the low bits of p matter for p mod 4 and p mod 8, so intValue() is enough. The
            // strategy is chosen once and then reused.
            int primeShort = (getP().intValue());
            // For p = 3 mod 4 a root is a single exponentiation. For p = 5 mod 8 a fixed variant
            // is used. All other primes fall back to Tonelli-Shanks.
            if ((primeShort & 3) == 3) {                // p is a prime of form p = 3 mod 4
                this.rootFinder = new SquareRootMod4(this);
            } else if ((primeShort & 7) == 5) {         // p is a prime of form p = 5 mod 8
                this.rootFinder = new SquareRootMod8(this);
            } else {                                    // general prime (Tonelli-Shanks algorithm)
                this.rootFinder = new TonelliShanksSquareRoot(this);
            }
        }

        PrimeFieldElement elem = (PrimeFieldElement) a;

        // When the residue check is skipped, the caller must guarantee that a is a nonzero square;
        // the root finder is called directly.
        if (checkQuadraticResidue) {
            int quadCharacter = getQuadraticCharacter(elem);

            // A character of 0 means a is zero, whose only root is zero.
            if (quadCharacter == 0) {
                return getZero();
            } else if (quadCharacter == -1) {   // a is no quadratic residue and has no root. Returning
                // null for consistence.
                return null;
            }
        }

        return rootFinder.apply(elem);
    }

    /**
     * <p>
     * Returns the Legendre symbol of {@code a} modulo {@code p}.
     * </p>
     *
     * @return The Legendre symbol of the element {@code a} modulo {@code p}.
     */
    @Override
    public final int getQuadraticCharacter(PrimeCharacteristicFieldElement a) {
        return jacobiSymbol(((PrimeFieldElement) a).toBigInteger());
    }

    final int jacobiSymbol(BigInteger num) {

        int Jsymbol = 1;

        BigInteger q, z;
        BigInteger p_new = getP();
        z = num;

        int k; // represents 2-exponent = number of consecutive 0's in binary
        int base8;

        // Negative input is shifted up by p once. This only brings values in (-p, 0) into range.
        if (z.signum() < 0) {
            q = p_new;
            z = z.add(q);
        } else {
            q = p_new;
        }

        // Quadratic Reciprocity
        while (!q.equals(Constants.BIG_1)) {
            // Reaching zero before q becomes one means gcd(num, p) is not 1, so the symbol is 0.
            // For prime p that happens only when num = 0 mod p.
            if (z.signum() == 0) {
                return 0;
            }

            // k is the number of trailing zeros
            k = z.getLowestSetBit();
            if (k > 0) {
                z = z.shiftRight(k);
            }

            base8 = q.intValue() & 7;

            // Removing an odd power of two flips the sign only when q = 3 or 5 mod 8, because
            // (2/q) is -1 exactly then.
            if (((k & 1) == 1) && ((base8 == 3) || base8 == 5)) {
                Jsymbol = -Jsymbol;
            }

            // Quadratic reciprocity: swapping z and q flips the sign only when both are 3 mod 4.
            if (((base8 & 3) == 3) && ((z.intValue() & 3) == 3)) {
                Jsymbol = -Jsymbol;
            }

            p_new = q;
            q = z;
            z = p_new.mod(q);

        }

        return Jsymbol;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constant-Methods">
    /**
     * <p>
     * Computes the field multiplicative identity, i.e. the element corresponding to 1 mod p in the Montgomery
     * representation.
     * </p>
     *
     * @return {@code R mod p}.
     */
    @Override
    public PrimeFieldElement getOne() {
        return new PrimeFieldElement(this, this.elementFactory.one());
    }

    /**
     * <p>
     * Computes the field additive identity, i.e. the element corresponding to 0 mod p in the Montgomery
     * representation.
     * </p>
     *
     * @return {@code 0 mod p}.
     */
    @Override
    public PrimeFieldElement getZero() {
        return new PrimeFieldElement(this, this.elementFactory.zero());
    }

    @Override
    public final BigInteger getCardinality() {
        return getP();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Conversion">
    @Override
    public final PrimeFieldElement newElement(BigInteger b) {
        if (b == null)
            throw new NullPointerException("b must not be null!");

        // Length is checked in bits first, then wrapElement checks that the value is below p, so
        // values from p up to 2^bitLength - 1 are also rejected.
        if (b.bitLength() > this.bitLength)
            throw new IllegalArgumentException("Not a valid field element!");

        return this.wrapElement(this.elementFactory.fromBigInteger(b));
    }

    PrimeFieldElement wrapElement(WordInteger rawElement) {
        if (rawElement == null)
            throw new NullPointerException("b must not be null!");

        if (!this.isReduced(rawElement))
            throw new IllegalArgumentException("Not a valid field element!");

        return new PrimeFieldElement(this, rawElement);
    }

    @Override
    public final PrimeFieldElement newElement(byte[] b) {
        if (b == null) {
            throw new NullPointerException("b must not be null!");
        }

        if (b.length > this.byteLength)
            throw new IllegalArgumentException("Not a valid field element!");

        return this.wrapElement(this.elementFactory.fromBytes(b));
    }

    /**
     * Converts a byte array into a prime field element.
     *
     * @param b A byte array containing the element representation. Must not be <code>null</code>!
     * @return A new element instance conforming to the value of b.
     */
    @Override
    public PrimeFieldElement toElement(byte[] b) {
        if (b == null)
            throw new NullPointerException("bytes must not be null!");

        // Unlike newElement, input of any length is accepted and reduced mod p, so wrapElement
        // cannot reject it.
        BigInteger value = new BigInteger(1, b).mod(getP());
        return this.wrapElement(elementFactory.fromBigInteger(value));
    }

    final boolean isReduced(WordInteger a) {
        return a.compareMagnitude(this.modulus) < 0;
    }
    // </editor-fold>
    // </editor-fold>

    @Override
    public PrimeFieldElement exponentiate(GenericFieldElement a, BigInteger b) {
        return (PrimeFieldElement) this.exponentiator.power(a, b);
    }

    @Override
    public PrimeFieldElement exponentiate(GenericFieldElement a, int b) {
        return (PrimeFieldElement) this.exponentiator.power(a, b);
    }

    @Override
    public byte[] toByteArray(FieldElement a) {
        return ((PrimeFieldElement) a).value.toBigEndianBytes(byteLength);
    }

    /**
     * Retrieves the byte array representation in little endian order.
     *
     * @param a The prime field element to get the byte array representation for. Must not be <code>null</code>!
     * @return A byte array containing the byte representation of {@code a}.
     * @see #toByteArray(FieldElement)
     */
    public byte[] toLEByteArray(FieldElement a) {
        return ((PrimeFieldElement) a).value.toLittleEndianBytes(byteLength);
    }

    @Override
    public final PrimeFieldElement exponentiateByPowerOf2(GenericFieldElement a, int b) {

        PrimeFieldElement tmp = (PrimeFieldElement) a;
        // b squarings raise a to 2^b; for b <= 0 the element is returned unchanged.
        for (int i = 0; i < b; i++) {
            this.square(tmp);
        }

        return tmp;
    }

    public final boolean isQthResidue(PrimeFieldElement a, int q) {

        // By convention...
        if (a.isZero()) {
            return true;
        }

        boolean ret = false;
        if (q == 2) {
            ret = !(this.getQuadraticCharacter(a) == -1);
        } else if (q == 3) {
            PrimeFieldChecker tester = getResiduosityTester();
            ret = tester.isCubicResidue(a);
        } else {
            throw new UnsupportedOperationException("Operation only supported for q==2 or q==3!");
        }

        return ret;
    }

    PrimeFieldChecker getResiduosityTester() {
        PrimeFieldChecker tester = this.residuosityTester;
        if (tester == null) {
            // Double-checked locking: the volatile field makes sure a tester published by one
            // thread is seen in full by the others.
            synchronized (this) {
                // Double checked locking on the volatile field.
                tester = this.residuosityTester;
                if (tester == null) {
                    BigInteger mod3 = getP().mod(Constants.BIG_3);
                    // When p is not 1 mod 3, cubing permutes the nonzero elements, so every
                    // element is a cubic residue and all are accepted.
                    if (mod3.equals(Constants.BIG_1)) {
                        tester = this.residuosityTester = new CubicResidueHelper(this.getP());
                    } else {
                        tester = this.residuosityTester = AcceptAllChecker.INSTANCE;
                    }
                }
            }
        }

        return tester;
    }

    /**
     * Returns a random field element.
     *
     * @return A random element of this field.
     */
    @Override
    public final PrimeFieldElement getUniformlyRandomElement() {

        // The generator is created once per field, with a strength that matches the field size.
        if (random == null) {
            random = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(this.bitLength));
        }

        // Drawing bitLength bits gives values below 2^bitLength; draws not below p are rejected,
        // so the result is always reduced and uniform in [0, p). Zero can occur.
        BigInteger b;
        do {
            b = new BigInteger(this.bitLength, random);
        } while (b.compareTo(getP()) >= 0);
        return new PrimeFieldElement(this, this.elementFactory.fromBigInteger(b));
    }

    /**
     * Returns a uniformly distributed, non-zero field element.
     *
     * @return The first non-zero element that is found. Never <code>null</code>.
     */
    @Override
    public final PrimeFieldElement getUniformlyRandomNonZeroElement() {
        PrimeFieldElement element;
        // The loop repeats until the draw is nonzero. Zero is one of p possible
        // values, so retries are rare.
        do {
            element = this.getUniformlyRandomElement();
        } while (element.isZero());
        return element;
    }

    // <editor-fold defaultstate="collapsed" desc="Helper methods">
    @Override
    public final FieldTypes getFieldType() {
        return FieldTypes.PRIME_FIELD;
    }

    @Override
    public final AbstractPrimeField getBaseField() {
        return this;
    }

    @Override
    public final SEQUENCE toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new ObjectID(PRIME_FIELD_OID));
        seq.addComponent(new INTEGER(this.getP()));
        return seq;
    }
    // </editor-fold>

    // --------------------
    // + RAW OPERATIONS +
    // --------------------

    // <editor-fold defaultstate="collapsed" desc="Methods for using the elementFactory">
    BigInteger toBigInteger(WordInteger a) {
        return a.toBigInteger();
    }

    boolean isOneRaw(WordInteger a) {
        return a.isOne();
    }

    int getBit(WordInteger r, int i) {
        return r.getBit(i);
    }

    boolean testBit(WordInteger r, int i) {
        return r.testBit(i);
    }

    String toStringRaw(WordInteger r) {
        return r.toString();
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Overridden Object methods">
    @Override
    public final boolean equals(Object o) {
        // Equality is identity, so two fields with the same prime are still different.
        return (this == o);
    }

    @Override
    public final int hashCode() {
        // The hash depends only on the modulus, which agrees with identity equality because the
        // same instance always has the same modulus.
        return modulus.hashCode();
    }

    @Override
    public String toString() {
        return "F_" + modulus;
    }
    //</editor-fold>

}
