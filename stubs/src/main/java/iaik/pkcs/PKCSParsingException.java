// Stand-in for an outside library class (iaik.pkcs.PKCSParsingException): signals a PKCS structure
// that cannot be parsed.
package iaik.pkcs;

public class PKCSParsingException extends Exception {

  public PKCSParsingException(String message) {
    super(message);
  }
}
