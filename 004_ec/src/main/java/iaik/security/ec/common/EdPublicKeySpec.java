package iaik.security.ec.common;

import java.security.spec.KeySpec;

/**
 * Specification for Ed public keys.
 */
public final class EdPublicKeySpec implements KeySpec {

  /** The encoded w. */
  private final byte[] w;

  /** The parameter spec. */
  private final EdParameterSpec params;

  /**
   * Instantiates a new EdPublicKeySpec.
   *
   * @param wP the encoded form of w.
   * @param params the parameter spec for this key.
   */
  public EdPublicKeySpec(final byte[] wP, final EdParameterSpec params) {
    // Stores the caller's array without copying it.
    this.w = wP;
    this.params = params;
  }

  /**
   * Returns the parameter spec.
   *
   * @return the parameter spec
   */
  public final EdParameterSpec getParams() {
    return params;
  }

  /**
   * Returns the encoded form of w.
   *
   * @return the encoded form of w
   */
  public final byte[] getW() {
    return w;
  }
}
