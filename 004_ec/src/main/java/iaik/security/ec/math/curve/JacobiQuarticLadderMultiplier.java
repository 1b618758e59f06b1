/*
 * Computes k*P on a Jacobi quartic curve with a ladder over the bits of k, from the top bit down.
 * Each step passes two running fractional pairs to the curve's computeCoordinates and routes the
 * four outputs back according to the bit. The surviving pair is then made affine, and y is
 * recovered by the curve's computeSlope from the affine input point. P itself is scaled in place.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * Montgomery ladder scalar multiplication working on x-coordinates, followed by
 * recovery of the y-coordinate of the result.
 */
final class JacobiQuarticLadderMultiplier extends MontgomeryLadderMultiplier {

	@Override
	public final ECPoint multiply(final ECPoint P, final BigInteger k) {

		final JacobiQuarticCurve curve2 = (JacobiQuarticCurve) P.getCurve();

		// A zero scalar returns the neutral point before P is touched.
		if (k.signum() == 0) {
			return curve2.getNeutralPoint();
		}

		final AbstractPrimeField primeField = curve2.primeField;

		// scale the point P
		P.scalePoint();
		
		// P was scaled just above, so the x and y read here are affine; r0 keeps this x as the
		// fixed base value for every step.
		final CoordinateState coordinate = (CoordinateState) P.coordinate;
		final GenericFieldElement x = coordinate.x;
		final GenericFieldElement y = coordinate.y;

		GenericFieldElement r0 = x.clone();
		
		// The ladder pairs start as (s0 : t0) = (1 : 0) and (r1 : s1) = (x : 1).
		GenericFieldElement s0 = primeField.getOne();
		GenericFieldElement t0 = primeField.getZero();
		
		GenericFieldElement r1 = r0.clone();
		GenericFieldElement s1 = primeField.getOne();

		GenericFieldElement[] output = new GenericFieldElement[4];
		for (int i = k.bitLength() - 1; i >= 0; i--) {
		  // A set bit passes (r1 : s1) first, writes slots 0-1 back into it and slots 2-3 into (s0
		  // : t0); a clear bit swaps these roles.
		  if (k.testBit(i)) {
		    curve2.computeCoordinates(r0, r1, s1, s0, t0, output);
		    r1 = output[0];
		    s1 = output[1];
		    s0 = output[2];
		    t0 = output[3];
		  }
		  else {
		    curve2.computeCoordinates(r0, s0, t0, r1, s1, output);
		    s0 = output[0];
		    t0 = output[1];
		    r1 = output[2];
		    s1 = output[3];
		  }
		}
		// A zero t0 means the result is the neutral point, and returning here avoids dividing by
		// zero.
		if (t0.isZero()) {
		  return curve2.getNeutralPoint();
		}
		
		// If s1 is zero, only t0 is inverted; otherwise t0 and s1 are inverted in one batch,
		// leaving s0/t0 in s0 and r1/s1 in r1.
		if (s1.isZero()) {
			s0 = s0.divide(t0);
		} else {
		  GenericFieldElement[] coordinateArray = primeField.invertElements(new GenericFieldElement[] { t0, s1} );
		  
		  s0.multiply(coordinateArray[0]);
		  r1.multiply(coordinateArray[1]);
		}
		
		// recover the y-coordinate of the result
		final GenericFieldElement v = curve2.computeSlope(x, y, s0, r1);
		
		// The result is a new affine point with z set to one.
		return new ECPoint(curve2, new CoordinateState(s0, v, primeField.getOne()));
	}
}
