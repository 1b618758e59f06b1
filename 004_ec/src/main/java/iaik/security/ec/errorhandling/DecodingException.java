package iaik.security.ec.errorhandling;

/**
 * Thrown when an encoded point, key or signature cannot be decoded.
 */
public final class DecodingException extends Exception
{
  /**
   * Fixed so serialized instances stay readable while the class adds no fields of its own.
   */
  private static final long serialVersionUID = 1L;

  public DecodingException(final String message) {
    super(message);
  }

  public DecodingException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
