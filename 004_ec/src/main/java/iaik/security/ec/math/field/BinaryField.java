package iaik.security.ec.math.field;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;
import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.ec.provider.OptimizationLevel;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.util.Arrays;

/**
 * This class represents a finite field of characteristic 2. The elements of
 * this field are represented as <code>BinaryFieldElement</code>-Objects.
 * <p>
 * The field arithmetic is implemented as arithmetic on polynomials over
 * GF(2).
 *
 * @see Field
 * @see BinaryFieldElement
 *
 */
public class BinaryField extends ECFieldF2m implements Field {

  /** The OID of the binary field. */
  public static final String BINARY_FIELD_OID = "1.2.840.10045.1.2";

  /** The OID indicating a ONB base representation. */
  public static final ObjectID CHARACTERISTIC_TWO_GN_BASIS_OID = new ObjectID("1.2.840.10045.1.2.3.1");

  /** The OID indicating a TP base representation. */
  public static final ObjectID CHARACTERISTIC_TWO_TP_BASIS_OID = new ObjectID("1.2.840.10045.1.2.3.2");

  /** The OID indicating a PP base representation. */
  public static final ObjectID CHARACTERISTIC_TWO_PP_BASIS_OID = new ObjectID("1.2.840.10045.1.2.3.3");

  /** this field's trace-1-element. */
  private BinaryFieldElement traceOneElement = null;

  /** the byte length of a field element. */
  private final int byteLength;

  /** the zero element. */
  private final BinaryFieldElement zeroElement;

  /** the one element. */
  private final BinaryFieldElement oneElement;

  /** the generator. */
  private final BinaryFieldElement generator;

  /** the irreducible polynomial. */
  private final BinaryPolynomial irreducible;

  /** the degree of this field. */
  private final int degree;

  /** sqrt(x) in this field. */
  private final BinaryPolynomial sqrtOfX;

  /** precomputation data for square root computation. */
  private final PrecomputationData sqrtPrecomputation;

  /** 
   * Mid terms of the irreducible.
   * Duplicate that is already stored in super.
   */
  private final int[] midTerms;

  /** Indicates whether the ECCelerate(r) add-on is allowed to be used. */
  private boolean addonAllowed;

  /** Tables loaded from the binary field add-on, if present. */
  private long[][][] addonTables;

  /** Solver for quadratic equations in this field. */
  private BinaryFieldSolver solver;

  /** Inverter of this field. */
  private final Inverter<BinaryFieldElement> inverter;

  /** Exponentiator of this field. */
  private final FieldExponentiator exponentiator;

  /** the Reducer used to reduce results. */
  private final Reducer<BinaryPolynomial> reducer;

  /**
   * Instantiates a new field.
   *
   * @param irreducible
   *            the irreducible polynomial
   */
  BinaryField(final BigInteger irreducible) {
    this(irreducible.bitLength() - 1, new BinaryPolynomial(irreducible),
        extractMidTerms(irreducible),
        null, true);
  }

  /**
   * Instantiates a new field.
   *
   * @param degree
   *            the degree
   */
  BinaryField(final int degree) {
    this(degree, BinaryFieldParams.getReductionPolynomial(degree),
        BinaryFieldParams.getMidTerms(degree),
        null, true);
  }

  /**
   * Instantiates a new binary field.
   *
   * @param irreducible
   *          the irreducible polynomial
   * @param irreducibleMidTerms
   *          the mid terms of the irreducible polynomial. Expected in descending
   *          order.
   * @param sqrtX
   *          sqrt x in this field; if this parameter is <code>null</code>,
   *          it has to be computed
   * @param loadHalfTraceTablesFromAddon
   *          not evaluated; the ECCelerate add-on is always allowed to be used.
   * @param needsModularReducer
   *          not evaluated; no generic reducer is created.
   */
  BinaryField(
      final BinaryPolynomial irreducible,
      final int[] irreducibleMidTerms, final BinaryPolynomial sqrtX,
      boolean loadHalfTraceTablesFromAddon, boolean needsModularReducer) {
    this(irreducible.bitLength(), irreducible, irreducibleMidTerms, sqrtX, false);
    addonAllowed = true;
  }

  /**
   * Instantiates a new field.
   *
   * @param degree
   *            the degree
   * @param irreducible
   *            the irreducible polynomial
   * @param irreducibleMidTerms
   *            the mid terms of the irreducible polynomial. Expected in descending
   *            order.
   * @param sqrtX
   *            sqrt x in this field; if this parameter is <code>null</code>,
   *            it has to be computed
   * @param needsModularReducer
   *            indicates whether a tailor-made reducing routine is needed.
   */
  private BinaryField(final int degree, final BinaryPolynomial irreducible,
      final int[] irreducibleMidTerms, final BinaryPolynomial sqrtX, boolean needsModularReducer) {
    super(degree, irreducibleMidTerms);
    
    this.degree = degree;
    this.byteLength = (degree + 7) >>> 3;
    this.irreducible = irreducible;
    this.midTerms = irreducibleMidTerms;
    this.zeroElement = new BinaryFieldElement(this, BinaryPolynomial.zero());
    this.oneElement = new BinaryFieldElement(this, BinaryPolynomial.one());
    this.generator = new BinaryFieldElement(this, new BinaryPolynomial(new long[]{2}, 1));
    this.reducer = needsModularReducer ? new BinaryFieldReducer(this) : null;

    // initialize precomputation data for sqrt computation
    if (sqrtX == null) {
      this.sqrtOfX = getGenerator().exponentiateByPowerOf2(degree - 1).polynomial;
    }
    else {
      this.sqrtOfX = sqrtX;
    }

    this.sqrtPrecomputation = sqrtOfX.precompute();
    this.inverter = irreducibleMidTerms[irreducibleMidTerms.length - 1]
        >= 64 ? new BinaryFieldExponentiationInverter(this) : new BinaryFieldInverter(this);
    this.exponentiator = DefaultExponentiator.INSTANCE;
  }

  private static int[] extractMidTerms(BigInteger irreducible) {
    // determine the irreducible (trinomial or pentanomial)
    int bitCount = irreducible.bitCount();

    if ((bitCount != 3) && (bitCount != 5)) {
      // not a trinomial nor a pentanomial!
      throw new IllegalArgumentException("The irreducible is neither a trinomial nor a pentanomial!");
    }

    int[] midTerms = new int[bitCount - 2];
    BigInteger tmp = irreducible.clearBit(irreducible.bitLength() - 1);

    for (int i = 0; i < midTerms.length; i++) {
      midTerms[i] = tmp.bitLength() - 1;
      tmp = tmp.clearBit(midTerms[i]);
    }

    return midTerms;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Negation does nothing for binary fields, as the characteristic is even.
   */
  @Override
  public BinaryFieldElement negate(final GenericFieldElement a) {
    return (BinaryFieldElement) a;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Negation does nothing for binary fields, as the characteristic is even, so this returns a copy
   * of {@code a}.
   */
  @Override
  public BinaryFieldElement negateOutOfPlace(final GenericFieldElement a) {
    return ((BinaryFieldElement) a).clone();
  }

  /**
   * Adds two elements of this field (Arithmetic on polynomials over GF(2)).
   *
   * @param a_
   *            the first <code>BinaryFieldElement</code>
   * @param b_
   *            the second <code>BinaryFieldElement</code>
   * @return sum of the two given elements
   */
  @Override
  public BinaryFieldElement add(final GenericFieldElement a_, final GenericFieldElement b_) {
    final BinaryFieldElement a = (BinaryFieldElement) a_;
    BinaryPolynomial sum = a.polynomial;
    sum.add(((BinaryFieldElement) b_).polynomial, true);
    a.polynomial = sum;
    return a;
  }

  public BinaryFieldElement addOutOfPlace(final GenericFieldElement a_, final GenericFieldElement b_) {
    final BinaryFieldElement a = (BinaryFieldElement) a_;
    BinaryPolynomial sum = a.polynomial.copy().add(((BinaryFieldElement) b_).polynomial, true);
    return new BinaryFieldElement(this, sum);
  }

  /**
   * Adds two elements of this field (Arithmetic on polynomials over GF(2)).
   *
   * @param b
   *            the first <code>BinaryFieldElement</code>
   * @param b_
   *            the second <code>BinaryFieldElement</code>
   * @param preserveSecondSummand
   *            whether the second summand is preserved
   * @return sum of the two given elements
   */
  public static BinaryFieldElement add(final FieldElement b, final FieldElement b_, boolean preserveSecondSummand) {
    BinaryFieldElement sum = (BinaryFieldElement) b;
    BinaryPolynomial temp = sum.polynomial;
    temp.add(((BinaryFieldElement) b_).polynomial, preserveSecondSummand);
    sum.polynomial = temp;
    return sum;
  }

  /**
   * Subtracts two elements of this field (Arithmetic on polynomials over GF(2)).
   *
   * @param a_
   *            the first <code>BinaryFieldElement</code>
   * @param b_
   *            the second <code>BinaryFieldElement</code>
   * @return difference of the two given elements
   */
  @Override
  public BinaryFieldElement subtract(final GenericFieldElement a_, final GenericFieldElement b_) {
    return add(a_, b_);
  }

  /**
   * Subtracts two elements of this field (Arithmetic on polynomials over GF(2)).
   * The operation is done by using complete copied values, no operation is done
   * in place.
   *
   * @param a
   *            the first <code>BinaryFieldElement</code>
   * @param b
   *            the second <code>BinaryFieldElement</code>
   * @return difference of the two given elements
   */
  public BinaryFieldElement subtractOutOfPlace(final GenericFieldElement a, final GenericFieldElement b) {
    return addOutOfPlace(a, b);
  }

  /**
   * Reduces a polynomial mod the irreducible.
   *
   * @param polynomial
   *            the polynomial
   * @return polynomial mod the irreducible
   */
  BinaryPolynomial reduce(final BinaryPolynomial polynomial) {
    return reducer.reduce(polynomial);
  }

  /**
   * Inverts a <code>BinaryFieldElement</code>.
   *
   * @param a_
   *            the element which should be inverted
   * @return inverse of the given element
   */
  @Override
  public BinaryFieldElement invert(final GenericFieldElement a_) {
    final BinaryFieldElement a = (BinaryFieldElement) a_;

    // we can not invert zero!
    if (a.isZero()) {
      throw new IllegalArithmeticalOperationException("Division by zero!");
    }
    
    return inverter.invert(a);
  }

  @Override
  public GenericFieldElement[] invertElements(GenericFieldElement[] elements) {
    return CubicResidueHelper.batchInvert(elements);
  }

  /**
   * Divides two <code>BinaryFieldElement</code>s.
   *
   * @param a_
   *            the numerator
   * @param b_
   *            the denominator
   * @return the quotient of the two given elements
   */
  @Override
  public BinaryFieldElement divide(final GenericFieldElement a_, final GenericFieldElement b_) {
    final BinaryFieldElement b = (BinaryFieldElement) b_;

    // we can not divide by zero
    if (b.isZero()) {
      throw new IllegalArithmeticalOperationException("Division by zero!");
    }

    return inverter.divide((BinaryFieldElement) a_, b.clone());
  }

  /**
   * Multiplies two elements of this field.
   *
   * @param a_
   *            the first <code>BinaryFieldElement</code>
   * @param b_
   *            the second <code>BinaryFieldElement</code>
   * @return product of the two given elements as <code>BinaryFieldElement</code>
   */
  @Override
  public BinaryFieldElement multiply(final GenericFieldElement a_, final GenericFieldElement b_) {
    final BinaryPolynomial a = ((BinaryFieldElement) a_).polynomial, b = ((BinaryFieldElement) b_).polynomial;
    final BinaryFieldElement a2 = (BinaryFieldElement) a_;
    a2.polynomial = reduce(a.multiply(a, b));
    return a2;
  }

  /**
   * Multiplies two elements of this field.
   * The operation is done by using complete copied values, no operation is done
   * in place.
   *
   * @param a_
   *            the first <code>BinaryFieldElement</code>
   * @param b_
   *            the second <code>BinaryFieldElement</code>
   * @return product of the two given elements as <code>BinaryFieldElement</code>
   */
  @Override
  public BinaryFieldElement multiplyOutOfPlace(final GenericFieldElement a_, final GenericFieldElement b_) {
    BinaryPolynomial a = ((BinaryFieldElement) a_).polynomial;
    BinaryPolynomial b = ((BinaryFieldElement) b_).polynomial;
    return new BinaryFieldElement(this, reduce(a.multiply(new BinaryPolynomial(), b)));
  }

  /**
   * Multiplies this element (this field) by an integer.
   *
   * @param element
   *            the element
   * @param b
   *            the integer
   * @return the multiplied element
   */
  @Override
  public BinaryFieldElement multiply(final GenericFieldElement element, final BigInteger b) {
    final BinaryFieldElement el = (BinaryFieldElement) element;
    if (!b.testBit(0)) {
      el.polynomial = BinaryPolynomial.zero();
    }
    return el;
  }

  /**
   * Multiplies this element (this field) by an integer. The operation is done
   * by using complete copied values, no operation is done in place.
   *
   * @param element
   *            the element
   * @param b
   *            the integer
   * @return the multiplied element
   */
  @Override
  public BinaryFieldElement multiplyOutOfPlace(final GenericFieldElement element, final BigInteger b) {
    final BinaryFieldElement el = (BinaryFieldElement) element;
    if (!b.testBit(0)) {
      return new BinaryFieldElement(this, BinaryPolynomial.zero());
    }
    return el;
  }

  /**
   * Multiplies two elements of this field. The method needs extended
   * precomputation data to perform the multiplication with.
   *
   * @param el
   *            the binary field element
   * @param precomputationData
   *            the extended precomputation data to perform
   *            the multiplication with.
   * @return the binary field element
   */
  public BinaryFieldElement multiply(final BinaryFieldElement el, final PrecomputationData precomputationData) {
    final BinaryPolynomial part1 = el.polynomial;
    el.polynomial = reduce(part1.multiplyPrecomputed(precomputationData));
    return el;
  }

  /**
   * Multiplies two elements of this field. The operation is done by using
   * complete copied values, no operation is done in place. The method needs
   * extended precomputation data to perform the multiplication with.
   *
   * @param el
   *            the binary field element
   * @param precomputationData
   *            the extended precomputation data to perform
   *            the multiplication with.
   * @return the binary field element
   */
  public BinaryFieldElement multiplyOutOfPlace(
      final BinaryFieldElement el, final PrecomputationData precomputationData) {
    final BinaryPolynomial part1 = el.polynomial;
    return new BinaryFieldElement(this, reduce(part1.multiplyPrecomputed(new BinaryPolynomial(), precomputationData)));
  }

  /**
   * Computes the square of the given element (mod this irreducible).
   *
   * @param element
   *            the element
   * @return the square of the given element
   */
  @Override
  public BinaryFieldElement square(final GenericFieldElement element) {
    final BinaryFieldElement el = (BinaryFieldElement) element;
    final BinaryPolynomial square = el.polynomial;
    square.square();
    el.polynomial = reduce(square);
    return el;
  }

  /**
   * Computes the square of the given element (mod this irreducible).
   * The operation is done by using complete copied values, no operation is done
   * in place.
   *
   * @param element
   *            the element
   * @return the square of the given element
   */
  @Override
  public BinaryFieldElement squareOutOfPlace(final GenericFieldElement element) {
    final BinaryFieldElement el = (BinaryFieldElement) element;
    final BinaryPolynomial original = el.polynomial;
    return new BinaryFieldElement(this, reduce(original.squareInto(new BinaryPolynomial())));
  }

  /**
   * Pre-computes multiplication for the given binary field element.
   *
   * @param el
   *            the element to pre-compute
   * @return the precomputation data
   */
  public static PrecomputationData getExtendedPrecomputationData(final BinaryFieldElement el) {
    return el.polynomial.precompute();
  }

  /**
   * Pre-computes multiplication for the given binary field element.
   *
   * @param el
   *            the element to pre-compute
   * @return the precomputation data
   */
  public static PrecomputationData getPrecomputationData(final BinaryFieldElement el) {
    final BinaryPolynomial part1 = el.polynomial;
    return BinaryPolynomial.primaryMultiplier.precompute(part1.words);
  }

  /**
   * This method returns the square root of the given element.
   *
   * @param y
   *            the element, of which the square root is to be computed
   * @return the square root of the given element
   */
  @Override
  public BinaryFieldElement squareRoot(final FieldElement y) {
    final BinaryPolynomial y_as_binarypolynomial = ((BinaryFieldElement) y).polynomial;
    final BinaryPolynomial odd_bits = y_as_binarypolynomial.takeAlternateBits(true);
    final BinaryPolynomial even_bits = y_as_binarypolynomial.takeAlternateBits(false);
    final BinaryPolynomial root = even_bits.multiplyPrecomputed(sqrtPrecomputation).add(odd_bits, false);
    return new BinaryFieldElement(this, reduce(root));
  }

  /**
   * This method returns the given element to the given power.
   *
   * @param a
   *            the element
   * @param n
   *            the power, to which the given element should be exponentiated
   * @return this field's element a to the power of n
   */
  @Override
  public BinaryFieldElement exponentiate(final GenericFieldElement a, final BigInteger n) {
    return (BinaryFieldElement) exponentiator.power(a, n);
  }

  /**
   * this method returns the given element to the given power.
   *
   * @param a
   *            the element
   * @param n
   *            the power, to which the given element should be exponentiated
   * @return this field's element a to the power of n
   */
  @Override
  public BinaryFieldElement exponentiate(final GenericFieldElement a, final int n) {
    return (BinaryFieldElement) exponentiator.power(a, n);
  }

  /**
   * This method computes the powers of two of the given element by squaring
   * it n times.
   *
   * @param element
   *            the element
   * @param n
   *            the power, to which the given element should be exponentiated
   * @return this field's element a to the power of n
   */
  @Override
  public BinaryFieldElement exponentiateByPowerOf2(final GenericFieldElement element, final int n) {
    final BinaryFieldElement el = (BinaryFieldElement) element;
    for (int i = 0; i < n; i++) {
      square(el);
    }
    return el;
  }

  /**
   * Creates a new element of this field with the given number.
   * This method checks whether the given number is a valid field element
   *
   * @param number
   *            the field element as <code>BigInteger</code>
   * @return <code>FieldElement</code> representation of given parameter
   *         integer
   */
  @Override
  public BinaryFieldElement newElement(final BigInteger number) {
    if (number == null)
      throw new NullPointerException("b must not be null!");
    if (number.bitLength() > degree)
      throw new IllegalArgumentException("not a valid field element!");
    return new BinaryFieldElement(this, number);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BinaryFieldElement newElement(final byte[] b) {
    if (b == null)
      throw new NullPointerException("b must not be null!");
    if (b.length > byteLength)
      throw new IllegalArgumentException("Not a valid field element!");

    BinaryPolynomial e = new BinaryPolynomial(b);

    // check whether the degree of e is less than the degree of the field
    if (BinaryPolynomial.degree(e.words) >= degree)
      throw new IllegalArgumentException("Not a valid field element!");

    return new BinaryFieldElement(this, e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BinaryFieldElement toElement(final byte[] bytes) {
    if (bytes == null) throw new NullPointerException("bytes must not be null!");

    byte[] b = bytes;
    if (bytes.length > byteLength) {
      b = new byte[byteLength];
      System.arraycopy(bytes, 0, b, 0, byteLength);
    }

    return new BinaryFieldElement(this, reduce(new BinaryPolynomial(b)));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BinaryFieldElement getOne() {
    return oneElement.clone();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final BinaryFieldElement getZero() {
    return zeroElement.clone();
  }

  /**
   * Returns the generator of this field.
   *
   * @return the generator
   */
  public final BinaryFieldElement getGenerator() {
    return generator.clone();
  }

  final BinaryPolynomial getIrreducible() {
    return irreducible.copy();
  }

  /**
   * Returns the trace &quot;1&quot; element of the current field.
   *
   * @return the element
   */
  public final BinaryFieldElement getTraceOneElement() {
    if (traceOneElement == null) {
      if ((degree & 1) != 0) {
        // if m is odd, the field's one element has trace 1
        traceOneElement = getOne();
      } else if (midTerms.length == 1) {
        traceOneElement = new BinaryFieldElement(this, BinaryPolynomial.xPower(degree - midTerms[0]));
      } else {
        for (int ai : midTerms) {
          if ((ai & 1) != 0) {
            traceOneElement = new BinaryFieldElement(this, BinaryPolynomial.xPower(degree - ai));
            break;
          }
        }
      }
    }

    if (traceOneElement != null) return traceOneElement.clone();

    return null;
  }

  /**
   * Caclulates the trace in F_2 of the given element (in this field).
   *
   * @param el
   *            the element
   * @return the trace of the given element
   */
  public int getTrace(final BinaryFieldElement el) {
    final BinaryPolynomial a = el.polynomial;

    if (((degree & 1) != 0) && (midTerms[0] < (degree >>> 1))) {
      // algorithm for odd m
      int tr = a.getBit(0);
      for (int ai : midTerms) {
        if ((ai & 1) == 0) {
          tr ^= a.getBit(degree - ai);
        }
      }
      return tr;
    }
    else if (midTerms.length == 1) {
      // the irreducible is a trinomial
      int tr;
      final int start;
      if ((start = degree - midTerms[0]) == 1) {
        int ones = 0;
        // now count the number of one's in a
        for (long i : a.words) {
          ones += Long.bitCount(i);
        }
        tr = ones & 1;
      }
      else if ((start & 1) == 0) {
        // start is even
        tr = a.getBit(0);
      }
      else {
        // start is odd
        tr = a.isBitSet(0) ? (degree & 1) : 0;
        final int end = BinaryPolynomial.degree(a.words);
        for (int i = start; i <= end; i += start) {
          tr ^= a.isBitSet(i) ? (start & 1) : 0;
        }
      }
      return tr;
    }
    else {
      if (midTerms[0] <= degree >>> 1) {
        // sum up the bits at positions m - k for the odd mid terms k
        int sum = 0;
        for (int ai : midTerms) {
          if ((ai & 1) != 0) {
            sum ^= a.getBit(degree - ai);
          }
        }
        return sum;
      }
      else {
        // calculate the trace
        BinaryFieldElement temp1 = el.clone();
        BinaryFieldElement trace = el.clone();

        // this is a best case of O(n^2) to calculate the trace!
        for (int i = 1; i < degree; i++) {
          trace.square();
          temp1.add(trace);
        }

        // finally its interesting if the trace is 0 or 1
        if (temp1.isOne()) return 1;
        else return 0;
      }
    }
  }

  @Override
  public final BigInteger getCardinality() {
    return BigInteger.valueOf(2).pow(degree);
  }

  @Override
  public final FieldTypes getFieldType() {
    return FieldTypes.BINARY_FIELD;
  }

  @Override
  public final Field getBaseField() {
    return this;
  }

  /**
   * Solves a quadratic binary relation
   * <code> &#949;<sup>2</sup> + &#949; = c</code>. If the given element
   * has a trace &quot;1&quot; in the current field, the equation does not have
   * a solution and <code>null</code> is returned.
   *
   * @param c
   *            the constant element (should not have a trace &quot;1&quot;)
   * @return the solution of the equation, if it exists; <code>null</code> if
   *         the given element has a trace &quot;1&quot; in the field
   */
  public final BinaryFieldElement[] solveEquation(final BinaryFieldElement c) {
    if (c.getTrace() == 1) return null;

    BinaryField field = this;
    if (field.solver == null) {
      // check for binary addon
      if (field.addonAllowed && (field.addonTables == null) && 
          (ECCelerate.getOptimizationLevel().compareTo(OptimizationLevel.DEFAULT) >= 0) && 
          ECCelerate.isAddonAvailable()) {
        // load default addon tables
        field.addonTables = CubicResidueHelper.createTable(field.degree);
      }

      // check for binary addon
      if (field.addonTables != null) {
        field.solver = new BinaryFieldRootFinder(field,
            field.addonTables[0], field.addonTables[1]);                
      } else {        
        field.solver = new QuadraticEquationSolver(field);
      }
    }

    return field.solver.solve(c);
  }

  /**
   * Solves a quadratic binary relation
   * <code> &#949;<sup>2</sup> + a&#949; = b</code>. If no solution exists,
   * <code>null</code> is returned.
   *
   * @param a
   *            the a parameter of the binary relation
   * @param b
   *            the b parameter of the binary relation
   * @return the mathematical element, if it exists; <code>null</code> otherwise
   */
  public final BinaryFieldElement[] solveEquation(final BinaryFieldElement a, final BinaryFieldElement b) {
    if (a.isZero()) return new BinaryFieldElement[] { squareRoot(b) };
    final BinaryFieldElement c = a.isOne() ? b
        : multiplyOutOfPlace(b, invert(a.clone()).square());
    final BinaryFieldElement[] z = solveEquation(c);
    if (z == null) return null;
    if (!a.isOne()) {
      final PrecomputationData precomputationData = a.getPrecomputationData();
      z[0] = multiply(z[0], precomputationData);
      z[1] = multiply(z[1], precomputationData);
    }

    return z;
  }
  
  @Override
  public byte[] toByteArray(FieldElement el) {
    return ((BinaryFieldElement) el).polynomial.toBytes(byteLength);
  }

  @Override
  public SEQUENCE toASN1Object() {
    final SEQUENCE fieldSequence = new SEQUENCE();

    // the id of the binary field algorithm
    fieldSequence.addComponent(new ObjectID(BINARY_FIELD_OID));

    // the values  of this field
    final SEQUENCE valuesOfField = new SEQUENCE();
    valuesOfField.addComponent(new INTEGER(degree));
    int[] irrMidTerms = getMidTermsOfReductionPolynomial();

    final SEQUENCE basis;
    switch (irrMidTerms.length) {
    case 1:
      // Trinomial basis representation:
      valuesOfField.addComponent(CHARACTERISTIC_TWO_TP_BASIS_OID);
      valuesOfField.addComponent(new INTEGER(irrMidTerms[0]));
      break;
    case 3:
      // Pentanomial basis representation:
      valuesOfField.addComponent(CHARACTERISTIC_TWO_PP_BASIS_OID);
      basis = new SEQUENCE();
      basis.addComponent(new INTEGER(irrMidTerms[2]));
      basis.addComponent(new INTEGER(irrMidTerms[1]));
      basis.addComponent(new INTEGER(irrMidTerms[0]));
      valuesOfField.addComponent(basis);
      break;
    default:
      throw new IllegalStateException("The given polynomial is neither a "
              + "trinomial nor a pentanomial!");
    }

    // add the values' sequence to the field description sequence
    fieldSequence.addComponent(valuesOfField);

    return fieldSequence;
  }

  @Override
  public String toString() {
    return "F_2^" + degree + ",f=" + irreducible;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[]{degree, irreducible});
  }

}
