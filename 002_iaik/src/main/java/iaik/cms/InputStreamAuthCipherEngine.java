package iaik.cms;

/**
 * An InputStreamCipherEngine for authenticated encryption.
 */
public interface InputStreamAuthCipherEngine extends InputStreamCipherEngine, MacAADEngine {
}
