// Stand-in for an outside library class: unchecked exception for errors that should not occur.
package iaik.utils;

public class InternalErrorException extends RuntimeException {
  public InternalErrorException(String msg) {
    super(msg);
  }

  public InternalErrorException(Throwable cause) {
    super(cause == null ? null : cause.toString(), cause);
  }

  public InternalErrorException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
