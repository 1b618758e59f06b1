package iaik.security.ec.common;

/**
 * Generates key pairs for X448 (RFC 7748).
 */
public final class X448KeyPairGenerator extends X25519KeyPairGenerator {

  public X448KeyPairGenerator() {
    // Reuses the X25519 steps with a 448-bit size, so seeds are 56 bytes.
    super("X448", 448);
  }
}
