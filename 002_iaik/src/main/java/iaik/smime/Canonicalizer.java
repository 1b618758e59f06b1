package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings the signed part of a multipart/signed message into canonical form, when it is
 * written (to be hashed and sent) and when it is read back (to be hashed and verified).
 *
 * @see SMimeParameters#setCanonicalizer(Canonicalizer)
 */
public interface Canonicalizer {

  /**
   * Returns a stream of the canonical bytes of the body part that follows in the given line
   * stream, up to (not including) the line break before the next boundary line. The line stream
   * is left behind the boundary line.
   *
   * @param in the line stream, positioned at the start of the body part
   * @param boundary the boundary parameter of the multipart/signed content type
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary);

  /**
   * Returns a stream that writes the canonical form of a body part to the given stream.
   *
   * @param out the stream to write to
   * @param contentType the Content-Type of the body part
   * @param contentEncoding the Content-Transfer-Encoding of the body part, may be null
   */
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType,
      String contentEncoding);
}
