package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 helpers for parsing encoded elements.
 */
class ASN1Support {

  private ASN1Support() {
  }

  /**
   * Decodes the given DER encoding.
   *
   * @exception CMSRuntimeException if the encoding cannot be decoded
   */
  static ASN1Object decode(byte[] encoded) {
    try {
      return DerCoder.decode(encoded);
    } catch (CodingException ex) {
      // Turns the checked CodingException into an unchecked one for callers without a throws
      // clause; the cause is kept.
      throw new CMSRuntimeException("Cannot decode: " + ex.getMessage(), ex);
    }
  }

  /**
   * Reads the next complete ASN.1 element from the stream and returns its encoding.
   */
  static byte[] readEncoded(InputStream in) throws CodingException, IOException {
    // Consumes one whole element from the stream.
    return new ASN1(in).toByteArray();
  }
}
