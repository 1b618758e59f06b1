// Stand-in for an outside library class: reads DER/BER structures from a stream step by step
// without reading ahead more than a tag. readSequence/readSet/readContextSpecific() return a
// stream over the element's contents (definite or indefinite length); reading on from the outer
// stream first skips what is left of such an inner stream. Read as a plain InputStream it yields
// the raw encoded bytes of its level (stopping at the level's end).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class DerInputStream extends FilterInputStream {
  private final DerInputStream parent;
  private long left = -1;             // definite inner stream: content bytes not yet taken
  private final boolean indef;        // inner stream of an indefinite-length element
  private int[] pb = new int[16];     // bytes looked at but not yet consumed
  private int pbn;
  private DerInputStream child;       // inner stream in use
  private boolean done;
  private InputStream octets;         // set for the contents stream of a constructed OCTET STRING
  private long opaque;                // raw reading of an indefinite level: bytes left of the element
  private int depth;                  // raw reading: open indefinite elements inside this level
  private int hid, htag;              // last read header
  private long hlen;
  private final InputStream src = new InputStream() {
    public int read() throws IOException {
      int b = take();
      if (b < 0)
        throw new EOFException("Unexpected end of DER data");
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return takeBlock(b, off, len);
    }
  };

  public DerInputStream(InputStream in) {
    super(in);
    parent = null;
    indef = false;
  }

  private DerInputStream(DerInputStream parent, long length) {
    super(parent);
    this.parent = parent;
    this.left = length;
    this.indef = length < 0;
    parent.child = this;
  }

  private DerInputStream(InputStream octets, boolean unused) {
    this(octets);
    this.octets = octets;
  }

  // ------------------------------------------------------------ byte source

  private int fetch() throws IOException {
    if (parent == null)
      return in.read();
    if (left == 0)
      return -1;
    int b = parent.take();
    if (b < 0)
      throw new EOFException("Unexpected end of DER data");
    if (left > 0)
      left--;
    return b;
  }

  private int take() throws IOException {
    if (pbn > 0) {
      int b = pb[0];
      System.arraycopy(pb, 1, pb, 0, --pbn);
      return b;
    }
    return fetch();
  }

  private int takeBlock(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (pbn > 0) {
      int n = Math.min(pbn, len);
      for (int i = 0; i < n; i++)
        b[off + i] = (byte) pb[i];
      System.arraycopy(pb, n, pb, 0, pbn -= n);
      return n;
    }
    if (parent == null)
      return in.read(b, off, len);
    if (left == 0)
      return -1;
    int n = parent.takeBlock(b, off, left > 0 ? (int) Math.min(len, left) : len);
    if (n < 0)
      throw new EOFException("Unexpected end of DER data");
    if (left > 0)
      left -= n;
    return n;
  }

  private int peek(int i) throws IOException {
    while (pbn <= i) {
      int b = fetch();
      if (b < 0)
        return -1;
      if (pbn == pb.length)
        pb = Arrays.copyOf(pb, pbn * 2);
      pb[pbn++] = b;
    }
    return pb[i];
  }

  private int need(int i) throws IOException {
    int b = peek(i);
    if (b < 0)
      throw new EOFException("Unexpected end of DER data");
    return b;
  }

  private void unread(int b) {
    if (pbn == pb.length)
      pb = Arrays.copyOf(pb, pbn * 2);
    System.arraycopy(pb, 0, pb, 1, pbn++);
    pb[0] = b;
  }

  // ------------------------------------------------------------ raw reading

  public int read() throws IOException {
    return readByte(this);
  }

  /** One byte read through the block read of the given stream. */
  private static int readByte(InputStream s) throws IOException {
    byte[] b = new byte[1];
    int n;
    while ((n = s.read(b, 0, 1)) == 0)
      ;
    return n < 0 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    finishChild();
    if (len == 0)
      return 0;
    if (!indef)
      return takeBlock(b, off, len);
    if (done)
      return -1;
    if (opaque == 0 && !scanHeader())
      return -1;
    int n = takeBlock(b, off, (int) Math.min(len, opaque));
    opaque -= n;
    return n;
  }

  /** Looks at the next header of an indefinite level; false at the level's end-of-contents. */
  private boolean scanHeader() throws IOException {
    int id = need(0);
    if (id == 0 && need(1) == 0) {
      if (depth == 0) {
        take();
        take();
        done = true;
        return false;
      }
      depth--;
      opaque = 2;
      return true;
    }
    int i = 1;
    if ((id & 0x1f) == 0x1f)
      while ((need(i++) & 0x80) != 0)
        ;
    int l = need(i++);
    long len = l;
    if (l == 0x80) {
      depth++;
      opaque = i;
      return true;
    }
    if (l > 0x80) {
      len = 0;
      for (int k = l & 0x7f; k > 0; k--)
        len = (len << 8) | need(i++);
    }
    opaque = i + len;
    return true;
  }

  public long skip(long n) throws IOException {
    byte[] b = new byte[4096];
    long s = 0;
    for (int r; s < n && (r = read(b, 0, (int) Math.min(b.length, n - s))) > 0; )
      s += r;
    return s;
  }

  public int available() throws IOException {
    return pbn + (parent == null ? in.available() : 0);
  }

  public boolean markSupported() {
    return false;
  }

  public void close() throws IOException {
    if (parent == null)
      in.close();
  }

  // ------------------------------------------------------------ structure

  private void finishChild() throws IOException {
    if (child != null) {
      DerInputStream c = child;
      child = null;
      c.skip(Long.MAX_VALUE);
      c.done = true;
    }
  }

  /** Skips inner streams and a partly raw-read element so that the next element can be read. */
  private void sync() throws IOException {
    finishChild();
    byte[] b = new byte[512];
    while (indef && !done && (opaque > 0 || depth > 0))
      read(b, 0, b.length);
  }

  private boolean atEnd() throws IOException {
    sync();
    if (done)
      return true;
    int b = peek(0);
    return b < 0 || (b == 0 && peek(1) == 0);
  }

  private void readHeader() throws IOException {
    if (atEnd())
      throw new EOFException("No more ASN.1 elements");
    hid = take();
    htag = DerCoder.readTag(src, hid);
    hlen = DerCoder.readLength(src);
    if (hlen < 0 && (hid & 0x20) == 0)
      throw new IOException("Indefinite length for primitive encoding");
  }

  private void expect(int tag, boolean constructed) throws IOException {
    readHeader();
    if ((hid & 0xc0) != 0 || htag != tag || (constructed && (hid & 0x20) == 0))
      throw new IOException("Unexpected ASN.1 tag " + hid + " (expected universal " + tag + ")");
  }

  private byte[] readContent() throws IOException {
    if ((hid & 0x20) != 0)
      throw new IOException("Unexpected constructed encoding");
    return DerCoder.readFully(src, hlen);
  }

  /** The tag number of the next element, or -1 at the end of this level. */
  public int nextTag() throws IOException {
    if (atEnd())
      return -1;
    int id = peek(0);
    int tag = id & 0x1f;
    if (tag == 0x1f) {
      tag = 0;
      for (int i = 1; ; i++) {
        int b = peek(i);
        if (b < 0)
          throw new EOFException("Unexpected end of ASN.1 tag");
        tag = (tag << 7) | (b & 0x7f);
        if ((b & 0x80) == 0)
          break;
      }
    }
    return tag;
  }

  public boolean nextIsContextSpecific() throws IOException {
    return !atEnd() && (peek(0) & 0xc0) == ASN.CONTEXT_SPECIFIC;
  }

  public boolean nextIsConstructed() throws IOException {
    return !atEnd() && (peek(0) & 0x20) != 0;
  }

  public DerInputStream readSequence() throws IOException {
    expect(16, true);
    return new DerInputStream(this, hlen);
  }

  public DerInputStream readSet() throws IOException {
    expect(17, true);
    return new DerInputStream(this, hlen);
  }

  /** Reads the header of an explicitly tagged element and returns a stream over its contents. */
  public DerInputStream readContextSpecific() throws IOException {
    readHeader();
    if ((hid & 0xc0) != ASN.CONTEXT_SPECIFIC || (hid & 0x20) == 0)
      throw new IOException("Next element is not explicitly context specific tagged");
    return new DerInputStream(this, hlen);
  }

  /**
   * Reads the tag of an implicitly tagged element and puts the given universal tag in its place;
   * returns the context-specific tag number.
   */
  public int readContextSpecific(int universalTag) throws IOException {
    if (atEnd())
      throw new EOFException("No more ASN.1 elements");
    int id = peek(0);
    if ((id & 0xc0) != ASN.CONTEXT_SPECIFIC)
      throw new IOException("Next element is not context specific");
    take();
    int tag = DerCoder.readTag(src, id);
    unread((id & 0x20) | universalTag);
    return tag;
  }

  public BigInteger readInteger() throws IOException {
    expect(2, false);
    byte[] c = readContent();
    if (c.length == 0)
      throw new IOException("Empty INTEGER encoding");
    return new BigInteger(c);
  }

  public ObjectID readObjectID() throws IOException {
    expect(6, false);
    ObjectID o = new ObjectID();
    try {
      o.decodeContent(readContent());
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
    return o;
  }

  public byte[] readOctetStringByteArray() throws IOException {
    expect(4, false);
    if ((hid & 0x20) == 0)
      return readContent();
    return new Octets(new DerInputStream(this, hlen)).readAllBytes();
  }

  /**
   * Reads the header of an OCTET STRING and returns its contents: a plain stream for the
   * primitive form, a DerInputStream over the joined segments for the constructed form (on
   * which readOctetString gives the plain stream).
   */
  @SuppressWarnings("unchecked")
  public <T extends InputStream> T readOctetString() throws IOException {
    if (octets != null)
      return (T) octets;
    expect(4, false);
    DerInputStream c = new DerInputStream(this, hlen);
    if ((hid & 0x20) == 0)
      return (T) new FilterInputStream(c) {
      };
    return (T) new DerInputStream(new Octets(c), true);
  }

  /** Reads the end-of-contents octets of this level if it has indefinite length. */
  public void readEOC() throws IOException {
    sync();
    if (done)
      return;
    boolean eoc = peek(0) == 0 && peek(1) == 0;
    if (eoc) {
      take();
      take();
      if (indef)
        done = true;
    } else if (indef) {
      throw new IOException("End-of-contents expected");
    }
  }

  /** The joined contents of the segments of a constructed OCTET STRING. */
  private static final class Octets extends InputStream {
    private final DerInputStream c;
    private Octets nested;
    private long seg;
    private boolean end;

    Octets(DerInputStream c) {
      this.c = c;
    }

    public int read() throws IOException {
      return readByte(this);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
        return 0;
      while (!end) {
        if (nested != null) {
          int n = nested.read(b, off, len);
          if (n >= 0)
            return n;
          nested = null;
        } else if (seg > 0) {
          int n = c.takeBlock(b, off, (int) Math.min(len, seg));
          if (n < 0)
            throw new EOFException("Unexpected end of OCTET STRING segment");
          seg -= n;
          return n;
        } else if (c.atEnd()) {
          c.readEOC();
          c.done = true;
          end = true;
        } else {
          c.readHeader();
          if ((c.hid & 0xc0) != 0 || c.htag != 4)
            throw new IOException("Invalid segment in constructed OCTET STRING");
          if ((c.hid & 0x20) != 0)
            nested = new Octets(new DerInputStream(c, c.hlen));
          else
            seg = c.hlen;
        }
      }
      return -1;
    }
  }
}
