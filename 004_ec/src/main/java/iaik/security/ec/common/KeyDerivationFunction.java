package iaik.security.ec.common;

/**
 * A key derivation function that turns a shared secret into key material.
 */
public interface KeyDerivationFunction {

  /**
   * Sets the parameters that both engineGenerateKey methods use.
   */
  void engineInit(KDFParameterSpec params);

  /** Derives key material of the length set in the parameters. */
  byte[] engineGenerateKey(byte[] secret);

  /** Derives keyLength bytes of key material. */
  byte[] engineGenerateKey(byte[] secret, int keyLength);
}
