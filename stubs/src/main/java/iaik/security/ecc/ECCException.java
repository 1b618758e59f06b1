// Stand-in for an outside library class (iaik.security.ecc.ECCException): a failure of the older
// elliptic-curve API (e.g. a point that does not decode onto the curve).
package iaik.security.ecc;

public class ECCException extends Exception {

  public ECCException(String message) {
    super(message);
  }
}
