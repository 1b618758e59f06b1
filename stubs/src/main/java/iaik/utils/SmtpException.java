// Stand-in for an outside library class (iaik.utils.SmtpException).
package iaik.utils;

public class SmtpException extends Exception {
}
