package iaik.validation.ades.cpades;

import iaik.cms.SignerInfo;
import iaik.validation.ades.AdESProperty;

/**
 * Base class for all CAdES properties: attributes of the SignerInfo being validated.
 */
abstract class CAdESProperty extends AdESProperty {

	/**
	 * Set once by the constructor. CAdESSignedData checks it for null when loading.
	 */
	protected SignerInfo signerInfo_;

	/**
	 * Create a new {@code CAdESProperty}
	 */
	protected CAdESProperty(String name, SignerInfo signerInfo) {
		// Subclasses pass the unique name under which the property is registered.
		super(name);
		signerInfo_ = signerInfo;
	}

}
