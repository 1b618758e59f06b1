package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * <p>
 * An elliptic curve point multiplier using the Montgomery ladder on projective
 * x-only coordinates of prime curves. Each scalar bit is processed by the same
 * combined addition and doubling step.
 * </p>
 */
class MontgomeryLadderMultiplier extends PrecomputedMultiplier {

	/**
	 * <p>
	 * A precomputation that only holds the original point.
	 * </p>
	 */
    static final class LadderPrecomputation implements PrecomputationData {
    	@Override
    	public final int getDataSize(){
    		return 0;
    	}
    	
    	@Override
    	public final Object getData(){
    		return null;
    	}
        
        final ECPoint point;

        LadderPrecomputation(ECPoint g) {
            this.point = g;
        }
        
        @Override
        public final Object getOriginalValue() {
            return this.point;
        }
    }

    /**
     * <p>
     * Creates a new Multiplier for multiplication with Montgomery's method.
     * </p>
     */
    MontgomeryLadderMultiplier() {
    }

    /**
     * <p>
     * Wraps the given point in a precomputation.
     * </p>
     */
    @Override
    final PrecomputationData computePrecomputation(ECPoint g) {
        return new LadderPrecomputation(g);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public final ECPoint multiplyWith(PrecomputationData mult, BigInteger k) {
        return multiply(((LadderPrecomputation) mult).point, k);
    }

    /**
     * <p>
     * Returns the scalar multiple k*m of the given point m, represented by its
     * x-coordinate.
     * </p>
     * 
     * @param point
     *            m, must be on this curve.
     * @param scalar
     *            the scalar coefficient k
     * @return Q = k*m
     */    
	@Override
    public ECPoint multiply(ECPoint point, BigInteger scalar) {
        final PrimeFieldCurve curve =(PrimeFieldCurve) point.getCurve();
    	// A zero scalar gives the neutral point at once; the ladder below would also reach z1 = 0.
    	if (scalar.signum() == 0) {
            return curve.getNeutralPoint();
        }

        final AbstractPrimeField field = curve.primeField;

        // The return value is ignored, so this relies on the point already being scaled; only X is
        // read as the affine x.
        point.scalePoint();
        final ProjectiveCoordinate cs = (ProjectiveCoordinate) point.coordinate;

        // x of the base point; (x1 : z1) starts as the neutral point and
        // (x2 : z2) as the base point
        final GenericFieldElement x = cs.numerator.clone();
        GenericFieldElement x1 = field.getOne();
        GenericFieldElement z1 = field.getZero();
        GenericFieldElement x2 = x.clone();
        GenericFieldElement z2 = field.getOne();

        GenericFieldElement[] points=new GenericFieldElement[]{null,null,null,null};

        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            // Both branches keep the invariant that the second pair minus the first equals the
            // base point; the bit only selects which pair receives the doubling.
            if(scalar.testBit(i)){
            	curve.computeCoordinates(x, x2, z2, x1, z1, points);
            	x2=points[0];
            	z2=points[1];
            	x1=points[2];
            	z1=points[3];            	
            }else{
            	curve.computeCoordinates(x, x1, z1, x2, z2, points);
            	x1=points[0];
            	z1=points[1];
            	x2=points[2];
            	z2=points[3];
            }
        }

        // if z1 is 0 the result is O
        if (z1.isZero()) {
            return curve.getNeutralPoint();
        }

        // z2 = 0 leaves only x1 to normalize, and it avoids inverting zero in the batch call.
        if (z2.isZero()) {
            x1 = x1.divide(z1);
        } else {
            // invert both denominators at once
            GenericFieldElement[] inverses = field.invertElements(new GenericFieldElement[]{z1,z2});
            // These calls multiply in place, so x1 and x2 are updated without reassignment.
            x1.multiply(inverses[0]);
            x2.multiply(inverses[1]);
        }

        // Only x is returned, with denominator one.
        return new ECPoint(curve, new ProjectiveCoordinate(x1), false);
    }
}
