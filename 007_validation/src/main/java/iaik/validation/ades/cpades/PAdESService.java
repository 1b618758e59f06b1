package iaik.validation.ades.cpades;

import iaik.validation.ades.AdESService;

/**
 * Base class for all PAdES services.
 * 
 */
abstract class PAdESService extends AdESService {

	/**
	 * Create a new {@code PAdESService}
	 */
	protected PAdESService(String name) {
		// Subclasses pass the unique name under which the service is registered.
		super(name);
	}

}
