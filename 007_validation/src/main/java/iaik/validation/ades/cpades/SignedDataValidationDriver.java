/*
 * Holds the SignedData stream and signer info that validation units need, and creates each unit by
 * reflection from a constructor that takes this driver as its only argument.
 */
package iaik.validation.ades.cpades;

import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.validation.ades.AdESValidationUnit;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.ValidationDriver;
import iaik.validation.utils.ValidationSettings;

import java.lang.reflect.Constructor;

class SignedDataValidationDriver extends ValidationDriver {

	private SignedDataStream signedData;
	private SignerInfo signerInfo;
	
	public SignedDataValidationDriver(ValidationSettings settings, SignedDataStream signedData, SignerInfo signerInfo, boolean archiveSignature) {
		super(settings, archiveSignature);
		this.signedData = signedData;
		this.signerInfo = signerInfo;
	}
	
	/**
	 * @return the signedData
	 */
	public SignedDataStream getSignedData() {
		return signedData;
	}

	/**
	 * @return the signerInfo
	 */
	public SignerInfo getSignerInfo() {
		return signerInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected AdESValidationUnit createUnit(Constructor unitConstructor) throws Exception {
		if (unitConstructor == null) {
			throw new NullPointerException("constructor must not be null");
		}

		Class[] parameterTypes = unitConstructor.getParameterTypes();
		// The constructor must take exactly one parameter whose type accepts this driver's runtime
		// class. For example, a unit taking PAdESValidationDriver is built from a
		// PAdESValidationDriver but rejected by a plain SignedDataValidationDriver.
		if ((parameterTypes.length != 1)
				|| (! parameterTypes[0].isAssignableFrom(this.getClass()))) {

			throw new CPXLevelValidationException("Constructor not valid.");
		}

		AdESValidationUnit unit = (AdESValidationUnit) unitConstructor.newInstance(this);

		return unit;
	}
	
}
