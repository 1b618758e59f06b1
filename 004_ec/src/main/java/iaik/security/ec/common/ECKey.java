package iaik.security.ec.common;

/**
 * An elliptic curve key of this library, with its domain parameters as {@link ECParameterSpec}.
 */
public interface ECKey extends java.security.interfaces.ECKey {

  /**
   * Narrowed so callers get this library's ECParameterSpec without a cast.
   */
  @Override
  ECParameterSpec getParams();

  /** The key length in bits. */
  int getKeyLength();
}
