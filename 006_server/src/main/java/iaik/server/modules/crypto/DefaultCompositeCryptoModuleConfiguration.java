package iaik.server.modules.crypto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The default composite configuration: a single software crypto module configured by
 * <code>DefaultSoftwareCryptoModuleConfiguration</code>.
 */
public class DefaultCompositeCryptoModuleConfiguration implements
    CompositeCryptoModuleConfiguration
{
  /** The configurations of the child modules. */
  protected List moduleConfigurations_;

  /**
   * @param configuration a configuration list handed on to the software module's configuration,
   *          overriding its properties resource. May be null.
   */
  public DefaultCompositeCryptoModuleConfiguration(Map configuration) {
    // A singleton list has a fixed size, so callers cannot add or remove child configurations. Its
    // one child is the software module's configuration.
    moduleConfigurations_ = Collections.singletonList(
        new DefaultSoftwareCryptoModuleConfiguration(configuration));
  }

  public List getModuleConfigurations() {
    return moduleConfigurations_;
  }
}
