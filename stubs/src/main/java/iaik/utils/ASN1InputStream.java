// Stand-in for an outside library class: yields the DER bytes of an ASN.1 structure that is
// given either as DER or as Base64/PEM text.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class ASN1InputStream extends FilterInputStream {
  public ASN1InputStream(InputStream in) throws IOException {
    super(select(in));
  }

  private static InputStream select(InputStream in) throws IOException {
    PushbackInputStream p = new PushbackInputStream(in, 1);
    int first = p.read();
    if (first >= 0)
      p.unread(first);
    if (first < 0 || first == 0x30 || first < 0x20 || first > 0x7e)
      return p; // DER
    // text: PEM (lines between "-----BEGIN" and "-----END") or plain Base64
    StringBuilder b64 = new StringBuilder();
    for (String line : new String(p.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r?\n|\r"))
      if (!line.startsWith("-----"))
        b64.append(line.trim());
    return new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(b64.toString()));
  }
}
