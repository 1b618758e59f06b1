package iaik.server.modules.keys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The default composite configuration: a software key module reading the PKCS#12 key store that
 * the configuration list names under {@link #KEY_STORE} (password under
 * {@link #KEY_STORE_PASSWORD}); without a key store there are no child modules.
 */
public class DefaultCompositeKeyModuleConfiguration implements CompositeKeyModuleConfiguration {

  /** The key of the path of the PKCS#12 key store in the configuration list. */
  public static final String KEY_STORE = "SoftwareKeyModule.KeyStore";

  /** The key of the key store password in the configuration list. */
  public static final String KEY_STORE_PASSWORD = "SoftwareKeyModule.KeyStorePassword";

  /** The ID of the software key module. */
  public static final String SOFTWARE_MODULE_ID = "SoftwareKeyModule";

  /** The configurations of the child modules. */
  protected List moduleConfigurations_ = new ArrayList(1);

  /**
   * @param configuration the configuration list. May be null.
   */
  public DefaultCompositeKeyModuleConfiguration(Map configuration) {
    // A missing or null key store entry leaves the list empty, so there are no child modules.
    if (configuration != null && configuration.get(KEY_STORE) != null) {
      // String.valueOf also accepts non-String values; the map is read only here, so later changes
      // to it are not seen.
      final String location = String.valueOf(configuration.get(KEY_STORE));
      Object password = configuration.get(KEY_STORE_PASSWORD);
      // A missing password gives an empty char array, never null.
      final char[] passwordChars = (password == null) ? new char[0]
          : String.valueOf(password).toCharArray();
      moduleConfigurations_.add(new SoftwareKeyModuleConfiguration() {
        public String getModuleID() {
          return SOFTWARE_MODULE_ID;
        }

        public String getKeyStoreLocation() {
          return location;
        }

        public char[] getKeyStorePassword() {
          // Returns a fresh copy on each call, so a caller may clear it without changing the
          // stored password.
          return (char[]) passwordChars.clone();
        }
      });
    }
  }

  public List getModuleConfigurations() {
    return moduleConfigurations_;
  }
}
