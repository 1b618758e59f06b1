// Stand-in for an outside library class: thrown when a distinguished name cannot be parsed or printed (RFC 2253).
package iaik.utils;

public class RFC2253NameParserException extends Exception {
  public RFC2253NameParserException(String msg) {
    super(msg);
  }
}
