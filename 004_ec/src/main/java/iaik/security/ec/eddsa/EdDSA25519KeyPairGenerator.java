package iaik.security.ec.eddsa;

/**
 * Generates key pairs for Ed25519 (RFC 8032).
 */
public final class EdDSA25519KeyPairGenerator extends EdDSAKeyPairGenerator {

  public EdDSA25519KeyPairGenerator() {
    // 256 bits is the 32-byte Ed25519 private key.
    super("Ed25519", 256);
  }
}
