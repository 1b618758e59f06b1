package iaik.security.ec.math.field;

/**
 * A solver for y^2 + y = a.
 */
final class QuadraticEquationSolver implements iaik.security.ec.math.field.BinaryFieldSolver {

	QuadraticEquationSolver(final iaik.security.ec.math.field.BinaryField field){
		one = field.getOne();
		m = field.getM();
		// The trace-one element is needed only for even degree; for odd degree it stays null.
		pre = ((m & 1) != 0) ? null : field.getTraceOneElement();
	}

	/* (non-Javadoc)
	 * @see iaik.security.ec.math.field.BinaryFieldSolver#solve(iaik.security.ec.math.field.BinaryFieldElement)
	 */
	@Override
	public final iaik.security.ec.math.field.BinaryFieldElement[] solve(final iaik.security.ec.math.field.BinaryFieldElement e){
		// Trace 1 means the equation has no solution, and null is returned.
		if(e.getTrace() == 1){
			return null;
		}
		iaik.security.ec.math.field.BinaryFieldElement z0, z = e.clone();
		if((m & 1) != 0){
			// odd degree: sum of the squared element raised to successive powers of 4
			final int exps = (m - 3) >> 1;
			z.square();
			z0 = z.clone();
			for(int i = 1; i <= exps; i++){
				z0.add(z.square().square());
			}
		}else{
			// even degree: uses an element of trace one
			iaik.security.ec.math.field.BinaryFieldElement p = z.clone();
			iaik.security.ec.math.field.BinaryFieldElement c = pre.clone();
			z0 = p.multiplyOutOfPlace(c);
			for(int i = 1; i < m; i++){
				z = z.square();
				p = p.add(z);
				c.square();
				z0.add(p.multiplyOutOfPlace(c));
			}
		}
		// If y solves y^2 + y = a, then y + 1 does too, so both roots are returned.
		return new iaik.security.ec.math.field.BinaryFieldElement[]{z0, z0.addOutOfPlace(one)};
	}

	private final iaik.security.ec.math.field.BinaryFieldElement one, pre;

	private final int m;
}
