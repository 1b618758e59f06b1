// Stand-in for an outside library class (iaik.pki.Configurator): one-time common initialization of
// the PKI module with a logger configuration.
package iaik.pki;

import iaik.logging.TransactionId;

public final class Configurator {

  private static DefaultLoggerConfig loggerConfig;

  private Configurator() {
  }

  public static synchronized boolean isInitialized() {
    return loggerConfig != null;
  }

  public static synchronized void initCommon(DefaultLoggerConfig config, TransactionId transactionId)
      throws PKIException {
    if (config == null) {
      throw new PKIException("No logger configuration given.");
    }
    loggerConfig = config;
  }
}
