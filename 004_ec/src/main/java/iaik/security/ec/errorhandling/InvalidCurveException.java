/*
 * Checked exception holding a message and optionally a cause, so any method that throws it must
 * declare or catch it.
 */
package iaik.security.ec.errorhandling;

public final class InvalidCurveException extends Exception
{
	private static final long serialVersionUID = -6150636155403837840L;

	public InvalidCurveException(String message){
		super(message);
	}
	
	public InvalidCurveException(String message, Throwable cause){
		super(message, cause);
	}
}
