package iaik.security.ec.eddsa;

/**
 * Generates key pairs for Ed448 (RFC 8032); the private key has 57 bytes.
 */
public final class EdDSA448KeyPairGenerator extends EdDSAKeyPairGenerator {

  public EdDSA448KeyPairGenerator() {
    // 456, not 448: the private key has 57 bytes, and 57 * 8 = 456.
    super("Ed448", 456);
  }
}
