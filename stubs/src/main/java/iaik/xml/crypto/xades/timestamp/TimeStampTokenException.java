// Stand-in for an outside library class (iaik.xml.crypto.xades.timestamp.TimeStampTokenException):
// signals a time-stamp token that cannot be checked.
package iaik.xml.crypto.xades.timestamp;

public class TimeStampTokenException extends Exception {
  public TimeStampTokenException(String message, Throwable cause) { super(message, cause); }
}
