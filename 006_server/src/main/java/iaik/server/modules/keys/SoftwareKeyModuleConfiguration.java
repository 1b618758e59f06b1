package iaik.server.modules.keys;

/**
 * The configuration of a key module in software: a PKCS#12 key store file and its password.
 */
public interface SoftwareKeyModuleConfiguration extends KeyModuleConfiguration {

  /**
   * @return the path of the PKCS#12 key store file.
   */
  public String getKeyStoreLocation();

  /**
   * @return the password of the key store and of its keys.
   */
  public char[] getKeyStorePassword();
}
