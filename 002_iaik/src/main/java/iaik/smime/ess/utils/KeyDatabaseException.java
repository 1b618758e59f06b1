package iaik.smime.ess.utils;

/**
 * Signals an error when a key (or certificate) is looked up in a {@link KeyDatabase}.
 */
public class KeyDatabaseException extends CertificateDatabaseException {

  /**
   * A subclass of CertificateDatabaseException, so a KeyDatabase can also throw it from
   * getCertificate.
   */
  public KeyDatabaseException(String message) {
    super(message);
  }
}
