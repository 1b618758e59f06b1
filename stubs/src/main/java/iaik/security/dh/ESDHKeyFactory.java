// Stand-in for the outside library's "ESDH" key factory of the IAIK provider: makes ESDH keys from
// their X.509/PKCS#8 encodings (see ESDHPublicKey, ESDHPrivateKey).
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ESDHKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
    if (!(spec instanceof X509EncodedKeySpec)) {
      throw new InvalidKeySpecException("Unsupported key spec: " + spec);
    }
    try {
      return new ESDHPublicKey(((X509EncodedKeySpec) spec).getEncoded());
    } catch (InvalidKeyException ex) {
      throw new InvalidKeySpecException(ex.getMessage(), ex);
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
    if (!(spec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException("Unsupported key spec: " + spec);
    }
    try {
      return new ESDHPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
    } catch (InvalidKeyException ex) {
      throw new InvalidKeySpecException(ex.getMessage(), ex);
    }
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
    if (type.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey) {
      return type.cast(new X509EncodedKeySpec(key.getEncoded()));
    }
    if (type.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey) {
      return type.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
    throw new InvalidKeySpecException("Unsupported key spec: " + type);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey || key instanceof ESDHPrivateKey) {
      return key;
    }
    return (key instanceof PublicKey) ? new ESDHPublicKey(key.getEncoded())
        : new ESDHPrivateKey(key.getEncoded());
  }
}
