// Stand-in for an outside library class (iaik.x509.ocsp.UnknownResponseException): signals an OCSP
// response whose response type is not the basic one, so that it cannot be decoded.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

public class UnknownResponseException extends CodingException {

  public UnknownResponseException(String message) {
    super(message);
  }
}
