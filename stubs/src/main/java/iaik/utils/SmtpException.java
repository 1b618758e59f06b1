// Stand-in for an outside library class: thrown when sending mail over SMTP fails.
package iaik.utils;

public class SmtpException extends Exception {
  public SmtpException(String msg) {
    super(msg);
  }
}
