/*
 * Implements arithmetic in a degree-two extension of a prime field, with each element stored as
 * first + second·x, where x² equals a fixed quadratic non-residue of the base field. The
 * constructor checks the non-residue, caches its inverse and a p mod 4 test, and chooses one
 * strategy object (for -1, for -2, or for any other non-residue). Multiplication, squaring, the
 * norm and multiplication by the non-residue are delegated to that strategy. Inversion, square
 * roots and the quadratic character are built on top of the norm and base-field operations.
 * Arithmetic methods such as multiply, square, multiplyBy2 and squareRoot overwrite the
 * coefficients of their first argument and return it, while the OutOfPlace variants build a new
 * element.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;
import iaik.security.ec.common.Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Features a quadratic extension field GF(q<sup>2</sup>) modulo
 * an irreducible polynomial of degree <tt>2</tt>.<br>
 * Since this finite field extension allows efficient computations,
 * it becomes usable as an intermediate field of higher order finite field
 * extensions.<br>
 * Furthermore, these extension fields are important for the field of
 * pairings, ect.
 */
public final class QuadraticExtensionField extends AbstractQuadraticExtensionField 
{
    /**
     * Inverse of the non-residue in the base field. squareRoot uses it when a base-field element
     * has no root in the base field, so its root must be a multiple of x.
     */
    private final PrimeFieldElement nonResidueInverse;
    
    /**
     * True when p ≡ 3 mod 4. It is read from the low bits of p via intValue, which are enough for
     * a test modulo 4. getQuadraticCharacter uses it for the reciprocity sign flip.
     */
    private final boolean pIs3Mod4;
    
    /**
     * Chosen once in the constructor from the non-residue and used for every multiplication,
     * squaring and norm. The specialised forms replace a general multiplication by the non-residue
     * with a negation or a doubling.
     */
    private final Strategy strategy;
    
    /**
     * Creates instance with given non-residue as polynomial constant.
     */
    QuadraticExtensionField(
        final AbstractPrimeField baseField, final BigInteger quadraticNonResidue)
    {
        // The non-residue may be passed as a negative value. It is shifted into the non-negative
        // range before it becomes a base-field element; for example, -1 with p = 7 becomes 6.
        super(baseField, baseField.newElement(QuadraticExtensionField.normalize(baseField.getP(), quadraticNonResidue)));
        
        // Rejects both squares and multiples of p. Without a true non-residue, x² - nonResidue
        // would factor and the ring would not be a field.
        if (baseField.jacobiSymbol(quadraticNonResidue) != -1) {
            throw new IllegalArgumentException("quadraticNonResidue is not a quadratic non-residue modulo the prime");
        }
        
        this.pIs3Mod4 = (baseField.getP().intValue() & 0x03) == 3;
            
        // The value is compared as passed, not in normalized form, so only these exact constants
        // select the specialised strategies. An equivalent value such as p - 1 falls through to
        // GeneralStrategy, which multiplies by the stored normalized element instead.
        if (quadraticNonResidue.equals(Constants.BIG_M1)) {
            this.strategy = new MinusOneStrategy(this);
        } else if (quadraticNonResidue.equals(Constants.BIG_M2)) {
            this.strategy = new MinusTwoStrategy(this);
        } else {
            this.strategy = new GeneralStrategy(this);
        }
        
        // Computed after super has stored the non-residue returned by getNonResidue. The
        // strategies created above only keep a reference to this field and read nothing from it
        // while they are being built.
        this.nonResidueInverse = (PrimeFieldElement) this.getNonResidue().invert();
    }

    // Adds the modulus until the candidate is non-negative.
    private static BigInteger normalize(final BigInteger modulus, BigInteger candidate)
    {
        // Each pass adds one modulus, so -k·p - 1 takes k + 1 passes. A non-negative candidate is
        // returned unchanged and is not reduced below p.
        while (candidate.signum() < 0) {
            candidate = modulus.add(candidate);
        }

        return candidate;
    }

    // Picks -1 or -2 where the prime allows it, else the first prime from 3
    // up to ceil(sqrt(p)) that is a quadratic non-residue.
    static BigInteger findQuadraticNonResidue(final AbstractPrimeField baseField)
    {
        // Only the low bits of p matter for the two residue tests below, and intValue keeps them
        // even when p is larger than an int.
        final int p = baseField.getP().intValue();
        // -1 is a non-residue exactly when p ≡ 3 mod 4.
        if ((p & 0x03) == 0x03) {
            return Constants.BIG_M1;
        }
        
        // When p ≡ 5 mod 8, -1 is a residue but 2 is not, so -2 is a non-residue. The negative
        // return value is normalized by the constructor.
        if ((p & 0x07) == 0x05) {
            return Constants.BIG_M2;
        }
        
        // The remaining primes are ≡ 1 mod 8, where 2 is a residue, so the search starts at 3. The
        // bound is ceil(sqrt(p)) + 1 under a strict comparison; for example, p = 17 gives sqrt ≈
        // 4.12, a ceiling of 5 and a bound of 6.
        BigDecimal minusTwoDec = Util.sqrt(baseField.getP()).setScale(0, RoundingMode.CEILING);
        BigInteger maxValue = minusTwoDec.toBigInteger().add(Constants.BIG_1);
        
        // Only primes are tested, because the smallest positive non-residue is prime: any product
        // of residues is a residue. For p = 17 the squares are 1, 2, 4, 8, 9, 13, 15 and 16, so 3
        // is a non-residue and is returned at once.
        BigInteger nonResidue = Constants.BIG_3;
        while (nonResidue.compareTo(maxValue) < 0) {
            final int js = baseField.jacobiSymbol(nonResidue);
            if (js == -1) {
                return nonResidue;
            }
            
            nonResidue = nonResidue.nextProbablePrime();
        }
        
        throw new IllegalArgumentException("Unable to find quadratic non-residue for given prime field."); 
    }
    
    @Override
    public final int getQuadraticCharacter(final PrimeCharacteristicFieldElement b)
    {
        // Finds the quadratic character of b without exponentiation. It runs a Euclid-style
        // reduction of b's coefficient polynomial u against the modulus v = x^n - nonResidue,
        // tracking a sign from the leading coefficients and the reciprocity rule. It returns 0 for
        // zero, 1 for a square and -1 otherwise. Throughout the loop, n holds the degree of the
        // current v.
        int n = this.degree;
        // Works on a clone because the loop rescales coefficient elements in place. Both u and v
        // are indexed by power of x, with the leading coefficient last.
        PrimeFieldElement[] u = (PrimeFieldElement[]) ((AbstractExtensionFieldElement) b.clone()).getValuesRecursive();
        PrimeFieldElement[] v;
        
        // irreducible polynomial x^n - nonResidue
        v = new PrimeFieldElement[n + 1];
        v[n] = baseField.getOne();
        for (int i = 1; i < n; i++) {
            v[i] = baseField.getZero();
        }
        
        // v[0] holds -nonResidue, so that v represents x^n - nonResidue.
        final PrimeFieldElement nonRes = (PrimeFieldElement) this.getNonResidue().negate();
        v[0] = nonRes;
        
        // Drops zero leading coefficients so that l is the true degree of u. An all-zero u stops
        // at index 0 and is caught by the zero test inside the loop.
        int i = u.length - 1;
        while ((u[i].isZero()) && (i > 0)) {
            i--;
        }
        
        int l = i;
        if (i != u.length - 1) {
            final PrimeFieldElement[] tmp = new PrimeFieldElement[l + 1];
            System.arraycopy(u, 0, tmp, 0, tmp.length);
            u = tmp;
        }
        
        int sign = 1;
        
        // Each pass makes u monic, folds the effect of that scaling and of swapping u and v into
        // sign, and replaces the pair (u, v) with (v reduced by u, u) until u is a constant.
        while (true) {
            boolean uIsZero = true;
            for (PrimeFieldElement ui : u) {
                if (!ui.isZero()) {
                    uIsZero = false;
                    break;
                }
            }
            
            if (uIsZero) {
                return 0;
            }
            
            final PrimeFieldElement u_k = u[l];
            final PrimeFieldElement invUk = u_k.clone().invert();
            
            // compute u.multiply(1 / u_k)
            for (int j = 0; j < l; j++) {
                // Only indices below l are scaled. u_k itself is still needed below for its
                // character, so u[l] is set to one afterwards instead of being multiplied.
                u[j].multiply(invUk);
            }

            // A base-field factor c changes the character by the base-field character of c raised
            // to the n-th power, so it matters only for odd n. For n = 2, every base-field element
            // is a square in the extension.
            if ((n & 0x01) == 1) {
                sign *= u_k.getQuadraticCharacter();
            }
            
            u[l] = baseField.getOne();
            
            // Reciprocity sign: exchanging two monic polynomials of odd degree flips the sign when
            // p ≡ 3 mod 4. The case tested here is n = l = 1.
            if (pIs3Mod4 && n == 1 && l == 1) {
                sign = -sign;
            }
            
            // n becomes the degree of the monic u, which is the next modulus. A constant u is now
            // exactly one, so the accumulated sign is the result.
            n = u.length - 1;
            if (n == 0) {
                return sign;
            }
            
            final PrimeFieldElement[] q = u;
            PrimeFieldElement[] r = v;
            
            // For a monic linear q = x + q0, subtracting x·q from r cancels r's top term and
            // lowers the next coefficient by q0. The cancelled top entry is not computed; the trim
            // below drops it.
            if (q.length == 2) {
                r[r.length - 2] = r[r.length - 2].subtract(q[q.length - 2]);
            }
            
            // Trims the cancelled top entry and any zero coefficients beneath it, keeping at least
            // one entry. Example with b = c + x and c ≠ 0: v = x² - β becomes -c·x - β. The next
            // pass scales by -c, flips the sign when p ≡ 3 mod 4, and reduces x + c to the
            // constant c - β/c, whose character completes the product.
            int t = r.length - 1;
            while ((t > 0) && (r[t - 1].isZero())) {
                t--;
            }
            
            final PrimeFieldElement[] r2 = new PrimeFieldElement[t];
            System.arraycopy(r, 0, r2, 0, r2.length);
            r = r2;
            
            // The remainder becomes the new u and the old u becomes the new modulus, as in the
            // Euclidean algorithm.
            v = q;
            u = r;
            l = u.length - 1;
        }
    }

    @Override
    public final QuadraticExtensionFieldElement multiply(final ExtensionFieldElement a, final PrimeFieldElement b)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // Scales both coefficients in place, so a itself is changed and returned.
        a2.first.multiplyByBase(b);
        a2.second.multiplyByBase(b);
        
        return a2;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyOutOfPlace(final ExtensionFieldElement a, final PrimeFieldElement b) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        // Both products are new elements, so a is left unchanged.
        final PrimeCharacteristicFieldElement t1 = a2.first.multiplyByBaseOutOfPlace(b);
        final PrimeCharacteristicFieldElement t2 = a2.second.multiplyByBaseOutOfPlace(b);
        
        return new QuadraticExtensionFieldElement(this, t1, t2);
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiply(final GenericFieldElement a, final GenericFieldElement b)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        final QuadraticExtensionFieldElement b2 = (QuadraticExtensionFieldElement) b;
        
        // The strategy overwrites a's coefficients with the product and returns a.
        return this.strategy.multiply(a2, b2);
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyOutOfPlace(final GenericFieldElement a, final GenericFieldElement b) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        final QuadraticExtensionFieldElement b2 = (QuadraticExtensionFieldElement) b;
        return this.strategy.multiplyOutOfPlace(a2, b2);
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiply(final GenericFieldElement a, final BigInteger b)
    {
        // b is first reduced modulo p, so negative or oversized integers are accepted here.
        final PrimeFieldElement pFE = this.baseField.newElement(b.mod(this.baseField.getP()));
        
        return this.multiply((QuadraticExtensionFieldElement) a, pFE);
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyOutOfPlace(final GenericFieldElement a, final BigInteger b)
    {
        final PrimeFieldElement pFE = this.baseField.newElement(b);
        
        return this.multiplyOutOfPlace((QuadraticExtensionFieldElement) a, pFE);
    }
    
    @Override
    public final QuadraticExtensionFieldElement square(final GenericFieldElement a)
    {
        // Delegated so that the -1 and -2 cases can square with fewer base-field multiplications.
        return this.strategy.square((QuadraticExtensionFieldElement) a);
    }

    @Override
    public final QuadraticExtensionFieldElement squareOutOfPlace(final GenericFieldElement a)
    {
        return this.strategy.squareOutOfPlace((QuadraticExtensionFieldElement) a);
    }
    
    @Override
    public final QuadraticExtensionFieldElement squareRoot(final ExtensionFieldElement a)
    {
        return this.squareRoot(a, true);
    }
    
    @Override
    public final QuadraticExtensionFieldElement squareRoot(final ExtensionFieldElement a, final boolean checkSquare)
    {
        final QuadraticExtensionFieldElement u = (QuadraticExtensionFieldElement) a;

        // With checkSquare set, the character decides the outcome: zero yields the zero element
        // and a non-square yields null. Without the check, the steps below assume a nonzero
        // square, and the caller must ensure it.
        if (checkSquare) {
            final int qc = this.getQuadraticCharacter(u);
            
            if (qc == 0) {
                return this.getZero();
            } else if (qc == -1) {
                return null;
            }
        }
        
        // The input element is rewritten in place and returned on each path below.
        if (u.second.isZero()) {
            // Element lies in the base field: take its root there if it exists.
            final PrimeFieldElement sqrtT1 = (PrimeFieldElement) u.first.clone();

            // Works on a clone so that u.first stays intact for the fallback when no base-field
            // root exists.
            final PrimeFieldElement sqrtT1_2 = sqrtT1.squareRoot();
            if (sqrtT1_2 != null) {
                u.first = sqrtT1_2;
                return u;
            }
            
            // Otherwise the root is sqrt(a / nonResidue) times the adjoint root.
            final PrimeFieldElement t = (PrimeFieldElement) u.first.multiplyOutOfPlace(this.nonResidueInverse);
            // A base-field non-square divided by the non-residue is a square, because the product
            // of two non-residues is a residue; (s·x)² = s²·nonResidue gives back the input.
            // Example with nonResidue = -1 and p = 7: input 3 gives t = -3 = 4 and s = 2, and
            // (2x)² = 4·(-1) = 3.
            final PrimeFieldElement sqrtT = this.baseField.computeSquareRoot(t, false);
            
            // u.second is zero here, so the constant coefficient becomes zero and the root is
            // purely s·x.
            u.first = u.second;
            u.second = sqrtT;
            return u;
        }
        
        // sqrt(a + b * x) = y + b / (2 * y) * x with y² = (a ± sqrt(norm)) / 2
        final PrimeFieldElement n = u.getNorm();
        // For a square u, the norm a0² - β·a1² is a base-field square, so its root c exists.
        // Writing the root as y + z·x with 2yz = a1 and y² + β·z² = a0 gives 4y⁴ - 4a0·y² + β·a1²
        // = 0, so y² = (a0 ± c)/2.
        final PrimeFieldElement c = baseField.computeSquareRoot(n, false);
        
        // (a + sqrt(norm)) / 2
        PrimeFieldElement tmp = (PrimeFieldElement) u.first.addOutOfPlace(c).divideBy2();
        
        // Only one of the two candidates for y² needs to be a base-field square. The + choice is
        // tried first; otherwise the - choice is taken. Example with p = 7, nonResidue = -1 and u
        // = 2x: the norm is 4, c = 2, y² = 1, y = 1 and z = 2/(2·1) = 1, giving 1 + x, and (1 +
        // x)² = 2x.
        PrimeFieldElement sqrtTmp = tmp.squareRoot();

        if (sqrtTmp == null) {
            // (a - sqrt(norm)) / 2
            tmp = (PrimeFieldElement) u.first.subtractOutOfPlace(c).divideBy2();
            
            sqrtTmp = this.baseField.computeSquareRoot(tmp, false);
        }
        
        u.first = sqrtTmp;
        tmp = sqrtTmp.clone();
        // Computes z = a1/(2y). Here y is nonzero, since a1 ≠ 0 and 2yz = a1.
        u.second = u.second.divide(tmp).divideBy2();
       
        return u; 
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyBy2(final PrimeCharacteristicFieldElement a)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // Doubles each coefficient in place; a is changed and returned.
        a2.first.multiplyBy2();
        a2.second.multiplyBy2();
        
        return a2;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyBy2OutOfPlace(final PrimeCharacteristicFieldElement a) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        // A fresh element whose coefficients are set just below, so a is left unchanged.
        final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this);
        result.first = a2.first.multiplyBy2OutOfPlace();
        result.second = a2.second.multiplyBy2OutOfPlace();
        
        return result;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyBy3(final PrimeCharacteristicFieldElement a)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // Triples each coefficient in place; a is changed and returned.
        a2.first.multiplyBy3();
        a2.second.multiplyBy3();
        
        return a2;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyBy3OutOfPlace(final PrimeCharacteristicFieldElement a) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this);
        result.first = a2.first.multiplyBy3OutOfPlace();
        result.second = a2.second.multiplyBy3OutOfPlace();
        
        return result;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyByPowerOf2(final PrimeCharacteristicFieldElement a, final int exponent) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // Applies the power-of-two multiplication to both coefficients in place.
        a2.first.multiplyByPowerOf2(exponent);
        a2.second.multiplyByPowerOf2(exponent);
        
        return a2;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyByPowerOf2OutOfPlace(final PrimeCharacteristicFieldElement a, final int exponent)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this);
        result.first = a2.first.multiplyByPowerOf2OutOfPlace(exponent);
        result.second = a2.second.multiplyByPowerOf2OutOfPlace(exponent);
        
        return result;
    }
    
    @Override
    public final QuadraticExtensionFieldElement invert(final GenericFieldElement a)
    {
        // Zero has no inverse. Every nonzero element has a nonzero norm, because x² - nonResidue
        // has no root in the base field.
        if (a.isZero()) {
            throw new IllegalArgumentException("Division by zero.");
        }
        
        final QuadraticExtensionFieldElement u = (QuadraticExtensionFieldElement) a;
        
        // Multiplying u by its conjugate a0 - a1·x gives the norm, a base-field value, so
        // conjugate/norm is the inverse and only one base-field inversion is needed. Example with
        // β = -1 and p = 7, u = 1 + x: the norm is 2, 1/2 = 4, and the inverse is 4 + 3x; then (1
        // + x)(4 + 3x) = 4 + 7x - 3 = 1.
        final PrimeFieldElement norm = this.getNorm(u);
        final QuadraticExtensionFieldElement conjugate = this.conjugate(u);
        final PrimeFieldElement inverseNorm = (PrimeFieldElement) norm.invert();
        // Scales the conjugate in place by the base-field inverse of the norm.
        return this.multiply(conjugate, inverseNorm);
    }

    @Override
    public final PrimeFieldElement getNorm(final ExtensionFieldElement a)
    {
        // The norm a0² - nonResidue·a1², computed in the chosen strategy's cheapest form.
        return this.strategy.norm((QuadraticExtensionFieldElement) a);
    }
    
    @Override
    public final QuadraticExtensionFieldElement newElement(final Object b)
    {
        if (b == null) {
            throw new NullPointerException("b must not be null!");
        }
        
        // b must be a BigInteger array of length two, with the constant coefficient first and the
        // x coefficient second. Any other array type fails at this cast.
        final BigInteger[] coefficients = (BigInteger[]) b;
        
        if (coefficients.length != 2) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        
        return new QuadraticExtensionFieldElement(this,
                this.baseField.newElement(coefficients[0]),
                this.baseField.newElement(coefficients[1]));
    }

    @Override
    public final QuadraticExtensionFieldElement newElement(final byte[] bytes)
    {
        if (bytes == null) {
            throw new NullPointerException("bytes must not be null!");
        }
        
        // The encoding is two equal-length halves, with the constant coefficient first; an odd
        // length cannot be split. For example, 64 bytes give 32 bytes per coefficient.
        if ((bytes.length & 0x01) != 0) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        
        final int byteCount = bytes.length >>> 1;
        final byte[] first = new byte[byteCount];
        final byte[] second = new byte[byteCount];
        
        System.arraycopy(bytes, 0, first, 0, byteCount);
        System.arraycopy(bytes, byteCount, second, 0, second.length);
        
        return new QuadraticExtensionFieldElement(this,
                this.baseField.newElement(first),
                this.baseField.newElement(second));
    }
    
    public final QuadraticExtensionFieldElement newElement(final PrimeFieldElement over2coeff, final PrimeFieldElement zeroCoeff)
    {
        // The first argument becomes the constant coefficient and the second becomes the x
        // coefficient.
        return new QuadraticExtensionFieldElement(this, over2coeff, zeroCoeff);
    }
    
    @Override
    public final QuadraticExtensionFieldElement toElement(final byte[] bytes)
    {
        if (bytes == null) {
            throw new NullPointerException("bytes must not be null!");
        }
        
        if ((bytes.length & 0x01) != 0) {
            throw new IllegalArgumentException("Not a valid field element!");
        }
        
        // Same split as newElement(byte[]), but each half goes through the base field's toElement.
        final int byteCount = bytes.length >>> 1;
        final byte[] first = new byte[byteCount];
        final byte[] second = new byte[byteCount];
        
        System.arraycopy(bytes, 0, first, 0, byteCount);
        System.arraycopy(bytes, byteCount, second, 0, second.length);
        
        return new QuadraticExtensionFieldElement(this,
                this.baseField.toElement(first),
                this.baseField.toElement(second));
    }
    
    @Override
    public final QuadraticExtensionFieldElement getUniformlyRandomElement()
    {
        // Each coefficient is drawn independently from the base field.
        return this.newElement(this.baseField.getUniformlyRandomElement(), this.baseField.getUniformlyRandomElement());
    }

    @Override
    public final QuadraticExtensionFieldElement getUniformlyRandomNonZeroElement()
    {
        // A nonzero constant coefficient is enough to make the element nonzero, so the x
        // coefficient may take any value.
        return this.newElement(this.baseField.getUniformlyRandomNonZeroElement(), this.baseField.getUniformlyRandomElement());
    }
    
    @Override
    public final BigInteger[] toBigIntegers(final ExtensionFieldElement a) {
        // Returned in the same order that newElement(Object) reads, constant coefficient first.
        final PrimeFieldElement b0 = (PrimeFieldElement) ((QuadraticExtensionFieldElement) a).first;
        final PrimeFieldElement b1 = (PrimeFieldElement) ((QuadraticExtensionFieldElement) a).second;
        return new BigInteger[] { b0.toBigInteger(), b1.toBigInteger() };
    }
    
    @Override
    public final QuadraticExtensionFieldElement newElementFromBaseField(final PrimeFieldElement a)
    {
        // Embeds a as a + 0·x.
        return new QuadraticExtensionFieldElement(this, a, this.baseField.getZero());
    }
    
    @Override
    public final QuadraticExtensionFieldElement newElementFromSubField(final PrimeCharacteristicFieldElement a) {
        return this.newElementFromBaseField((PrimeFieldElement) a);
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyByAdjointRoot(final ExtensionFieldElement a)
    {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // (a0 + a1·x)·x = nonResidue·a1 + a0·x, so the coefficients swap and the old x coefficient
        // is multiplied by the non-residue. Both references are read before either field is
        // reassigned.
        final PrimeCharacteristicFieldElement tmpElem1 = a2.first;
        final PrimeCharacteristicFieldElement tmpElem2 = a2.second;
        
        a2.first = this.strategy.multiplyByNonResidue(tmpElem2);
        a2.second = tmpElem1;
        
        return a2;
    }
    
    @Override
    public final QuadraticExtensionFieldElement multiplyByAdjointRootOutOfPlace(final ExtensionFieldElement a) {
        final QuadraticExtensionFieldElement a2 = (QuadraticExtensionFieldElement) a;
        
        // The constant coefficient is cloned because it goes into the new element, which then
        // shares no coefficient object with a.
        final PrimeCharacteristicFieldElement tmpElement = a2.first.clone();
        final PrimeCharacteristicFieldElement nonResidue = this.strategy.multiplyByNonResidueOutOfPlace(a2.second);
        
        return new QuadraticExtensionFieldElement(this, nonResidue, tmpElement);
    }
    
    /**
     * In GF(p²) the p-power map sends x to nonResidue^((p-1)/2)·x = -x, so Frobenius equals
     * conjugation; conjugate(a, power) handles the exponent.
     */
    @Override
    public final QuadraticExtensionFieldElement applyFrobenius(final ExtensionFieldElement a, final int power)
    {
        // only one frobenius map possible
        return this.conjugate(a, power);
    }
    
    /**
     * Operations whose cost depends on the non-residue. multiply, square and multiplyByNonResidue
     * may overwrite their first argument, while the OutOfPlace forms return new values.
     */
    interface Strategy {
        
        public PrimeCharacteristicFieldElement multiplyByNonResidue(PrimeCharacteristicFieldElement a);
        
        public PrimeCharacteristicFieldElement multiplyByNonResidueOutOfPlace(PrimeCharacteristicFieldElement a);
        
        public PrimeFieldElement norm(QuadraticExtensionFieldElement a);
        
        public QuadraticExtensionFieldElement square(QuadraticExtensionFieldElement a);
        
        public QuadraticExtensionFieldElement squareOutOfPlace(QuadraticExtensionFieldElement a);
        
        public QuadraticExtensionFieldElement multiply(QuadraticExtensionFieldElement a, QuadraticExtensionFieldElement b);
        
        public QuadraticExtensionFieldElement multiplyOutOfPlace(QuadraticExtensionFieldElement a, QuadraticExtensionFieldElement b);
    }
    
    static abstract class AbstractStrategy implements Strategy {
        
        final QuadraticExtensionField field;
        
        public AbstractStrategy(final QuadraticExtensionField field)
        {
            this.field = field;
        }
        
        /**
         * Karatsuba-style product using three base multiplications: a0b0, a1b1 and (a0 + a1)(b0 +
         * b1). The sums are taken out of place before a0 and a1 are multiplied in place, because
         * those in-place products overwrite a's coefficients.
         */
        @Override
        public final QuadraticExtensionFieldElement multiply(final QuadraticExtensionFieldElement a, final QuadraticExtensionFieldElement b)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;
            final PrimeCharacteristicFieldElement b0 = b.first;
            final PrimeCharacteristicFieldElement b1 = b.second;
            
            final PrimeCharacteristicFieldElement tspa = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tspb = b0.addOutOfPlace(b1);
            final PrimeCharacteristicFieldElement s01 = a0.multiply(b0);
            final PrimeCharacteristicFieldElement s12 = a1.multiply(b1);
            final PrimeCharacteristicFieldElement s01psq = tspa.multiply(tspb);
            
            // (a0 + a1) * (b0 + b1) - a0b0 - a1b1
            s01psq.subtract(s01);
            s01psq.subtract(s12);
            
            a.second = s01psq;
            
            // a0b0 + non-residue * a1b1
            final PrimeCharacteristicFieldElement nonResA1 = this.multiplyByNonResidue(s12);
            nonResA1.add(s01);
            a.first = nonResA1;
            
            return a;
        }
        
        @Override
        public final QuadraticExtensionFieldElement multiplyOutOfPlace(final QuadraticExtensionFieldElement a, final QuadraticExtensionFieldElement b)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;
            final PrimeCharacteristicFieldElement b0 = b.first;
            final PrimeCharacteristicFieldElement b1 = b.second;
            
            final PrimeCharacteristicFieldElement tspa = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tspb = b0.addOutOfPlace(b1);
            // The out-of-place products keep both inputs intact. tspa is already a fresh sum, so
            // it can be multiplied in place.
            final PrimeCharacteristicFieldElement s01 = a0.multiplyOutOfPlace(b0);
            final PrimeCharacteristicFieldElement s12 = a1.multiplyOutOfPlace(b1);
            final PrimeCharacteristicFieldElement s01psq = tspa.multiply(tspb);
            s01psq.subtract(s01);
            s01psq.subtract(s12);
            
            final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this.field);
            result.second = s01psq;

            // s12 is a fresh value, so multiplying it by the non-residue in place touches neither
            // input.
            final PrimeCharacteristicFieldElement s1NR = this.multiplyByNonResidue(s12);
            s1NR.add(s01);
            result.first = s1NR;

            return result;
        }
    }

    /**
     * Specialised for x² = -1, where multiplying by the non-residue is a negation. The product
     * needs no such step, so this class implements Strategy directly instead of extending
     * AbstractStrategy.
     */
    static final class MinusOneStrategy implements Strategy {

        private final QuadraticExtensionField field;

        public MinusOneStrategy(final QuadraticExtensionField field)
        {
            this.field = field;
        }

        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidue(final PrimeCharacteristicFieldElement a)
        {
            // Negates a in place and returns it.
            return a.negate();
        }

        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidueOutOfPlace(PrimeCharacteristicFieldElement a) {
            final PrimeCharacteristicFieldElement tmp = a.clone();
            return tmp.negate();
        }

        @Override
        public final PrimeFieldElement norm(final QuadraticExtensionFieldElement a)
        {
            // a0² - (-1) * a1² = a0² + a1²
            return (PrimeFieldElement) a.first.squareOutOfPlace().add(a.second.squareOutOfPlace());
        }

        @Override
        public final QuadraticExtensionFieldElement square(final QuadraticExtensionFieldElement a)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            // Squares with two multiplications using (a0 + a1·x)² = (a0 + a1)(a0 - a1) + 2a0a1·x.
            // The sum and difference are built before a0.multiply overwrites a0.
            final PrimeCharacteristicFieldElement sqr0 = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement sqr1 = a0.subtractOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tmpS01 = a0.multiply(a1);

            // (a0 - a1) * (a0 + a1)
            a.first = sqr0.multiply(sqr1);
            // 2 * a0 * a1
            a.second = tmpS01.multiplyBy2();

            return a;
        }

        @Override
        public final QuadraticExtensionFieldElement squareOutOfPlace(final QuadraticExtensionFieldElement a) {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            final PrimeCharacteristicFieldElement sqr0 = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement sqr1 = a0.subtractOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tmpS01 = a0.multiplyOutOfPlace(a1);
            
            final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this.field);
            result.first = sqr0.multiply(sqr1);
            result.second = tmpS01.multiplyBy2();

            return result;
        }

        @Override
        public final QuadraticExtensionFieldElement multiply(final QuadraticExtensionFieldElement a, final QuadraticExtensionFieldElement b)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;
            final PrimeCharacteristicFieldElement b0 = b.first;
            final PrimeCharacteristicFieldElement b1 = b.second;

            // Uses the same three products as AbstractStrategy, but the constant coefficient is
            // a0b0 - a1b1 directly. The sum s01 + s12 is formed out of place so that s01 survives
            // for that subtraction.
            final PrimeCharacteristicFieldElement tspa = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tspb = b0.addOutOfPlace(b1);
            final PrimeCharacteristicFieldElement s01 = a0.multiply(b0);
            final PrimeCharacteristicFieldElement s12 = a1.multiply(b1);
            final PrimeCharacteristicFieldElement s01psq = tspa.multiply(tspb);
            // (a0 + a1) * (b0 + b1) - a0b0 - a1b1
            s01psq.subtract(s01.addOutOfPlace(s12));
            // a0b0 - a1b1
            s01.subtract(s12);

            a.first = s01;
            a.second = s01psq;

            return a;
        }

        @Override
        public final QuadraticExtensionFieldElement multiplyOutOfPlace(final QuadraticExtensionFieldElement a, final QuadraticExtensionFieldElement b) {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;
            final PrimeCharacteristicFieldElement b0 = b.first;
            final PrimeCharacteristicFieldElement b1 = b.second;

            final PrimeCharacteristicFieldElement tspa = a0.addOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tspb = b0.addOutOfPlace(b1);
            final PrimeCharacteristicFieldElement s01 = a0.multiplyOutOfPlace(b0);
            final PrimeCharacteristicFieldElement s12 = a1.multiplyOutOfPlace(b1);
            final PrimeCharacteristicFieldElement s01psq = tspa.multiply(tspb);
            // (a0 + a1) * (b0 + b1) - a0b0 - a1b1
            s01psq.subtract(s01.addOutOfPlace(s12));
            // a0b0 - a1b1
            s01.subtract(s12);

            final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this.field);
            result.first = s01;
            result.second = s01psq;

            return result;
        }
    }

    /**
     * Specialised for x² = -2: the non-residue product becomes a doubling and a negation, and the
     * norm becomes a0² + 2a1².
     */
    static final class MinusTwoStrategy extends AbstractStrategy {
        
        public MinusTwoStrategy(final QuadraticExtensionField field)
        {
            super(field);
        }
        
        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidue(final PrimeCharacteristicFieldElement a) {
            // Both steps work in place on a.
            final PrimeCharacteristicFieldElement result = a.multiplyBy2();
            return result.negate();
        }
        
        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidueOutOfPlace(final PrimeCharacteristicFieldElement a) {
            return a.multiplyBy2OutOfPlace().negate();
        }

        @Override
        public final PrimeFieldElement norm(final QuadraticExtensionFieldElement a)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            return (PrimeFieldElement) a0.squareOutOfPlace().add(a1.squareOutOfPlace().multiplyBy2());
        }

        @Override
        public final QuadraticExtensionFieldElement square(final QuadraticExtensionFieldElement a)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            // (a0 + a1)(a0 - 2a1) + a0a1 expands to a0² - 2a1², the constant coefficient of the
            // square. The receiver sum is evaluated before the argument, so a0 + a1 is taken
            // before subtract and multiplyBy2 change a0 and a1 in place.
            final PrimeCharacteristicFieldElement i = a0.multiplyOutOfPlace(a1);
            // (a0 + a1) * (a0 - 2a1) + a0a1
            a.first = a0.addOutOfPlace(a1).multiply(a0.subtract(a1.multiplyBy2())).add(i);
            // a0a1 + a0a1
            a.second = i.multiplyBy2();

            return a;
        }

        @Override
        public final QuadraticExtensionFieldElement squareOutOfPlace(final QuadraticExtensionFieldElement a) {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            final PrimeCharacteristicFieldElement i = a0.multiplyOutOfPlace(a1);
            // (a0 + a1) * (a0 - 2a1) + a0a1
            final QuadraticExtensionFieldElement res = new QuadraticExtensionFieldElement(this.field);
            // The out-of-place sums and doubling leave a's coefficients unchanged.
            res.first = a0.addOutOfPlace(a1).multiply(a0.subtractOutOfPlace(a1.multiplyBy2OutOfPlace())).add(i);
            // a0a1 + a0a1            
            res.second = i.multiplyBy2();

            return res;
        }
    }

    /**
     * Works for any non-residue β by multiplying with the normalized element stored in the field.
     */
    static final class GeneralStrategy extends AbstractStrategy
    {
        public GeneralStrategy(final QuadraticExtensionField field) {
            super(field);
        }
        
        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidue(final PrimeCharacteristicFieldElement a) {
            // Multiplies a in place by the stored non-residue.
            return a.multiply(this.field.nonResidue);
        }

        @Override
        public final PrimeCharacteristicFieldElement multiplyByNonResidueOutOfPlace(final PrimeCharacteristicFieldElement a) {
            return a.multiplyOutOfPlace(this.field.nonResidue);
        }

        @Override
        public final PrimeFieldElement norm(final QuadraticExtensionFieldElement a) {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            // The norm a0² - β·a1², built from two out-of-place squares.
            final PrimeCharacteristicFieldElement tmp = a0.squareOutOfPlace();
            tmp.subtract(this.multiplyByNonResidue(a1.squareOutOfPlace()));
            return (PrimeFieldElement) tmp;
        }

        @Override
        public final QuadraticExtensionFieldElement square(final QuadraticExtensionFieldElement a)
        {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            final PrimeCharacteristicFieldElement i = a0.multiplyOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tmp = a0.addOutOfPlace(a1);
            // (a0 + a1)(a0 + β·a1) - a0a1 - β·a0a1 = a0² + β·a1², the constant coefficient of the
            // square, at the cost of two multiplications plus non-residue products. a1 is turned
            // into β·a1 in place inside the expression, after a0 + a1 has been saved in tmp.
            a.first = tmp.multiply(this.multiplyByNonResidue(a1).add(a0)).subtract(i).subtract(this.multiplyByNonResidueOutOfPlace(i));
            a.second = i.multiplyBy2();

            return a;
        }

        @Override
        public final QuadraticExtensionFieldElement squareOutOfPlace(final QuadraticExtensionFieldElement a) {
            final PrimeCharacteristicFieldElement a0 = a.first;
            final PrimeCharacteristicFieldElement a1 = a.second;

            final PrimeCharacteristicFieldElement i = a0.multiplyOutOfPlace(a1);
            final PrimeCharacteristicFieldElement tmp = a0.addOutOfPlace(a1);
            // Here β·a1 is built out of place, so a's coefficients stay untouched.
            final PrimeCharacteristicFieldElement tmpS1 = this.multiplyByNonResidueOutOfPlace(a1).add(a0);
            
            final QuadraticExtensionFieldElement result = new QuadraticExtensionFieldElement(this.field);
            result.first = tmp.multiply(tmpS1).subtract(i).subtract(this.multiplyByNonResidueOutOfPlace(i));
            result.second = i.multiplyBy2();

            return result;
        }
    }
}
