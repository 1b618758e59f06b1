package iaik.server.modules.keys;

/**
 * The configuration of a key module on a hardware device.
 */
public interface HardwareKeyModuleConfiguration extends KeyModuleConfiguration {
}
