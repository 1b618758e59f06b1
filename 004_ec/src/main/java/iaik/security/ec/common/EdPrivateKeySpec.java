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
    // Stores a private copy of the caller's array, so finalize zeroes only that copy.
    this.seed = (seed != null) ? seed.clone() : null;
    this.params = params;
  }

  /**
   * Returns the keys seed value.
   * 
   * @return A byte array representation of the keys seed value.
   */
  public final byte[] getSeed() {
    return (seed != null) ? seed.clone() : null;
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
    // Zeroing the seed here affects only this spec's own copy of the array.
    if (seed != null) {
      /*
       * fill seed value with zeros
       */
      Arrays.fill(seed, (byte) 0);
    }
    super.finalize();
  }
}
