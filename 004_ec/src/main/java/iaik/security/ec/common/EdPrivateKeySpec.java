package iaik.security.ec.common;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Specification for Ed private keys.
 */
public final class EdPrivateKeySpec implements KeySpec {

  /** seed value. */
  private final transient byte[] seed;

  /** The parameter spec used. */
  private final EdParameterSpec params;

  /**
   * Creates an EdPrivateKeySpec with the given encoded private key.
   * 
   * @param seed
   *          The seed value.
   * @param params
   *          The parameter spec for the private key, needed for ASN.1
   *          encoding.
   */
  public EdPrivateKeySpec(final byte[] seed, final EdParameterSpec params) {
    // Stores the caller's array without copying it, so finalize zeroes that same array.
    this.seed = seed;
    this.params = params;
  }

  /**
   * Returns the keys seed value.
   * 
   * @return A byte array representation of the keys seed value.
   */
  public final byte[] getSeed() {
    return seed;
  }

  /**
   * Returns the keys parameter spec required for ASN.1 encoding.
   * 
   * @return the keys parameter spec.
   */
  public final EdParameterSpec getParams() {
    return params;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  @Override
  protected final void finalize() throws Throwable {
    // Zeroing the seed here also affects any EdPrivateKey built from this spec, because the array
    // is shared.
    if (seed != null) {
      /*
       * fill seed value with zeros
       */
      Arrays.fill(seed, (byte) 0);
    }
    super.finalize();
  }
}
