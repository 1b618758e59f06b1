package iaik.server.modules.crypto;

import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

/**
 * Gives the configured crypto module: a composite module over the modules that
 * <code>DefaultCompositeCryptoModuleConfiguration</code> configures (by default a software module
 * with the providers of the <code>DefaultSoftwareCryptoModuleConfiguration</code> properties).
 */
public final class CryptoModuleFactory {

  /** The module that is set up once; each caller gets a clone of it. */
  private static CryptoModule prototype_;

  private CryptoModuleFactory() {
  }

  /**
   * @param transactionId the ID of the transaction the module is used for (for logging).
   * @return a crypto module of its own for the caller.
   */
  public static synchronized CryptoModule getInstance(TransactionId transactionId) {
    // Built on the first call only. Because the method is synchronized, concurrent first calls
    // cannot build two prototypes.
    if (prototype_ == null) {
      prototype_ = new CompositeCryptoModule(LogFactory.getLog("iaik.server.modules.crypto"), null,
          new DefaultCompositeCryptoModuleConfiguration(null));
    }
    // Each caller gets a clone, so setting its transaction id leaves the prototype and other
    // callers' modules unchanged.
    CryptoModule module = (CryptoModule) prototype_.clone();
    module.setTransactionId(transactionId);
    return module;
  }
}
