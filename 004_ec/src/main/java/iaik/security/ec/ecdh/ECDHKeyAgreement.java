package iaik.security.ec.ecdh;

import iaik.security.ec.common.AbstractECPrivateKey;

import java.math.BigInteger;

/**
 * Implementation of the Elliptic Curve Diffie-Hellman algorithm, using the private key's s as scalar and the
 * x-coordinate of the resulting point as shared secret.
 *
 * @see iaik.security.ec.provider.ECCelerate
 * @see iaik.security.ec.ecdh.ECDHParameterSpec
 * @see iaik.security.ec.ecdh.ECDHWithCofactorKeyAgreement
 *
 */
public final class ECDHKeyAgreement extends AbstractECDHKeyAgreement {

  /**
   * Returns the private scalar to be used in {@link ECDHKeyAgreement}: the key's s.
   *
   * @return The key's s.
   */
  @Override
  final BigInteger getPrivateScalar() {
    // Assumes the key set during engineInit is an AbstractECPrivateKey; any other key type fails
    // this cast.
    return ((AbstractECPrivateKey) this.key).getS();
  }

}
