package iaik.security.ec.ecdh;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;

/**
 * This class specifies the set of parameters used for the ECDH key agreement.
 */
public final class ECDHParameterSpec extends ECParameterSpec {

  /**
   * May be null; equals and hashCode treat null as its own value.
   */
  private final KDFParameterSpec kdfParams;

  /**
   * Creates a ECDH parameter spec from the given {@link ECParameterSpec} and the
   * given {@link KDFParameterSpec KDF parameter spec}, which may be {@code null}.
   *
   * @param ecParams
   *        The EC parameters.
   *
   * @param kdfParams
   *        The KDF parameters or {@code null}.
   */
  public ECDHParameterSpec(final ECParameterSpec ecParams, final KDFParameterSpec kdfParams) {
    // Copies the curve, generator, order, cofactor, hash ID and OID from ecParams, so a null
    // ecParams throws here.
    super(ecParams.getCurve(), ecParams.getGenerator(), ecParams.getOrder(), ecParams.getCofactor(),
      ecParams.getHashAlgorithmID(), ecParams.getOID());
    this.kdfParams = kdfParams;
  }

  /**
   * Creates a ECDH parameter spec from the given {@link ECParameterSpec}.
   *
   * @param ecParams
   *        The EC parameters.
   */
  public ECDHParameterSpec(final ECParameterSpec ecParams) {
    this(ecParams, null);
  }

  /**
   * Returns the KDF parameters object of this ECDH parameters object if any.
   *
   * @return The KDF parameters or {@code null}.
   **/
  public final KDFParameterSpec getKDFParams() {
    return this.kdfParams;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ECDHParameterSpec)) {
      return false;
    }
    final ECDHParameterSpec that = (ECDHParameterSpec) obj;
    // Parent fields must match before the KDF parameters are compared.
    if (!super.equals(that)) {
      return false;
    }
    // Two specs are equal only if both have no KDF parameters or both have equal ones.
    if (this.kdfParams != null) {
      return this.kdfParams.equals(that.kdfParams);
    }
    return that.kdfParams == null;
  }

  @Override
  public final int hashCode() {
    // Hashes to the parent hash when there are no KDF parameters, which keeps it consistent with
    // equals.
    return super.hashCode() ^ (this.kdfParams != null ? this.kdfParams.hashCode() : 0);
  }

}
