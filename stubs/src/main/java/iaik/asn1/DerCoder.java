// Stand-in for an outside library class: DER/BER encoder and decoder for ASN1Object trees
// (high tag numbers, definite and indefinite lengths, constructed strings, implicit and
// explicit context-specific tags, encode listeners for streamed content).
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DerCoder {

  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encodeTo(obj, out);
    } catch (IOException e) {
      throw new iaik.utils.InternalErrorException("DER encoding failed: " + e.getMessage(), e);
    }
    return out.toByteArray();
  }

  public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
    try {
      write(obj, out, -1, -1, false);
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return decode(new ByteArrayInputStream(encoding));
    } catch (IOException e) {
      throw new CodingException("DER decoding failed: " + e.getMessage());
    }
  }

  public static ASN1Object decode(InputStream in) throws IOException, CodingException {
    return decode(in, false);
  }

  /** Decodes one ASN.1 object; with strict, indefinite lengths are refused. */
  public static ASN1Object decode(InputStream in, boolean strict) throws IOException, CodingException {
    int id = in.read();
    if (id < 0)
      throw new EOFException("No ASN.1 object to decode");
    return read(in, id, strict);
  }

  // ---------------------------------------------------------------- encoding

  static void write(ASN1Object o, OutputStream out, int cls, int tag, boolean forceIndef)
      throws IOException, CodingException {
    o.fire(-1);
    if (o instanceof CON_SPEC) {
      CON_SPEC c = (CON_SPEC) o;
      int t = cls < 0 ? c.asnType.tag : tag;
      int k = cls < 0 ? c.asnType.tagClass : cls;
      if (c.implicit) {
        write(c.value, out, k, t, c.indefinite_length || forceIndef);
        return;
      }
      cls = k;
      tag = t;
    }
    if (cls < 0) {
      cls = o.asnType.tagClass;
      tag = o.asnType.tag;
    }
    boolean cons = o.constructed() || (o instanceof CON_SPEC);
    if (!cons) {
      byte[] c = o.encodeContent();
      header(out, cls, false, tag, c.length);
      out.write(c);
      return;
    }
    if (o.indefinite_length || forceIndef) {
      header(out, cls, true, tag, -1);
      writeContent(o, out);
      out.write(0);
      out.write(0);
    } else {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      writeContent(o, b);
      header(out, cls, true, tag, b.size());
      b.writeTo(out);
    }
  }

  private static void writeContent(ASN1Object o, OutputStream out) throws IOException, CodingException {
    if (o instanceof CON_SPEC) {
      write(((CON_SPEC) o).value, out, -1, -1, false);
    } else if (o instanceof OCTET_STRING && o.content == null) {
      ((OCTET_STRING) o).writeSegments(out);
    } else if (o instanceof SET && ((SET) o).sort) {
      List<byte[]> enc = new ArrayList<>();
      for (int i = 0; i < o.content.size(); i++) {
        enc.add(encode(o.content.get(i)));
        o.fire(i);
      }
      enc.sort(DerCoder::compare);
      for (byte[] e : enc)
        out.write(e);
    } else {
      for (int i = 0; i < o.content.size(); i++) {
        write(o.content.get(i), out, -1, -1, false);
        o.fire(i);
      }
    }
  }

  static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < Math.min(a.length, b.length); i++)
      if (a[i] != b[i])
        return (a[i] & 0xff) - (b[i] & 0xff);
    return a.length - b.length;
  }

  static void header(OutputStream out, int cls, boolean cons, int tag, long len) throws IOException {
    int id = cls | (cons ? 0x20 : 0);
    if (tag < 31) {
      out.write(id | tag);
    } else {
      out.write(id | 0x1f);
      int n = 0;
      for (int t = tag; t > 0; t >>>= 7)
        n++;
      for (int i = n - 1; i >= 0; i--)
        out.write(((tag >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
    }
    if (len < 0) {
      out.write(0x80);
    } else if (len < 0x80) {
      out.write((int) len);
    } else {
      int n = 0;
      for (long l = len; l > 0; l >>>= 8)
        n++;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--)
        out.write((int) (len >>> (8 * i)));
    }
  }

  // ---------------------------------------------------------------- decoding

  static int readTag(InputStream in, int id) throws IOException {
    int tag = id & 0x1f;
    if (tag == 0x1f) {
      tag = 0;
      int b;
      do {
        b = in.read();
        if (b < 0)
          throw new EOFException("Unexpected end of ASN.1 tag");
        tag = (tag << 7) | (b & 0x7f);
      } while ((b & 0x80) != 0);
    }
    return tag;
  }

  /** Returns the length, or -1 for the indefinite form. */
  static long readLength(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0)
      throw new EOFException("Unexpected end of ASN.1 length");
    if (b < 0x80)
      return b;
    if (b == 0x80)
      return -1;
    int n = b & 0x7f;
    if (n > 8)
      throw new IOException("ASN.1 length too long");
    long len = 0;
    for (int i = 0; i < n; i++) {
      int c = in.read();
      if (c < 0)
        throw new EOFException("Unexpected end of ASN.1 length");
      len = (len << 8) | c;
    }
    return len;
  }

  static byte[] readFully(InputStream in, long len) throws IOException {
    if (len > Integer.MAX_VALUE - 8)
      throw new IOException("ASN.1 content too long");
    byte[] b = in.readNBytes((int) len);
    if (b.length != len)
      throw new EOFException("Unexpected end of ASN.1 content");
    return b;
  }

  /** Reads the rest of an element whose identifier octet has been read. */
  static ASN1Object read(InputStream in, int id, boolean strict) throws IOException, CodingException {
    int tag = readTag(in, id);
    long len = readLength(in);
    int cls = id & 0xc0;
    boolean cons = (id & 0x20) != 0;
    if (len < 0 && (strict || !cons))
      throw new CodingException("Indefinite length not allowed here");
    if (!cons) {
      byte[] c = readFully(in, len);
      if (cls == ASN.CONTEXT_SPECIFIC)
        return new CON_SPEC(tag, c);
      ASN1Object o = cls == ASN.UNIVERSAL_CLASS ? newUniversal(tag) : null;
      if (o == null)
        return new Raw(new ASN(tag, "[" + cls + ":" + tag + "]", cls), c);
      o.decodeContent(c);
      return o;
    }
    List<ASN1Object> comps = new ArrayList<>();
    if (len < 0) {
      for (int b; ; ) {
        b = in.read();
        if (b < 0)
          throw new EOFException("Missing end-of-contents");
        if (b == 0) {
          if (in.read() != 0)
            throw new CodingException("Invalid end-of-contents");
          break;
        }
        comps.add(read(in, b, false));
      }
    } else {
      ByteArrayInputStream sub = new ByteArrayInputStream(readFully(in, len));
      for (int b; (b = sub.read()) >= 0; )
        comps.add(read(sub, b, strict));
    }
    ASN1Object o;
    if (cls == ASN.CONTEXT_SPECIFIC) {
      o = new CON_SPEC(tag, comps);
    } else if (cls == ASN.UNIVERSAL_CLASS && tag == 16) {
      o = new SEQUENCE();
    } else if (cls == ASN.UNIVERSAL_CLASS && tag == 17) {
      o = new SET(false);
    } else if (cls == ASN.UNIVERSAL_CLASS && tag == 4) {
      o = new OCTET_STRING();
    } else if (cls == ASN.UNIVERSAL_CLASS && newUniversal(tag) != null) {
      // constructed form of a string type: join the segments
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (ASN1Object c : comps)
        b.write(DerCoder.encodeContentOf(c));
      o = newUniversal(tag);
      o.decodeContent(b.toByteArray());
      return o;
    } else {
      o = new Raw(new ASN(tag, "[" + cls + ":" + tag + "]", cls), null);
    }
    o.content = comps;
    o.indefinite_length = len < 0;
    return o;
  }

  static byte[] encodeContentOf(ASN1Object o) throws CodingException {
    if (o.content == null)
      return o.encodeContent();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (ASN1Object c : o.content)
      b.writeBytes(encodeContentOf(c));
    return b.toByteArray();
  }

  /** A new, empty object for the given universal tag, or null if the tag is not known. */
  static ASN1Object newUniversal(int tag) {
    switch (tag) {
      // In this stub a decoded BOOLEAN or ENUMERATED becomes the package-private Raw. The library
      // has its own BOOLEAN and ENUMERATED classes, so casts to those classes fail here.
      case 1: return new Raw(ASN.BOOLEAN, new byte[] { 0 });
      case 2: return new INTEGER();
      case 3: return new BIT_STRING();
      case 4: return new OCTET_STRING();
      case 5: return new NULL();
      case 6: return new ObjectID();
      case 10: return new Raw(ASN.ENUMERATED, new byte[] { 0 });
      case 12: return new UTF8String();
      case 16: return new SEQUENCE();
      case 17: return new SET();
      case 18: return new ASN1String.Str(ASN.NumericString);
      // In this stub PrintableString and the other types built as ASN1String.Str here decode to
      // that generic class. The library has a class of its own for PrintableString, so an
      // instanceof check or cast against it fails here.
      case 19: return new ASN1String.Str(ASN.PrintableString);
      case 20: return new ASN1String.Str(ASN.T61String);
      case 22: return new IA5String();
      case 23: return new ASN1String.Str(ASN.UTCTime);
      case 24: return new ASN1String.Str(ASN.GeneralizedTime);
      case 26: return new VisibleString();
      case 28: return new ASN1String.Str(ASN.UniversalString);
      case 30: return new BMPString();
      default: return null;
    }
  }

  /** An ASN.1 value of a type without its own class: keeps its content octets or components. */
  static final class Raw extends ASN1Object {
    byte[] octets;

    Raw(ASN type, byte[] octets) {
      asnType = type;
      this.octets = octets;
    }

    public Object getValue() {
      if (asnType.equals(ASN.BOOLEAN))
        return octets[0] != 0;
      if (asnType.equals(ASN.ENUMERATED))
        return new java.math.BigInteger(octets);
      return content != null ? content : octets;
    }

    byte[] encodeContent() {
      return octets;
    }

    void decodeContent(byte[] c) {
      octets = c;
    }
  }
}
