/*
 * Unchecked exception that carries a message and, through its second constructor, an underlying
 * cause; callers need not declare it.
 */
package iaik.security.ec.errorhandling;

public final class IllegalArithmeticalOperationException extends RuntimeException
{
	private static final long serialVersionUID = -6423959760247259273L;

	public IllegalArithmeticalOperationException(String message){
		super(message);
	}
	
	public IllegalArithmeticalOperationException(String message, Throwable cause){
		super(message, cause);
	}
	
}
