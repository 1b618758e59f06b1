package iaik.security.ec.common;

/**
 * A key for EdDSA or X25519/X448, with its parameters as {@link EdParameterSpec}.
 */
public interface EdKey extends ECKey {

  /**
   * Narrowed again; the covariant return requires EdParameterSpec to extend ECParameterSpec.
   */
  @Override
  EdParameterSpec getParams();
}
