// Stand-in for an outside library class (iaik.utils.SmtpMailer).
package iaik.utils;

public class SmtpMailer {
}
