package iaik.security.ec.common;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.provider.ECCelerate;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * ECC KeyFactory for the ECCelerate provider.
 * 
 * @see java.security.KeyFactory
 * @see KeyFactorySpi
 * @see iaik.security.ec.common.ECKey
 * @see iaik.security.ec.common.ECPublicKey
 * @see iaik.security.ec.common.ECPrivateKey
 * @see iaik.security.ec.common.ECKeyPairGenerator
 */
public final class ECKeyFactory extends KeyFactorySpi {

	/**
	 * Creates a new public key from the given public key specification. The public key specification must be an instance of
	 * <code>java.security.spec.ECPublicKeySpec</code> (or any subclass of it) or of <code>X509EncodedKeySpec</code>, whose
	 * encoding is decoded into the public key.
	 * <p>
	 * The implementation returns an instance of ECPublicKey.
	 * </p>
	 * 
	 * @param keySpec
	 *            The public key specification either being an <code>X509EncodedKeySpec</code> or an instance of
	 *            <code>java.security.spec.ECPublicKeySpec</code>.
	 * @return The newly generated EC public key.
	 * @throws InvalidKeySpecException
	 *             The given key specification does not fulfill the demands specified above.
	 * @see KeyFactorySpi#engineGeneratePublic(KeySpec)
	 * @see java.security.spec.ECPublicKeySpec
	 * @see java.security.spec.X509EncodedKeySpec
	 * @see java.security.interfaces.ECPublicKey
	 * @see iaik.security.ec.common.ECPublicKey
	 */
	@Override
	protected final PublicKey engineGeneratePublic(final KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new NullPointerException();
		}

		try {
			// The own ECPublicKeySpec subtype is tested first so its specific constructor is
			// chosen over the generic one.
			if (keySpec instanceof java.security.spec.ECPublicKeySpec) {
				if (keySpec instanceof ECPublicKeySpec) {
					return new ECPublicKey((ECPublicKeySpec)keySpec);
				} else {
					return new ECPublicKey((java.security.spec.ECPublicKeySpec)keySpec);
				}
			} else if (keySpec instanceof X509EncodedKeySpec) {
				return new ECPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
			}
		} catch (Exception e) {
			// Any failure while building the key, including runtime exceptions, is reported as
			// InvalidKeySpecException with the cause kept.
			throw new InvalidKeySpecException("Invalid KeySpec!\n" + e, e);
		}
		// Reached only when the spec matched neither supported type.
		throw new InvalidKeySpecException("KeySpec not supported!");
	}

	/**
	 * Creates a new private key from the given private key specification. The private key specification must be an instance of
	 * java.security.spec.ECPrivateKeySpec (or any subclass of it) or of PKCS8EncodedKeySpec, whose encoding is decoded into
	 * the private key.
	 * <p>
	 * The implementation returns an instance of ECPrivateKey.
	 * </p>
	 * 
	 * @param keySpec
	 *            The private key specification either being a <code>PKCS8EncodedKeySpec</code> or an instance of
	 *            <code>java.security.spec.ECPrivateKeySpec</code>.
	 * @return The newly generated EC private key.
	 * @throws InvalidKeySpecException
	 *             The given key specification does not fulfill the demands specified above.
	 * @see KeyFactorySpi#engineGeneratePrivate(KeySpec)
	 * @see java.security.spec.ECPrivateKeySpec
	 * @see java.security.spec.PKCS8EncodedKeySpec
	 * @see java.security.interfaces.ECPrivateKey
	 * @see iaik.security.ec.common.ECPrivateKey
	 */
	@Override
	protected final PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {

		if (keySpec == null) {
			throw new NullPointerException();
		}

		try {
			if (keySpec instanceof java.security.spec.ECPrivateKeySpec) {
				if (keySpec instanceof ECPrivateKeySpec) {
					return new ECPrivateKey((ECPrivateKeySpec)keySpec);
				} else {
					return new ECPrivateKey((java.security.spec.ECPrivateKeySpec)keySpec);
				}
			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
				return new ECPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			}
		} catch (Exception e) {
			// Unlike the public path, the message omits the cause text; the cause is still
			// attached.
			throw new InvalidKeySpecException("Invalid KeySpec!", e);
		}
		throw new InvalidKeySpecException("KeySpec not supported!");
	}

	/**
	 * Gets the specification (key material) of the given key in the requested format.
	 * <p>
	 * The key is first translated to <code>ECPublicKey</code> or <code>ECPrivateKey</code> (depending on its type).
	 * </p>
	 * <code>keySpec</code> may be one of
	 * <ul>
	 * <li><code>ECPublicKeySpec.class</code> or <code>X509EncodedKeySpec.class</code> for public keys or</li>
	 * <li><code>ECPrivateKeySpec.class</code> or <code>PKCS8EncodedKeySpec.class</code> for private keys.</li>
	 * </ul>
	 * 
	 * @param key
	 *            The key to return the specification for.
	 * @param keySpec
	 *            The requested specification type.
	 * @return The key specification used for the given key in the provided key material type.
	 * @throws InvalidKeySpecException
	 *             thrown if <code>keySpec</code> does not match the restrictions denoted above.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected final <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpec) throws InvalidKeySpecException {

		if ((key == null) || (keySpec == null)) {
			throw new NullPointerException();
		}

		Key translatedKey;

		try {
			// Translating first lets foreign EC keys be exported through the same branches as
			// native ones.
			translatedKey = engineTranslateKey(key);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e);
		}

		if (translatedKey instanceof ECPublicKey) {
			if (java.security.spec.ECPublicKeySpec.class.isAssignableFrom(keySpec)) {

				ECPublicKey ecKey = (ECPublicKey) translatedKey;
				return (T) new ECPublicKeySpec(ecKey.getW(), ecKey.getParams());
			} else if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {

				return (T) new X509EncodedKeySpec(translatedKey.getEncoded());
			} else {
				throw new InvalidKeySpecException("Cannot convert to this key spec!");
			}
		} else if (translatedKey instanceof ECPrivateKey) {

			ECPrivateKey ecKey = (ECPrivateKey) translatedKey;

			if (java.security.spec.ECPrivateKeySpec.class.isAssignableFrom(keySpec)) {

				return (T) new ECPrivateKeySpec(ecKey.getS(), ecKey.getParams());
			} else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {

				return (T) new PKCS8EncodedKeySpec(translatedKey.getEncoded());
			} else {
				throw new InvalidKeySpecException("Cannot convert to this key spec!");
			}
		} else {
			throw new InvalidKeySpecException("Can only convert EC keys");
		}
	}

	/**
	 * Translates the provided key into a key belonging to this key factory.
	 * <p>
	 * If <code>key</code> is already an instance of {@link ECPublicKey} or {@link ECPrivateKey} it is returned unchanged.
	 * </p>
	 * 
	 * @see KeyFactorySpi#engineTranslateKey(Key)
	 */
	@Override
	protected final Key engineTranslateKey(final Key key) throws InvalidKeyException {
		return convertKey(key);
	}
	
	/**
	 * Converts <code>key</code> to an {@link ECKey}, if possible, and then returns this instance.<br>
	 * If <code>key</code> already is an instance of <code>ECPublicKey</code> or <code>ECPrivateKey</code>, no conversion takes
	 * place; else the key is converted from its components or its encoding. If that fails, the key is decoded through the
	 * ECCelerate provider and converted again.
	 *
	 * @param key
	 * 		The key to convert.
	 * 
	 * @return	<code>key</code> as an instance of <code>ECKey</code>
	 * 
	 * @throws InvalidKeyException
	 * 		If <code>key</code> is <code>null</code>, not a public or private key, or could not be converted.
	 */
	private static Key convertKey(final Key key) throws InvalidKeyException {
		
		if (key == null) {
	      throw new InvalidKeyException("The key is null!");
	    }

		Key tmp = null;
		
		// A key implementing both PublicKey and PrivateKey would run both branches, and the
		// private result would win.
		if (key instanceof PublicKey) {
			try {		// Try direct conversion first
				tmp = convertPublicKey((PublicKey) key);
			} catch (InvalidKeyException e) {
				// Fallback decodes the key's encoding through the ECCelerate provider; a null or
				// unparsable encoding makes this throw out of convertKey.
				tmp = convertPublicKey(PublicKeyInfo.getPublicKey(key.getEncoded(), ECCelerate.getInstance()));
			}
		}
		
		if (key instanceof PrivateKey) {
			try {		// Try direct conversion first
				tmp = convertPrivateKey((PrivateKey) key);
			} catch (InvalidKeyException e) {
				tmp = convertPrivateKey(PrivateKeyInfo.getPrivateKey(key.getEncoded(), ECCelerate.getInstance()));
			}
		}
		
		// Reached for keys that are neither public nor private keys.
		if (tmp == null) {
			throw new InvalidKeyException("Key not supported!");
		}
		
		return tmp;
	}

	/* Convert the public key to an ECPublicKey, if required, and return it or an exception. */
	private static ECPublicKey convertPublicKey(final PublicKey key) throws InvalidKeyException {
		

		ECPublicKey tmpKey;
		
		if (key instanceof java.security.interfaces.ECPublicKey) {
				
			if (key instanceof ECPublicKey) {
					tmpKey = (ECPublicKey) key;
			} else if (key instanceof PublicKeyInfo){
					// PublicKeyInfo instances of another type are re-decoded from their encoding
					// rather than built from components.
					tmpKey = new ECPublicKey(key.getEncoded());
			} else {
				try {
					tmpKey = new ECPublicKey((java.security.interfaces.ECPublicKey) key);
				} catch (InvalidCurveParameterSpecException e) {
					throw new InvalidKeyException("Invalid curve!", e);
				}
			}
		} else {

			// Non-EC public keys are still tried via their encoding, which fails unless it holds
			// an EC key.
			tmpKey = new ECPublicKey(key.getEncoded());
		}
		
		return tmpKey;
	}

	/* Convert the private key to an ECPrivateKey, if required, and return it or an exception. */
	private static ECPrivateKey convertPrivateKey(final PrivateKey key) throws InvalidKeyException {		
		
		ECPrivateKey tmpKey;
		
		if (key instanceof java.security.interfaces.ECPrivateKey) {
				
			if (key instanceof ECPrivateKey) {
					tmpKey = (ECPrivateKey) key;
			} else if (key instanceof PrivateKeyInfo){
					// Same re-decode path as for public keys, keeping any encoding-specific
					// details.
					tmpKey = new ECPrivateKey(key.getEncoded());
			} else {
				try {
					tmpKey = new ECPrivateKey((java.security.interfaces.ECPrivateKey) key);
				} catch (InvalidCurveParameterSpecException e) {
					throw new InvalidKeyException("Invalid curve!", e);
				}
			}
		} else {

			tmpKey = new ECPrivateKey(key.getEncoded());
		}
		
		return tmpKey;
	}
	
	/**
	 * Convert an arbitrary <code>Key</code> <code>key</code>
	 * to an ECKey representation, either by decoding or casting;
	 * If <code>key</code> is already an instance of <code>ECPublicKey</code> or <code>ECPrivateKey</code>, no conversion
	 * takes place.
	 * 
	 * @param key The key to be translated to an <code>ECKey</code>.
	 * 
	 * @return	An <code>ECKey</code> representation of <code>key</code>.
	 * 
	 * @throws InvalidKeyException	If the key could not be converted.
	 */
	public static ECKey translateKey(final Key key) throws InvalidKeyException {
		// The cast holds because convertKey only ever returns ECPublicKey or ECPrivateKey.
		return (ECKey) convertKey(key);
	}
}
