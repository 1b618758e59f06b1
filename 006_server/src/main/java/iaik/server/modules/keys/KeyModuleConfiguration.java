package iaik.server.modules.keys;

/**
 * The configuration of a key module.
 */
public interface KeyModuleConfiguration {

  /**
   * @return the ID of the module; the key entry IDs of its keys carry it.
   */
  public String getModuleID();
}
