package iaik.security.ec.eddsa;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class represents an instance of the context parameter of the EdDSA scheme.
 * 
 * @see EdDSASignature
 */
public final class EdDSAContext implements AlgorithmParameterSpec {

  /**
   * The array is kept as given, not copied, so later changes by the caller show through getContext
   * and getLength.
   */
  private final byte[] context;

  /**
   * Creates a new instance where the context has length 0.
   */
  public EdDSAContext() {
    this(new byte[0]);
  }

  /**
   * Creates a new context instance with the given context value.
   * 
   * @param context the bytes of the context
   * @throws NullPointerException if {@code context} is {@code null}
   * @throws IllegalArgumentException if the length of {@code context} is bigger than 255.
   */
  public EdDSAContext(byte[] context) {
    if (context == null) throw new NullPointerException("context is null");

    // A context of at most 255 bytes lets its length fit in one unsigned byte.
    if (context.length > 255) throw new IllegalArgumentException("Context too large!");

    this.context = context;
  }

  /**
   * Returns the context bytes.
   * 
   * @return the context bytes of this instance
   */
  public final byte[] getContext() {
    return context;
  }

  /**
   * Returns the number of bytes of the context.
   * 
   * @return length of the context
   */
  public final int getLength() {
    return context.length;
  }

}
