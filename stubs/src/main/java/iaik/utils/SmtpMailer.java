// Stand-in for an outside library class: sends a plain-text mail by speaking SMTP (RFC 5321) to
// the server given as "host" or "host:port" (port 25 by default).
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * setFrom replaces any earlier From line and puts it first, To and Cc each add a header line and a
 * recipient, and Bcc adds only a recipient. sendMail renders writeBody (which a subclass may
 * override) before it connects. It then sends the greeting check, HELO, MAIL FROM, one RCPT per
 * recipient, DATA, the dot-stuffed message with CRLF line ends, and QUIT, checking every reply
 * code. Any I/O failure is rethrown as an SmtpException.
 */
public class SmtpMailer {
  private final String host;
  private final int port;
  private String from;
  private final List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
  private final List<String> fields = new ArrayList<>();
  private String text = "";

  /** @param server the SMTP server, "host" or "host:port" */
  public SmtpMailer(String server) {
    int colon = server.lastIndexOf(':');
    host = colon > 0 ? server.substring(0, colon) : server;
    port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : 25;
  }

  private static String address(String personal, String email) {
    return personal == null || personal.isEmpty() ? "<" + email + ">" : "\"" + personal + "\" <" + email + ">";
  }

  public void setFrom(String personal, String email) {
    from = email;
    fields.removeIf(f -> f.startsWith("From: "));
    fields.add(0, "From: " + address(personal, email));
  }

  public void addTo(String personal, String email) {
    to.add(email);
    fields.add("To: " + address(personal, email));
  }

  public void addCc(String personal, String email) {
    cc.add(email);
    fields.add("Cc: " + address(personal, email));
  }

  public void addBcc(String personal, String email) {
    bcc.add(email);
  }

  /** Adds a header line as given. */
  public void addAdditionalField(String field) {
    fields.add(field);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Writes the message text. */
  protected void writeBody(PrintWriter writer) {
    writer.print(text);
    writer.flush();
  }

  private static String reply(BufferedReader in, int expected) throws IOException, SmtpException {
    String line;
    do {
      line = in.readLine();
      if (line == null)
        throw new SmtpException("SMTP server closed the connection");
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (!line.startsWith(String.valueOf(expected)))
      throw new SmtpException("SMTP server answered: " + line);
    return line;
  }

  private static void command(Writer out, BufferedReader in, String cmd, int expected)
      throws IOException, SmtpException {
    out.write(cmd + "\r\n");
    out.flush();
    reply(in, expected);
  }

  /** Sends the mail; true when the server accepted it. */
  public boolean sendMail() throws SmtpException {
    if (from == null || to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
      throw new SmtpException("Sender and at least one recipient required");
    StringWriter body = new StringWriter();
    writeBody(new PrintWriter(body));
    try (Socket s = new Socket(host, port)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      Writer out = new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
      reply(in, 220);
      command(out, in, "HELO " + InetAddress.getLocalHost().getHostName(), 250);
      command(out, in, "MAIL FROM:<" + from + ">", 250);
      for (List<String> l : List.of(to, cc, bcc))
        for (String r : l)
          command(out, in, "RCPT TO:<" + r + ">", 250);
      command(out, in, "DATA", 354);
      StringBuilder msg = new StringBuilder();
      for (String f : fields)
        msg.append(f).append("\r\n");
      msg.append("\r\n");
      for (String line : body.toString().split("\r\n|\r|\n", -1))
        msg.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
      out.write(msg.toString());
      command(out, in, ".", 250);
      command(out, in, "QUIT", 221);
      return true;
    } catch (IOException e) {
      throw new SmtpException("Cannot send mail to " + host + ":" + port + ": " + e.getMessage());
    }
  }
}
