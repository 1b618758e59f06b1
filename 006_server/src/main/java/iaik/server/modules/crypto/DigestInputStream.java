package iaik.server.modules.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hashes the bytes read through it and counts them; also tells whether the end of the wrapped
 * stream was reached and whether this stream was closed.
 */
class DigestInputStream extends FilterInputStream {

  /** The digest updated with every byte read. */
  protected MessageDigest digest_;

  /** Whether close() also closes the wrapped stream. */
  protected boolean closeWrapped_;

  protected int bytesHashed_;

  protected boolean atEOF_;

  protected boolean closed_;

  /**
   * @param in the stream to read from.
   * @param digest the digest to update.
   * @param closeWrapped whether closing this stream also closes the wrapped one.
   */
  DigestInputStream(InputStream in, MessageDigest digest, boolean closeWrapped) {
    super(in);
    digest_ = digest;
    closeWrapped_ = closeWrapped;
  }

  public int read() throws IOException {
    int b = in.read();
    // A negative result marks the end of the stream; the digest and the count only see real bytes.
    if (b < 0) {
      atEOF_ = true;
    } else {
      digest_.update((byte) b);
      bytesHashed_++;
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    // Only -1 marks EOF; a count of 0 updates nothing.
    if (n < 0) {
      atEOF_ = true;
    } else {
      digest_.update(b, off, n);
      bytesHashed_ += n;
    }
    return n;
  }

  /** Skipped bytes are read, so that they are hashed too. */
  public long skip(long n) throws IOException {
    // The buffer is capped at 8192 bytes. For example, n = 20000 reads 8192, 8192 and 3616 bytes,
    // all of them hashed. For n = 0 nothing is read.
    byte[] buf = new byte[(int) Math.min(n, 8192)];
    long skipped = 0;
    for (int r; skipped < n && (r = read(buf, 0, (int) Math.min(buf.length, n - skipped))) >= 0; ) {
      skipped += r;
    }
    return skipped;
  }

  /**
   * Marking is refused because reset() would replay bytes that were already hashed, so they would
   * be counted twice.
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Sets the closed flag even when the wrapped stream stays open.
   */
  public void close() throws IOException {
    closed_ = true;
    if (closeWrapped_) {
      in.close();
    }
  }

  public boolean isStreamAtEOF() {
    return atEOF_;
  }

  public boolean isStreamClosed() {
    return closed_;
  }

  public int getBytesHashed() {
    return bytesHashed_;
  }

  /**
   * Resets the byte counter.
   * @return the count before the reset.
   */
  public int clearBytesHashed() {
    int n = bytesHashed_;
    bytesHashed_ = 0;
    return n;
  }
}
