// Stand-in for an outside library class: an ASN.1 element held as encoding and/or decoded
// object, each derived from the other on demand.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.io.TeeInputStream;

public class ASN1 {
  private byte[] encoding;
  private ASN1Object object;

  public ASN1(byte[] encoding) throws CodingException {
    this.object = DerCoder.decode(encoding);
    this.encoding = encoding;
  }

  public ASN1(ASN1Object object) throws CodingException {
    this.object = object;
    try {
      this.encoding = DerCoder.encode(object);
    } catch (RuntimeException e) {
      throw new CodingException("Cannot encode " + object.getAsnType() + ": " + e.getMessage());
    }
  }

  /** Reads one element from the stream, keeping its exact encoding. */
  public ASN1(InputStream in) throws CodingException, IOException {
    ByteArrayOutputStream rec = new ByteArrayOutputStream();
    this.object = DerCoder.decode(new TeeInputStream(in, rec));
    this.encoding = rec.toByteArray();
  }

  public byte[] toByteArray() {
    if (encoding == null)
      encoding = DerCoder.encode(object);
    return encoding;
  }

  public ASN1Object toASN1Object() {
    if (object == null) {
      try {
        object = DerCoder.decode(encoding);
      } catch (CodingException e) {
        throw new IllegalStateException("Invalid encoding: " + e.getMessage(), e);
      }
    }
    return object;
  }

  /** Wipes and drops the held encoding. */
  public void clearByteArray() {
    if (encoding != null)
      java.util.Arrays.fill(encoding, (byte) 0);
    encoding = null;
  }

  /** Drops the held decoded object. */
  public void clearASN1Object() {
    object = null;
  }
}
