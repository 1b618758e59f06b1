package iaik.validation.ades.cpades;

import iaik.validation.ades.AdESProperty;

/**
 * Base class for all PAdES properties.
 * 
 */
abstract class PAdESProperty extends AdESProperty {

	/**
	 * Create a new {@code PAdESProperty}
	 */
	protected PAdESProperty(String name) {
		// Subclasses pass the unique name under which the property is registered.
		super(name);
	}

}
