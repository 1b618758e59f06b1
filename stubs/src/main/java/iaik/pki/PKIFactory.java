// Stand-in for an outside library class (iaik.pki.PKIFactory): the process-wide PKI set-up; holds
// the configuration and cert stores and hands out PKI modules for PKI profiles.
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertificateFinder;

public final class PKIFactory {

  private static final PKIFactory INSTANCE = new PKIFactory();

  private DefaultPKIConfiguration configuration;
  private CertificateFinder finder;

  private PKIFactory() {
  }

  public static PKIFactory getInstance() {
    return INSTANCE;
  }

  public synchronized boolean isAlreadyConfigured() {
    return configuration != null;
  }

  public synchronized void configure(DefaultPKIConfiguration configuration,
      TransactionId transactionId) throws PKIException {
    finder = new CertificateFinder(configuration.getCertStoreParameters());
    this.configuration = configuration;
  }

  /** A module for the profile; without configure() one with no cert stores and the shell model. */
  public synchronized PKIModule getPKIModule(PKIProfile profile) throws PKIException {
    if (profile == null) {
      throw new PKIException("No PKI profile given.");
    }
    return configuration == null
        ? new PKIModule(new DefaultPKIConfiguration(null), getCertificateFinder(), profile)
        : new PKIModule(configuration, finder, profile);
  }

  public synchronized CertificateFinder getCertificateFinder() throws PKIException {
    return finder != null ? finder : new CertificateFinder(new CertStoreParameters[0]);
  }
}
