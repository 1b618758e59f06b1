// Stand-in for an outside library class: ASN.1 OCTET STRING; from bytes or from a stream, with a
// block size > 0 encoded as constructed, indefinite-length string of blocks read while encoding.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OCTET_STRING extends ASN1Object {
  private byte[] value = new byte[0];
  private InputStream stream;
  private int blockSize;

  public OCTET_STRING() {
    asnType = ASN.OCTET_STRING;
  }

  public OCTET_STRING(byte[] value) {
    this();
    this.value = value == null ? new byte[0] : value;
  }

  public OCTET_STRING(byte[] value, int blockSize) {
    this(value);
    setBlockSize(blockSize);
  }

  public OCTET_STRING(InputStream in) {
    this();
    stream = in;
  }

  public OCTET_STRING(InputStream in, int blockSize) {
    this(in);
    setBlockSize(blockSize);
  }

  private void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    indefinite_length = blockSize > 0;
  }

  boolean constructed() {
    return content != null || blockSize > 0;
  }

  public Object getValue() {
    try {
      return getWholeValue();
    } catch (IOException e) {
      throw new iaik.utils.InternalErrorException("Cannot read OCTET STRING content", e);
    }
  }

  /** The whole value, joined from the segments of a constructed encoding. */
  public byte[] getWholeValue() throws IOException {
    if (stream != null) {
      value = stream.readAllBytes();
      stream = null;
    }
    if (content != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (ASN1Object c : content)
        b.write(((OCTET_STRING) c).getWholeValue());
      return b.toByteArray();
    }
    return value;
  }

  public void setValue(Object v) {
    value = (byte[]) v;
    stream = null;
    content = null;
  }

  byte[] encodeContent() throws CodingException {
    try {
      return getWholeValue();
    } catch (IOException e) {
      throw new CodingException("Cannot read OCTET STRING content: " + e.getMessage());
    }
  }

  void decodeContent(byte[] c) {
    value = c;
  }

  /** Writes the blocks of a constructed OCTET STRING built from bytes or a stream. */
  void writeSegments(OutputStream out) throws IOException {
    InputStream in = stream != null ? stream : new ByteArrayInputStream(value);
    byte[] buf = new byte[blockSize];
    int n;
    while ((n = in.readNBytes(buf, 0, blockSize)) > 0) {
      DerCoder.header(out, 0, false, 4, n);
      out.write(buf, 0, n);
      if (n < blockSize)
        break;
    }
    stream = null;
  }

  public String toString() {
    if (stream != null)
      return "OCTET STRING: (stream)";
    return "OCTET STRING: " + iaik.utils.Util.toString((byte[]) getValue(), 0, Math.min(32, countBytes()))
        + (countBytes() > 32 ? "..." : "");
  }

  private int countBytes() {
    return ((byte[]) getValue()).length;
  }
}
