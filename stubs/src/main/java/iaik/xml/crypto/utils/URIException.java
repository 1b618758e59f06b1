// Stand-in for an outside library class (iaik.xml.crypto.utils.URIException): signals that a URI
// could not be built, carrying the cause.
package iaik.xml.crypto.utils;

public class URIException extends Exception {
  public URIException(Throwable cause) { super(cause); }
}
