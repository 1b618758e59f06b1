// Stand-in for an outside library class: thrown when ASN.1 encoding or decoding fails.
package iaik.asn1;

public class CodingException extends Exception {
  public CodingException(String msg) {
    super(msg);
  }
}
