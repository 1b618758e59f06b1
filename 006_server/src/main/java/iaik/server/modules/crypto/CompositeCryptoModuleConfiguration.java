package iaik.server.modules.crypto;

import java.util.List;

/**
 * The configuration of a composite crypto module: the configurations of its child modules.
 */
public interface CompositeCryptoModuleConfiguration {

  /**
   * @return the configurations of the child modules (SoftwareCryptoModuleConfiguration or
   *         HardwareCryptoModuleConfiguration objects), in the order in which the children are
   *         asked for an algorithm.
   */
  public List getModuleConfigurations();
}
