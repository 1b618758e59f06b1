// Stand-in for an outside library interface: called by the DER encoder when it reaches the
// ASN.1 object (or component) the listener was registered on, so the listener can fill it in.
package iaik.asn1;

public interface EncodeListener {
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
