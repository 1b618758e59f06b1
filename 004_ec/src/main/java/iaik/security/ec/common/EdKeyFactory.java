package iaik.security.ec.common;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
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
 * Key factory for Ed keys.
 * 
 * @see java.security.KeyFactory
 */
public class EdKeyFactory extends KeyFactorySpi {
    // create a public key from the given key spec.
    @Override
    protected EdPublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (keySpec == null) throw new NullPointerException(
                "keySpec is null!");
        
        try {
            if (keySpec instanceof java.security.spec.ECPublicKeySpec) {
                // only Ed public key specs are supported among EC key specs.
                if (keySpec instanceof EdPublicKeySpec) {
                    return new EdPublicKey((EdPublicKeySpec) keySpec);
                }
            } else if (keySpec instanceof X509EncodedKeySpec) {
                X509EncodedKeySpec x509keySpec = (X509EncodedKeySpec) keySpec;
                return new EdPublicKey(x509keySpec.getEncoded());
            }
        } catch (Exception e) {
            // Parsing errors of supported specs are wrapped, distinct from an unsupported spec
            // type.
            throw new InvalidKeySpecException("Invalid KeySpec!", e);
        }
        
        throw new InvalidKeySpecException("KeySpec not supported!");
    }
    
    
    // create a private key from the given key spec.
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (keySpec == null) throw new NullPointerException();
        
        Key key;

        try {
            if (keySpec instanceof java.security.spec.ECPrivateKeySpec) {
                // only Ed private key specs are supported among EC key specs.
                if (keySpec instanceof EdPrivateKeySpec) {
                    key = new EdPrivateKey((EdPrivateKeySpec) keySpec);
                } else {
                    throw new InvalidKeySpecException("KeySpec not supported!");
                }
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                PKCS8EncodedKeySpec pkcspkeySpec = (PKCS8EncodedKeySpec) keySpec;
                byte[] encodedPrivateKey = pkcspkeySpec.getEncoded();
                key = new EdPrivateKey(encodedPrivateKey);
            } else {
                throw new InvalidKeySpecException("KeySpec not supported!");
            }
            
            // The message "KeySpec not supported!" from the branches above is not caught here,
            // since only InvalidKeyException is wrapped.
            return (PrivateKey) key;
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Invalid KeySpec!", e);
        }
    }
    
    
    /*
     * Creates a (transparent) key specification for the given key. This will
     * if needed translate the given key (parameter) to an key of type
     * EdKey.  
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
    throws InvalidKeySpecException {
        if (key == null || keySpec == null) throw new NullPointerException();
        
        KeySpec spec = null;
        
        try {
            // try to translate to our own classes.
            key = engineTranslateKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e);
        }

        if (key instanceof EdPublicKey) {
            final EdPublicKey pubKey = (EdPublicKey) key;
            if (EdPublicKeySpec.class.isAssignableFrom(keySpec)) {
                spec = new EdPublicKeySpec(pubKey.getWBytes(), pubKey.getParams());
            } else if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                spec = new X509EncodedKeySpec(key.getEncoded());
            } else {
                throw new InvalidKeySpecException("Cannot convert to this key spec!");
            }
        } else if (key instanceof EdPrivateKey) {
            final EdPrivateKey prvKey = (EdPrivateKey) key;
            if (EdPrivateKeySpec.class.isAssignableFrom(keySpec)) {
                spec = new EdPrivateKeySpec(prvKey.getSeed(), prvKey.getParams());
            } else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                // A PKCS8 spec uses the translated key's encoding, not the caller's original
                // object.
                spec = new PKCS8EncodedKeySpec(key.getEncoded());
            }  else {
                throw new InvalidKeySpecException("Cannot convert to this key spec!");
            }
        } else {
            throw new InvalidKeySpecException("Can only convert Ed keys");
        }

        return (T) spec;
    }
    
    
    // If the given key is an EC key it will be translated to EdKey
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return translateAnyKey(key);
    }
    
    
    /**
     * If a supported key is given it will be converted to our package classes,
     * i.e. to an EdKey.
     * 
     * @param key
     *            the key to translate.
     * @return the translated key.
     * @throws InvalidKeyException
     *             if the given key can't be handled or is (to some extent)
     *             not supported.
     */
    private static Key translateAnyKey(Key key) throws InvalidKeyException {
        if (key == null) throw new InvalidKeyException("The key is null!");
        
        Key translatedKey = null;
        
        // try to match to our classes.
        if (key instanceof PublicKey) {
            try {
                translatedKey = translatePublicKey((PublicKey) key);
            } catch (InvalidKeyException ike) {
                // If direct translation fails, the encoding is re-parsed through the provider and
                // translation retried once; a second failure propagates.
                PublicKey converted = PublicKeyInfo.getPublicKey(
                        key.getEncoded(), ECCelerate.getInstance());
                
                translatedKey = translatePublicKey(converted);
            }
        } 
        
        // Not else-if: a key implementing both interfaces ends as the private translation.
        if (key instanceof PrivateKey) {
            try {
                translatedKey = translatePrivateKey((PrivateKey) key);
            } catch (InvalidKeyException ike) {
                PrivateKey converted = PrivateKeyInfo.getPrivateKey(
                        key.getEncoded(), ECCelerate.getInstance());
                
                translatedKey = translatePrivateKey(converted);
            }
        }
        
        if (translatedKey == null)
            throw new InvalidKeyException("Key not supported!");
        
        return translatedKey;
    }
    
    
    protected static EdPublicKey translatePublicKey(PublicKey key)
    throws InvalidKeyException {
        final EdPublicKey pubKey;
        
        if (key instanceof java.security.interfaces.ECPublicKey) {
            if (key instanceof EdPublicKey) {
                pubKey = (EdPublicKey) key;
            } else if (key instanceof PublicKeyInfo) {
                // Keys that are both EC keys and PublicKeyInfo are re-parsed from their encoding
                // as Ed keys.
                pubKey = new EdPublicKey(key.getEncoded());
            } else {
                throw new InvalidKeyException("Key not supported!");
            }
        } else {
            // Non-EC keys are re-parsed from their encoding; a null or non-Ed encoding fails in
            // the constructor.
            pubKey = new EdPublicKey(key.getEncoded());
        }
        
        return pubKey;
    }
    
    
    private static EdPrivateKey translatePrivateKey(PrivateKey key)
    throws InvalidKeyException {
        EdPrivateKey prvKey;
        
        if (key instanceof java.security.interfaces.ECPrivateKey) {
            if (key instanceof EdPrivateKey) {
                prvKey = (EdPrivateKey) key;
            } else if (key instanceof PrivateKeyInfo) {
                // re-parse the private key info as an EdPrivateKey
                prvKey = new EdPrivateKey(key.getEncoded());
            } else {
                throw new InvalidKeyException("Key not supported!");
            }
        } else {
            prvKey = new EdPrivateKey(key.getEncoded());
        }
        
        return prvKey;
    }
    
    
    /**
     * Outside public accessible method for translating a key to a EdKey.
     * 
     * @param key
     *            the key to translate
     * @return the translated key
     * @throws InvalidKeyException
     *             if the key is not supported
     */
    public static EdKey translateKey(Key key) throws InvalidKeyException {
        // The cast holds because translateAnyKey only returns Ed public or private keys.
        return (EdKey) translateAnyKey(key);
    }
}
