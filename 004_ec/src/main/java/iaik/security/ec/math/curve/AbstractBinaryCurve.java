package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * Abstract base class for E(F_2 ^ m) elliptic curves.
 * 
 * 
 */
abstract class AbstractBinaryCurve extends AbstractWeierstrassCurve {

	/**
	 * A coefficient for curve equation.
	 */
	final BinaryFieldElement curveA;

	/**
	 * B coefficient for curve equation.
	 */
	final BinaryFieldElement curveB;

	/**
	 * PrecomputationData of A coefficient for operations.
	 */
	final PrecomputationData curveAPrecomputation;

	/**
	 * PrecomputationData of B coefficient for operations.
	 */
	final PrecomputationData curveBPrecomputation;

	/**
	 * reference to the base field.
	 */
	final BinaryField field;


    /**
     * Creates the curve and precomputes data for both coefficients.
     * 
     * @param field the base field
     * @param curveA A coefficient
     * @param curveB B coefficient
     * @param order the order
     * @param coord coordinates of the base point
     */
    AbstractBinaryCurve(
                      BinaryField field,
                      BinaryFieldElement curveA,
                      BinaryFieldElement curveB,
                      BigInteger order, 
                      Coordinate coord){
    	this(field, curveA, curveB, order, coord, true);
    }

    private AbstractBinaryCurve(BinaryField field, BinaryFieldElement curveA, 
    		BinaryFieldElement curveB, BigInteger order, Coordinate coord, boolean marker){
        super(field, order, coord);
        
        this.curveA = curveA;
        this.curveB = curveB;
        this.field = field;
        
        // Coefficient data is precomputed once because additions, doublings, the curve check and
        // the y-computation all multiply by A or B.
        this.curveAPrecomputation = curveA.getExtendedPrecomputationData();
        this.curveBPrecomputation = curveB.getExtendedPrecomputationData();
    }


	/**
	 * computes y = x * t such that x, y, t are in field and fulfill the equation
	 * y^2 + xy = x^3 + x^2a + b, i.e.
	 * t^2 + t = x + a + b/x^2
	 * 
	 * @param xGeneric
	 *            given x
	 * @param bit
	 *            The least significant bit of the chosen solution t
	 * @return y, the square root of b if x is zero, or null if there is no
	 *         solution
	 */
	private BinaryFieldElement computeY(GenericFieldElement xGeneric, int bit) {
		// For x = 0 the equation reduces to y^2 = B, whose square root is the only y, so the bit
		// is ignored.
		if (xGeneric.isZero()) {
			return field.squareRoot(this.curveB);
		}
		BinaryFieldElement x = (BinaryFieldElement)xGeneric;
		// t^2 + t = x + curveA + curveB/x^2 := rightSide
		BinaryFieldElement xSq = x.squareOutOfPlace();
		BinaryFieldElement xSqInverse = xSq.invert();
		BinaryFieldElement rightSide = x.addOutOfPlace(this.curveA)
				.add(xSqInverse.multiply(this.curveBPrecomputation));
		
		BinaryFieldElement[] solutions = field.solveEquation(rightSide);

		// No t exists, so x is not the x-coordinate of any curve point.
		if (solutions == null) {
			return null;
		}


		// If t is a solution then so is t + 1, and the choice is made by bit 0. Bit 1 with
		// solutions[0] ending in 0 gives index 1, and bit 1 with solutions[0] ending in 1 gives
		// index 0. The chosen t is then multiplied by x to give y.
		return solutions[bit ^ solutions[0].getBit(0)].multiply(xGeneric);
    }

    /**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#createCoordinate(java.math.BigInteger,
	 *      java.math.BigInteger)
	 * 
	 * @param x
	 *            x component of point on EC, if null the neutral point is returned
	 * @param y
	 *            y component of point on EC, if null the neutral point is returned
	 * @return the coordinates of the point
	 */
	@Override
	final Coordinate createCoordinate(BigInteger x, BigInteger y) {
        // A null x or y denotes the point at infinity.
        if ((x == null) || (y == null)){ // Infinity Point case
        	return getNeutralCoordinate();
        }

        if (x instanceof BigInteger && y instanceof BigInteger) {
            return createCoordinate(field.newElement((BigInteger)x), field.newElement((BigInteger)y));
        }

        throw new IllegalArgumentException("Arguments must be both of type BigInteger!");
    }
    
    /**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#toCoordinate(java.security.spec.ECPoint) 
	 */
	@Override
	final Coordinate toCoordinate(java.security.spec.ECPoint point) {
		// A null point is neutral. For ECPoint.POINT_INFINITY the affine getters return null,
		// which the overload above also maps to the neutral point.
		if (point == null) {
			return getNeutralCoordinate();
		} 
		return createCoordinate(point.getAffineX(), point.getAffineY());
	
	}
	
	/**
	 * Creates a field element from a BigInteger value in the passed field.
	 * 
	 * @param field the field
	 * @param b the BigInteger value
	 * 
	 * @return the field element
	 */
    public static BinaryFieldElement toFieldElement(BinaryField field, BigInteger b) {
        return field.newElement(b);
    }


	/**
	 * The compressor is created on first use and then shared by all later calls.
	 */
	private PointCompressorDecompressor compressor;
	/**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#createCompressor()
	 */
	@Override
	final PointCompressorDecompressor createCompressor() {
		if (compressor == null) {
			compressor = new BinaryPointEncoder(this);
		}
		return compressor;
	}
	
    /**
     * Checks whether coefficient B is 1 and coefficient A has one of the
     * values accepted for the degree of the field.
     */
    static boolean isKoblitzCurve(BinaryField field, BigInteger coeffA, BigInteger coeffB) {
        // Only B = 1 qualifies. The field degree decides whether A must be 0, 1, or either, and
        // any other degree never counts.
        if (!coeffB.equals(Constants.BIG_1)) {
            return false;
        }
        switch (field.getM()) {
        case 101: case 109: case 113: case 163: case 311: case 331: case 347: case 359:
            return coeffA.equals(Constants.BIG_1);
        case 103: case 131: case 233: case 239: case 277: case 349: case 409: case 571:
        	return coeffA.signum() == 0;
        case 107: case 283:
        	return coeffA.signum() == 0 || coeffA.equals(Constants.BIG_1);
        default:
            return false;
        }
		
	}

	/**
	 * Finds the y-coordinate for x whose solution t has the given least
	 * significant bit.
	 */
    @Override
    final GenericFieldElement findYWithBit(GenericFieldElement x, int yBit) {
        return computeY(x, yBit);
    }


	/**
	 * Finds a y-coordinate for x.
	 */
	@Override
    final GenericFieldElement findY(GenericFieldElement x) {
        // Picks the solution t whose bit 0 is zero.
        return computeY(x, 0);
    }
	
	
	/**
	 * Returns a copy of the B coefficient.
	 */
	@Override
	public final GenericFieldElement getCoefficientB() {
		// A copy is returned, so changing it leaves the curve's coefficient as it was.
		return curveB.clone();
	}


	/**
	 * Returns a copy of the A coefficient.
	 */
	@Override
	public final GenericFieldElement getCoefficientA() {
		return curveA.clone();
	}

	/**
	 * Returns the base field.
	 */
	@Override
	public GenericField getField() {
		return field;
	}
}
