package iaik.security.ec.errorhandling;

public final class NoSuchBasisException extends Exception
{
	private static final long serialVersionUID = -1432711745806309717L;

	/**
	 * construct a NoSuchBasisException for a binary field without an optimal normal basis.
	 * @param fieldDegree the degree m of the field F_2^m
	 */
	public NoSuchBasisException(int fieldDegree){
		super("There is no optimal normal basis for the field F_2^" + fieldDegree);
	}
	
}
