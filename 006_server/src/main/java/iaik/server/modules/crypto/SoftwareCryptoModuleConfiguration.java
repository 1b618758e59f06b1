package iaik.server.modules.crypto;

import java.security.Provider;

/**
 * The configuration of a software crypto module: the JCA providers it installs.
 */
public interface SoftwareCryptoModuleConfiguration {

  /**
   * @return instances of the provider classes to install in the Java security framework. May be
   *         null.
   */
  public Provider[] getProvidersToInstall();
}
