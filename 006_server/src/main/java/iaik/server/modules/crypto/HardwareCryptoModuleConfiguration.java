package iaik.server.modules.crypto;

/**
 * The configuration of a crypto module on a hardware device.
 */
public interface HardwareCryptoModuleConfiguration {
}
