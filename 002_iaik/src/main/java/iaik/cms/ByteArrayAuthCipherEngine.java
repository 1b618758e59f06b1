package iaik.cms;

/**
 * A ByteArrayCipherEngine for authenticated encryption.
 */
public interface ByteArrayAuthCipherEngine extends ByteArrayCipherEngine, MacAADEngine {
}
