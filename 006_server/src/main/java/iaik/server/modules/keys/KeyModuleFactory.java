package iaik.server.modules.keys;

import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

/**
 * Gives the configured key module: a composite module over the modules of the configuration set
 * with {@link #setConfiguration} (by default that of
 * <code>DefaultCompositeKeyModuleConfiguration</code> without a configuration list).
 */
public final class KeyModuleFactory {

  private static CompositeKeyModuleConfiguration configuration_;

  /** The module that is set up once per configuration; each caller gets a clone of it. */
  private static KeyModule prototype_;

  private KeyModuleFactory() {
  }

  /**
   * Sets the configuration of the key modules given from now on.
   *
   * @param configuration the configuration. May be null for the default one.
   */
  public static synchronized void setConfiguration(CompositeKeyModuleConfiguration configuration) {
    configuration_ = configuration;
    // Dropping the prototype makes the next getInstance build the composite module from the new
    // configuration.
    prototype_ = null;
  }

  /**
   * @param transactionId the ID of the transaction the module is used for (for logging).
   * @return a key module of its own for the caller.
   */
  public static synchronized KeyModule getInstance(TransactionId transactionId) {
    // Built lazily under the class lock. A null configuration is passed on as is, which gives the
    // default one.
    if (prototype_ == null) {
      prototype_ = new CompositeKeyModule(LogFactory.getLog("iaik.server.modules.keys"), null,
          configuration_);
    }
    // Each caller gets a clone, so setting its transaction ID leaves the prototype and other
    // callers untouched.
    KeyModule module = (KeyModule) prototype_.clone();
    module.setTransactionId(transactionId);
    return module;
  }
}
