package iaik.server.modules.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Hashes the bytes written through it and counts them; also tells whether this stream was
 * closed.
 */
class DigestOutputStream extends FilterOutputStream {

  /** The digest updated with every byte written. */
  protected MessageDigest digest_;

  /** Whether close() also closes the wrapped stream. */
  protected boolean closeWrapped_;

  protected int bytesHashed_;

  protected boolean closed_;

  /**
   * @param out the stream to write to.
   * @param digest the digest to update.
   * @param closeWrapped whether closing this stream also closes the wrapped one.
   */
  DigestOutputStream(OutputStream out, MessageDigest digest, boolean closeWrapped) {
    super(out);
    digest_ = digest;
    closeWrapped_ = closeWrapped;
  }

  public void write(int b) throws IOException {
    // The write comes before hashing, so if the write throws, the digest and the count stay
    // unchanged.
    out.write(b);
    digest_.update((byte) b);
    bytesHashed_++;
  }

  /**
   * Overridden so the array is passed on whole rather than byte by byte as FilterOutputStream
   * would; exactly len bytes are hashed.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    digest_.update(b, off, len);
    bytesHashed_ += len;
  }

  public void close() throws IOException {
    closed_ = true;
    if (closeWrapped_) {
      out.close();
    } else {
      // When the wrapped stream stays open, it is still flushed so the bytes written so far reach
      // it.
      out.flush();
    }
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
