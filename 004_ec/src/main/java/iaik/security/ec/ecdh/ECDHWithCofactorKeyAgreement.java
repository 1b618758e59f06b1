package iaik.security.ec.ecdh;

import iaik.security.ec.common.AbstractECPrivateKey;

import java.math.BigInteger;

/**
 * Implementation of the Elliptic Curve Diffie-Hellman with Cofactor algorithm. The private key's s is multiplied by
 * the curve's cofactor before the point multiplication.
 *
 * @see iaik.security.ec.provider.ECCelerate
 * @see iaik.security.ec.ecdh.ECDHParameterSpec
 * @see iaik.security.ec.ecdh.ECDHKeyAgreement
 *
 */
public final class ECDHWithCofactorKeyAgreement extends AbstractECDHKeyAgreement {

  /**
   * The order multiplied by the cofactor to retrieve the correct upper bound.
   */
  private BigInteger orderTimesCofactor;

  /**
   * Returns the private scalar to be used in {@link ECDHWithCofactorKeyAgreement}: the key's s multiplied by the
   * curve's cofactor.
   *
   * @return  The key's s multiplied by the curve's cofactor
   */
  @Override
  final BigInteger getPrivateScalar() {
    // Example: with s = 5 and cofactor 4 the scalar is 20, so it can be as large as h·n − 1 rather
    // than n − 1.
    return ((AbstractECPrivateKey) this.key).getS().multiply(BigInteger.valueOf(this.parameters.getCofactor()));
  }

  /**
   * Checks whether the given private scalar is valid for this algorithm, i.e. whether {@code 0 < s < h*n}.
   *
   * @return {@code true} if the given private key is valid, {@code false} otherwise.
   */
  @Override
  final boolean isValidScalar(final BigInteger scalar) {
    // Recomputed on each call, so the cached product always matches the current parameters.
    final BigInteger h = BigInteger.valueOf(this.parameters.getCofactor());
    this.orderTimesCofactor = this.parameters.getOrder().multiply(h);
    // The bound is h·n, not n, because the scalar has already been multiplied by the cofactor.
    return scalar.signum() > 0 && scalar.compareTo(this.orderTimesCofactor) < 0;
  }

}
