package iaik.smime.ess.utils;

/**
 * Signals an error of a KeyStore based key database ({@link KeyStoreDatabase},
 * {@link EncryptedKeyStoreDatabase}).
 */
public class KeyStoreDatabaseException extends KeyDatabaseException {

  /**
   * Callers catching KeyDatabaseException or CertificateDatabaseException also catch this one.
   */
  public KeyStoreDatabaseException(String message) {
    super(message);
  }
}
