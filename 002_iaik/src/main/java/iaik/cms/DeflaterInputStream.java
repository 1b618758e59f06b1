/*
 * Compresses data while it is read. Bytes pulled from the wrapped stream into buffer are fed to
 * the Deflater, and read returns the deflated output. At end of source, finish() makes the
 * deflater flush its remaining output, and read returns -1 once it reports finished. After close,
 * read returns -1 and skip returns 0.
 */
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

class DeflaterInputStream extends FilterInputStream {

  private Deflater deflater;

  private byte[] buffer;

  private byte[] singleByteBuffer = new byte[] {
      0 };

  private boolean closed;

  public DeflaterInputStream(InputStream in, Deflater deflater, int bufferSize) {
    super(in);
    this.deflater = deflater;
    // A zero or negative size falls back to 2048 bytes.
    if (bufferSize > 0) {
      this.buffer = new byte[bufferSize];
    } else {
      this.buffer = new byte[2048];
    }
  }

  public int read() throws IOException {
    if (this.closed) {
      return -1;
    }
    int numRead = read(this.singleByteBuffer, 0, 1);
    if (numRead != -1) {
      numRead = this.singleByteBuffer[0] & 0xff;
    }
    return numRead;
  }

  public int read(byte[] buffer, int offset, int numBytes) throws IOException {
    if (this.closed) {
      return -1;
    }

    int numRead = 0;
    if (numBytes > 0) {
      while (true) {
        if (this.deflater.finished()) {
          return -1;
        }

        // fillInput returns -1 only at end of source. A 0 from the source leaves needsInput true,
        // so the loop asks again.
        if ((this.deflater.needsInput()) && (fillInput() == -1)) {

          if (this.deflater.finished()) {
            return -1;
          }
          this.deflater.finish();
        }

        // deflate can return 0 while it is still buffering input, so the loop keeps feeding input
        // until some output appears.
        numRead = this.deflater.deflate(buffer, offset, numBytes);
        if (numRead != 0) {
          break;
        }
      }
    }

    return numRead;
  }

  public long skip(long numBytes) throws IOException {
    if (this.closed) {
      return 0L;
    }

    long totalSkipped = 0L;

    byte[] skipBuffer = new byte[2048];
    while (totalSkipped < numBytes) {
      long skipped = numBytes - totalSkipped;
      int bytesToRead = skipBuffer.length;

      if (skipped < skipBuffer.length) {
        bytesToRead = (int) skipped;
      }
      skipped = read(skipBuffer, 0, bytesToRead);
      if (skipped == -1L) {
        break;
      }
      totalSkipped += skipped;
    }

    return totalSkipped;
  }

  public void close() throws IOException {
    this.closed = true;
    this.in.close();
    this.deflater = null;
    this.buffer = null;
  }

  private int fillInput() throws IOException {
    int numRead = this.in.read(this.buffer, 0, this.buffer.length);
    if (numRead > 0) {
      this.deflater.setInput(this.buffer, 0, numRead);
    }
    return numRead;
  }
}
