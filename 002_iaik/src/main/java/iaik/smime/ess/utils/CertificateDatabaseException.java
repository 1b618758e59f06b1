package iaik.smime.ess.utils;

/**
 * Signals an error when a certificate is looked up in a {@link CertificateDatabase}.
 */
public class CertificateDatabaseException extends Exception {

  /**
   * Base of KeyDatabaseException, so catching this also catches errors of key lookups.
   */
  public CertificateDatabaseException(String message) {
    super(message);
  }
}
