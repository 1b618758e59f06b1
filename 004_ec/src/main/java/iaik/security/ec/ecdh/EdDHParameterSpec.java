package iaik.security.ec.ecdh;

import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;

/**
 * This class specifies the set of parameters used for the EdDH key agreement.
 */
public final class EdDHParameterSpec extends EdParameterSpec {

  /**
   * May be null; null counts as its own value in equals and hashCode.
   */
  private final KDFParameterSpec kdfParams;

  /**
   * Creates a EdDH parameter spec from the given {@link EdParameterSpec} and the
   * given {@link KDFParameterSpec KDF parameter spec}, which may be {@code null}.
   *
   * @param edParams
   *        The Ed parameters.
   *
   * @param kdfParams
   *        The KDF parameters or {@code null}.
   */
  public EdDHParameterSpec(final EdParameterSpec edParams, final KDFParameterSpec kdfParams) {
    // Passes edParams as the base specification along with copies of its name, OID, key size and
    // hash algorithm.
    super(edParams.getAlgorithmName(), edParams.getOID(), edParams, edParams.getKeySize(),
      edParams.getHashAlgorithm());
    this.kdfParams = kdfParams;
  }

  /**
   * Creates an EdDH parameter spec from the given {@link EdParameterSpec}.
   *
   * @param edParams
   *        The Ed parameters.
   */
  public EdDHParameterSpec(final EdParameterSpec edParams) {
    this(edParams, null);
  }

  /**
   * Returns the KDF parameters object of this EdDH parameters object if any.
   *
   * @return The KDF parameters or {@code null}.
   **/
  final KDFParameterSpec getKDFParams() {
    return this.kdfParams;
  }

  @Override
  public final boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof EdDHParameterSpec)) {
      return false;
    }
    final EdDHParameterSpec that = (EdDHParameterSpec) o;
    // Needs both the parent fields and the KDF parameters to match; a plain EdParameterSpec is
    // never equal to this spec.
    return super.equals(o) && (this.kdfParams != null ? this.kdfParams.equals(that.kdfParams)
      : that.kdfParams == null);
  }

  @Override
  public final int hashCode() {
    // Combined with XOR so a null KDF leaves the parent hash unchanged, consistent with equals.
    return super.hashCode() ^ (this.kdfParams != null ? this.kdfParams.hashCode() : 0);
  }

}
