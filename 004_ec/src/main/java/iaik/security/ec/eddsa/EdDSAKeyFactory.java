package iaik.security.ec.eddsa;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.ec.common.EdKey;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.provider.ECCelerate;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This is the key factory class for EdDSA keys.
 */
public final class EdDSAKeyFactory extends EdKeyFactory {

  /**
   * Creates a new EdDSAKeyFactory instance.
   */
  public EdDSAKeyFactory() {
    // nothing to do. Parent class does all the work.
  }

  /* (non-Javadoc)
   * @see java.security.KeyFactorySpi#engineGeneratePrivate(java.security.spec.KeySpec)
   */
  @Override
  protected final PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) throw new NullPointerException();

    try {
      // An ECPrivateKeySpec that is not an EdDSAPrivateKeySpec falls through to the "not
      // supported" exception below.
      if(keySpec instanceof ECPrivateKeySpec) {
        if(keySpec instanceof EdDSAPrivateKeySpec)
          return new EdDSAPrivateKey((EdDSAPrivateKeySpec)keySpec);
      } else if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new EdDSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
      }
    } catch (InvalidKeyException e) {
      // Decoding failures are rethrown as InvalidKeySpecException, as the KeyFactorySpi contract
      // requires.
      throw new InvalidKeySpecException("Invalid KeySpec!", e);
    }

    throw new InvalidKeySpecException("KeySpec not supported!");
  }

  /* (non-Javadoc)
   * @see java.security.KeyFactorySpi#engineGetKeySpec(java.security.Key,
   * java.lang.Class)
   */
  @Override
  protected final <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key == null || keySpec == null) throw new NullPointerException();

    // translate key to an EdDSA key
    try {
      // Translating first means a foreign private key given in PKCS#8 form is also handled by the
      // EdDSA branch below.
      key = engineTranslateKey(key);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e);
    }

    if(key instanceof EdDSAPrivateKey) {
      EdPrivateKey edKey = (EdDSAPrivateKey)key;

      if (EdDSAPrivateKeySpec.class.isAssignableFrom(keySpec))
        return (T)new EdDSAPrivateKeySpec(edKey.getSeed().clone(), edKey.getParams());
      else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec))
        return (T)new PKCS8EncodedKeySpec(key.getEncoded());
      else
        throw new InvalidKeySpecException("Cannot convert to this key spec!");
    } else {
      // Public keys and anything else are left to the parent factory.
      return super.engineGetKeySpec(key, keySpec);
    }
  }

  /* (non-Javadoc)
   * @see java.security.KeyFactorySpi#engineTranslateKey(java.security.Key)
   */
  @Override
  protected final Key engineTranslateKey(Key key) throws InvalidKeyException {
    return convertKey(key);
  }

  private static Key convertKey(Key key) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException("The key is null!");


    Key rv = null;
    // If the direct translation fails, the key's encoding is parsed again as SubjectPublicKeyInfo
    // and then translated; a second failure propagates.
    if (key instanceof PublicKey) {
      try {
        rv = translatePublicKey((PublicKey)key);
      } catch (InvalidKeyException e){
        /* Key is maybe a SPKI or not an edwards key.
         * -> Try again as SPKI.
         * throws exception if also not supported.
         */
        rv = translatePublicKey(PublicKeyInfo.getPublicKey(key.getEncoded(), ECCelerate.getInstance()));
      }
    }

    // Handled like public keys: the direct conversion is tried first, then the key is rebuilt from
    // its PKCS#8 encoding.
    if (key instanceof PrivateKey) {
      try {
        rv = convertPrivateKey((PrivateKey)key);
      } catch (InvalidKeyException e) {
        rv = convertPrivateKey(PrivateKeyInfo.getPrivateKey(key.getEncoded(), ECCelerate.getInstance()));
      }
    }

    // rv stays null only when the key is neither a PublicKey nor a PrivateKey.
    if (rv == null)
      // neither a public nor a private key
      throw new InvalidKeyException("Key not supported!");
    else
      return rv;
  }

  private static EdDSAPrivateKey convertPrivateKey(PrivateKey key) throws InvalidKeyException {
    EdDSAPrivateKey rv;

    // Among ECPrivateKey implementations, only EdDSAPrivateKey and PrivateKeyInfo are accepted;
    // other private keys are decoded from getEncoded().
    if (key instanceof ECPrivateKey) {
      if (key instanceof EdDSAPrivateKey) {
        // Already the correct key type, just use this
        rv = (EdDSAPrivateKey)key;
      } else if (key instanceof PrivateKeyInfo) {
        // rebuild the key from its encoding
        rv = new EdDSAPrivateKey(key.getEncoded());
      } else {
        // Unsupported ECPrivateKey implementation
        throw new InvalidKeyException("Key not supported!");
      }

    } else {
      rv = new EdDSAPrivateKey(key.getEncoded());
    }

    return rv;
  }

  /**
   * This is a helper method for translating a key into an EdDSA key.
   * 
   * @param k the key to translate
   * @return the translated key
   * @throws InvalidKeyException if the given key cannot be translated into an EdDSA key.
   */
  public static EdKey translateKey(Key k) throws InvalidKeyException {
    return (EdKey) convertKey(k);
  }

}
