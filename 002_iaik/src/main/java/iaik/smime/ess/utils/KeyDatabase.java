package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;

import java.security.Key;

/**
 * A store of keys (and their certificates), asked for the key that decrypts an enveloped
 * message for one of its recipients.
 */
public interface KeyDatabase extends CertificateDatabase {

  /**
   * Returns the (private) key of the recipient identified by the given identifier, or null if
   * there is none.
   *
   * @exception KeyDatabaseException if the database cannot be searched or the key not be read
   */
  public Key getKey(KeyIdentifier keyID) throws KeyDatabaseException;
}
