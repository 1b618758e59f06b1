/*
 * Raises a generic field element to a BigInteger or int power by left-to-right
 * square-and-multiply, starting from the field's one and updating that result in place. For exp 5
 * (binary 101): arg, arg^2, then arg^4·arg = arg^5; exp 0 skips the loop and returns one.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

enum DefaultExponentiator implements FieldExponentiator {

	INSTANCE;

	/* (non-Javadoc)
	 * @see iaik.security.ec.math.field.FieldExponentiator#power(iaik.security.ec.math.field.GenericFieldElement, java.math.BigInteger)
	 */
	@Override
	public final GenericFieldElement power(final GenericFieldElement arg, final BigInteger exp){
		final GenericFieldElement r = arg.getField().getOne();
		for(int i = exp.bitLength() - 1; i >= 0; i--){
			r.square();
			if(exp.testBit(i)){
				r.multiply(arg);
			}
		}
		return r;
	}

	@Override
	public final GenericFieldElement power(final GenericFieldElement arg, final int exp){
		final GenericFieldElement r = arg.getField().getOne();
		int i = 31 - Integer.numberOfLeadingZeros(exp);
		for(; i >= 0; i--){
			r.square();
			if((exp >>> i & 1) != 0){
				r.multiply(arg);
			}
		}
		return r;
	}
}
