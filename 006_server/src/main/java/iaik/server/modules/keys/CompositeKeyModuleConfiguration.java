package iaik.server.modules.keys;

import java.util.List;

/**
 * The configuration of a composite key module: the configurations of its child modules.
 */
public interface CompositeKeyModuleConfiguration {

  /**
   * @return the configurations of the child modules (KeyModuleConfiguration objects).
   */
  public List getModuleConfigurations();
}
