package iaik.security.ec.errorhandling;

import java.security.spec.InvalidParameterSpecException;

/**
 * Exception to indicate that the parameters for an elliptic curve could not be set.
 *
 */
public final class InvalidCurveParameterSpecException extends InvalidParameterSpecException {
	
	private static final long serialVersionUID = 8644107076404069957L;

	/**
	 * Subclasses the JCA parameter-spec exception so provider code can throw it where that type is
	 * declared.
	 */
	public InvalidCurveParameterSpecException(String msg) {
		super(msg);
	}	
}
