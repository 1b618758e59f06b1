package iaik.security.ec.errorhandling;

/**
 * Unchecked, so callers need not declare it; the message always carries the prefix even when the
 * path is null.
 */
public final class AddonNotAvailableException extends RuntimeException
{
	private static final long serialVersionUID = -961252632659865665L;

	/**
	 * construct an AddonNotAvailableException and initalize the message with the addon's path. 
	 * @param aAddOnPath location or message to indicate which addon is missing. pass null to skip.
	 */
	public AddonNotAvailableException(String aAddOnPath){
		super("The IAIK ECCelerate Addon was not found: " + (aAddOnPath != null ? aAddOnPath : ""));
	}
	
}
