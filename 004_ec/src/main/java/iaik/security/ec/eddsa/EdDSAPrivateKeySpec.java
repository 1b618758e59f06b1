package iaik.security.ec.eddsa;

import iaik.security.ec.common.EdParameterSpec;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Use this class to specify an EdDSA private key to be used for key
 * (de-)serialization via an EdDSA key factory.
 * 
 * @see EdDSAPrivateKey
 * @see EdDSAKeyFactory
 */
public final class EdDSAPrivateKeySpec implements KeySpec {

  /**
   * The private key bytes.
   */
  private final transient byte[] seed;

  /**
   * The curve parameter. Specifies the curve.
   */
  private final EdParameterSpec params;

  /**
   * C'tor.
   * 
   * @param seed the private key bytes - this will be cleared when the key spec
   *          is cleared by the GC.
   * @param params the curve parameters
   */
  public EdDSAPrivateKeySpec(byte[] seed, EdParameterSpec params) {
    // The seed array is stored by reference, so finalize zeroes the caller's array as well; keys
    // get a copy from getSeed.
    this.seed = seed;
    this.params = params;
  }

  /**
   * Returns the private key bytes
   * 
   * @return private key bytes.
   */
  public final byte[] getSeed() {
    return (seed != null) ? seed.clone() : null;
  }

  /**
   * Returns the curve parameters
   * 
   * @return the curve parameter
   */
  public final EdParameterSpec getParams() {
    return params;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#finalize()
   */
  @Override
  protected final void finalize() throws Throwable {
    // The seed is zeroed when this spec is garbage-collected, which also affects a caller still
    // sharing the array, but not keys built from this spec.
    if (this.seed != null)
      Arrays.fill(this.seed, (byte) 0);

    super.finalize();
  }

}
