package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicField;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * This class has special methods for switching from different field representations, i.e
 * it allows to perform computations on elements of a base field of an extension field
 */
abstract class AbstractCurve extends AbstractWeierstrassCurve {

	/**
	 * Return the discriminant of the curve, which is -16*(4*a^3 + 27*b^2)
	 * 
	 * @param aField
	 *            the underlying field
	 * @param a
	 * @param b
	 * @return the discriminant
	 */
	public static PrimeFieldElement discriminant(AbstractPrimeField aField, BigInteger a, BigInteger b) {
		// -16*(4*a^3 + 27*b^2)
		BigInteger aCubed = a.pow(3);
		// Example: a = -3, b = 0 gives 4*a^3 = -108 and 27*b^2 = 0, so the sum -108 times -16 is
		// 1728 before reduction modulo p.
		aCubed = aCubed.multiply(Constants.BIG_4);

		BigInteger bSquared = b.pow(2);
		bSquared = bSquared.multiply(TWENTY_SEVEN);

		final BigInteger numerator = aCubed.add(bSquared).multiply(NEG_SIXTEEN);
		// mod always yields a value in [0, p), so the negative intermediate results from a
		// negative a or the -16 factor still become a valid field element.
		return aField.newElement(numerator.mod(aField.getP()));
	}

	private static final BigInteger NEG_SIXTEEN = BigInteger.valueOf(-16L);

	private static final BigInteger TWENTY_SEVEN = BigInteger.valueOf(27L);

	/**
	 * Compressor/Decompressor instance
	 */
	private PointCompressorDecompressor compressor;

	private final PrimeCharacteristicField field;

	final PrimeCharacteristicFieldElement coeffA;
	final PrimeCharacteristicFieldElement coeffB;

	/**
	 * Creates a curve over a prime field.
	 * 
	 * @param primeField the underlying prime field
	 * @param coefficientA the coefficient a
	 * @param coefficientB the coefficient b
	 * @param order the order of the curve
	 * @param coordinate the coordinate to use
	 */
	private AbstractCurve(AbstractPrimeField primeField, PrimeFieldElement coefficientA,
		      PrimeFieldElement coefficientB, BigInteger order, Coordinate coordinate) {
	  // Curves built through this constructor have no tau map, so tauPoint throws for them.
	  this(primeField, coefficientA, coefficientB, order, coordinate, null);
	}

	/**
	 * Creates a curve over a prime field and specifies a tau map.
	 * 
	 * @param primeField the underlying prime field
	 * @param coefficientA the coefficient a
	 * @param coefficientB the coefficient b
	 * @param order the order of the curve
	 * @param coordinate the coordinate to use
	 * @param tauMap the instance to use for optimized ECPoint tau map
	 */
	AbstractCurve(AbstractPrimeField primeField, PrimeFieldElement coefficientA,
		      PrimeFieldElement coefficientB, BigInteger order, Coordinate coordinate, Endomorphism tauMap) {
		super(primeField, order, coordinate);

		// Coefficients are cloned because field elements can be changed in place (add, multiply);
		// the getters clone again for the same reason.
		this.coeffA = coefficientA.clone();
		this.coeffB = coefficientB.clone();
		this.field = primeField;
		this.tauMap = tauMap;
		// Coefficients here are prime field elements, so the base-field variants of the element
		// operations are selected.
		this.elementOps = BaseFieldOperations.INSTANCE;
	}

	AbstractCurve(AbstractPrimeField primeField, BigInteger a, BigInteger b, BigInteger order, JacobianCoordinate coordinate) {
	  this(primeField, primeField.newElement(a),
	      primeField.newElement(b), order, coordinate);
	}

	private final Endomorphism tauMap;
	
	// the operations to perform on field elements
	final FieldOperations elementOps;
	
	/**
	 * Creates a curve over an extension field and specifies a tau map.
	 * 
	 * @param extensionField the underlying extension field
	 * @param coefficientA the coefficient a
	 * @param coefficientB the coefficient b
	 * @param order the order of the curve
	 * @param coordinate the coordinate to use
	 * @param tauMap the instance to use for optimized ECPoint tau map
	 */
	AbstractCurve(ExtensionField extensionField, ExtensionFieldElement coefficientA,
		      ExtensionFieldElement coefficientB, BigInteger order, Coordinate coordinate,
		      Endomorphism tauMap) {
		super(extensionField, order, coordinate);

		this.coeffA = coefficientA.clone();
		this.coeffB = coefficientB.clone();
		this.field = extensionField;
		this.tauMap = tauMap;
		// Over an extension field the ordinary element operations are used.
		this.elementOps = StandardFieldOperations.INSTANCE;
	}

	/**
	 * @return the coefficient b
	 */
	public final PrimeCharacteristicFieldElement getCoeffB() {
		return this.coeffB.clone();
	}

	/**
	 * @return the underlying prime field or the base field of an extension field
	 */
	public final PrimeCharacteristicField getPrimeField() {
		return this.field;
	}

	@Override
	final PointCompressorDecompressor createCompressor() {
		// The encoder is created on first use and cached; the field is read once into a local so
		// the value returned is the one that was checked.
		PointCompressorDecompressor codec = this.compressor;
		if (codec == null) {
			this.compressor = codec = new CompressedPointEncoder(this);
		}
		return codec;
	}

	@Override
	final GenericFieldElement findYWithBit(GenericFieldElement x, int yBit) {
		final PrimeCharacteristicFieldElement value;

		final PrimeCharacteristicFieldElement inner = (PrimeCharacteristicFieldElement)
		    x.squareOutOfPlace();
		// add and multiply work in place on inner, which afterwards holds x^3 + a*x; their return
		// values are not needed.
		this.elementOps.add(inner, this.coeffA).multiply(x);

		// y2 is (x^3 + ax + b = x(x^2 + a) + b)
		GenericFieldElement ret = (GenericFieldElement)
		    this.elementOps.add(inner, this.coeffB).squareRoot();
		// A null root means x^3 + ax + b has no square root in this field, so no point with this x
		// exists; null is passed on to the caller.
		if (ret == null)
			return null;
		value = (PrimeCharacteristicFieldElement) ret;
		boolean result;

		// The parity of a prime field root is its lowest bit; for an extension field element,
		// coefficient 0 is followed down until a prime field element is reached, and its lowest
		// bit is used.
		if (ret instanceof PrimeFieldElement) {
		  result = ((PrimeFieldElement) value).testBit(0);
		} else {
		  PrimeCharacteristicFieldElement temp = value;
	    do {
	      temp = ((ExtensionFieldElement) temp).getValue(0);
	    } while (temp instanceof ExtensionFieldElement);
	    result = ((PrimeFieldElement) temp).testBit(0);
		}
		
		final boolean flag = ((yBit == 1) ? true : false);
		// The root is negated in place when its parity differs from yBit; any yBit other than 1
		// counts as 0.
		if (result ^ flag) {
		  ret.negate();
		}
		return ret;
	}

	@Override
	final Coordinate toCoordinate(final java.security.spec.ECPoint p) {
	  // A null point stands for the neutral point.
	  if (p == null) {
	    return getNeutralCoordinate();
	  }

	  return createCoordinate(p.getAffineX(), p.getAffineY());
	}

	@Override
	final Coordinate createCoordinate(final BigInteger x, final BigInteger y) {
		if ((x == null) || (y == null)) {
			return getNeutralCoordinate();
		}
		// Only prime-field curves can build a coordinate from BigInteger values; for any other
		// field type this throws.
		if ((this.field.getFieldType() == FieldTypes.PRIME_FIELD) && (x instanceof BigInteger) &&
				(y instanceof BigInteger)) {
			final AbstractPrimeField f = (AbstractPrimeField) this.field;
			final PrimeFieldElement xval = f.newElement((BigInteger) x);
			final PrimeFieldElement yval = f.newElement((BigInteger) y);
			return createCoordinate(xval, yval);
		}
		throw new IllegalArgumentException(
		    "Arguments must be either both of type BigInteger or both of type BigInteger[]!");
	}
	
	public final ECPoint tau(ECPoint P) {
	  return tauPoint(P, 1);
	}
	
	/**
	 * Needs a tau map given at construction; otherwise this throws UnsupportedOperationException.
	 */
	public final ECPoint tauPoint(ECPoint P, int tauPower) {
	  if (this.tauMap == null)
	    throw new UnsupportedOperationException("tauPoint not implemented for this curve.");
	  
	  return this.tauMap.apply(P, tauPower);
	}

	public abstract ECPoint fromEcPoint(ECPoint P);

	public abstract BigInteger getCofactor();

	@Override
	public final GenericFieldElement getCoefficientB() {
		return getCoeffB();
	}

	@Override
	public final GenericFieldElement getCoefficientA() {
		// A clone is returned so callers cannot change the curve's coefficient.
		return this.coeffA.clone();
	}

	/**
	 * Get the finite field this curve is defined over.
	 * 
	 * @return The underlying finite field of this curve.
	 */
	@Override
	public GenericField getField() {
		return this.field;
	}

	// operations with the base-field variants of the element methods
	enum BaseFieldOperations implements FieldOperations {
		INSTANCE;

		@Override
		public PrimeCharacteristicFieldElement multiply(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b) {
			return a.multiplyByBase(b);
		}

		@Override
		public PrimeCharacteristicFieldElement multiplyOutOfPlace(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b) {
			return a.multiplyByBaseOutOfPlace(b);
		}

		@Override
		public PrimeCharacteristicFieldElement add(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b) {
			return a.addBase(b);
		}
		
	}

	interface FieldOperations {

		/**
		 * Multiply element with respect to the operations of the underlying field.
		 * The result is stored in {@code a} and {@code a} is returned.
		 * 
		 * @param a the multiplicand, result stored here
		 * @param b the multiplier
		 * @return {@code a * b}
		 */
		PrimeCharacteristicFieldElement multiply(PrimeCharacteristicFieldElement a, 
		    PrimeCharacteristicFieldElement b);

		/**
		 * Multiply element with respect to the operations of the underlying field.
		 * Result is computed from {@code a} and {@code b} but stored in new element.
		 * 
		 * @param a the multiplicand
		 * @param b the multiplier
		 * @return {@code a * b} in a new element
		 */
		PrimeCharacteristicFieldElement multiplyOutOfPlace(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b);
		
		/**
		 * Add two field elements with respect to the operations of the underlying field.
		 * The result is stored in {@code a} and {@code a} is returned.
		 * 
		 * @param a the addend, result stored here
		 * @param b the other addend
		 * @return {@code a + b}
		 */
		PrimeCharacteristicFieldElement add(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b);
	}

	// operations with the standard element methods
	enum StandardFieldOperations implements FieldOperations {
		INSTANCE;

		@Override
		public PrimeCharacteristicFieldElement multiply(PrimeCharacteristicFieldElement a, PrimeCharacteristicFieldElement b) {
			return a.multiply(b);
		}

		@Override
		public PrimeCharacteristicFieldElement multiplyOutOfPlace(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b) {
			return a.multiplyOutOfPlace(b);
		}

		@Override
		public PrimeCharacteristicFieldElement add(PrimeCharacteristicFieldElement a,
		    PrimeCharacteristicFieldElement b) {
			return a.add(b);
		}
		
	}
}
