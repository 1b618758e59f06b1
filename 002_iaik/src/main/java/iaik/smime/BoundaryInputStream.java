package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads one MIME body part up to the next boundary line and then reports end of stream. The CRLF
 * before the boundary belongs to the delimiter and is never returned.
 */
class BoundaryInputStream extends FilterInputStream {

  private static final byte[] CRLF = { (byte)'\r', (byte)'\n' };

  /**
   * Buffer data for boundary matching.
   */
  private byte[] buffer;
  private int bufferPos;
  private int bufferEnd;

  private boolean boundaryReached;
  private boolean closed;

  private byte[] singleByte;

  private byte[] lineDelimiter = CRLF;

  /**
   * The boundary to search AFTER each CRLF sequence
   */
  private byte[] boundary;

  public BoundaryInputStream(LineInputStream in, String boundary) {
    super(in);

    // search for CRLF--\r\n--+boundary
    this.boundary = Util.toASCIIBytes("\r\n--" + boundary);

    // Holds the line break plus the partly matched boundary bytes so they can be returned as data
    // if the match fails.
    buffer = new byte[this.boundary.length + 2];
    // bufferPos greater than bufferEnd marks the buffer as empty; bufferPos == bufferEnd instead
    // means one pushed-back byte waits at buffer[bufferPos].
    bufferPos = 1;
    bufferEnd = 0;

    boundaryReached = false;
    singleByte = new byte[1];
  }

  /**
   * Match the boundary after a line break was read.
   * @param next The byte just after the line break
   * @param b The given buffer.
   * @param off The offset to fill.
   * @param len The number of bytes to fill.
   * @return The number of bytes read ok.
   * @exception IOException
   */
  private int matchBoundary(byte next, byte[] b, int off, int len)
    throws IOException {

    int read = 0;
    // we reached CRLF and match the "--+boundary" then
    bufferEnd = 0;
    // Index 0 and 1 hold the line break, matching the leading "\r\n" of the boundary; a bare CR or
    // LF puts its byte at index 1 with bufferPos 1, so only that one byte is replayed.
    int i = 2; // the line break occupies the first two buffer positions
    for (i=2; i < boundary.length; i++) {
      buffer[i] = next; // one more char

      if (next != boundary[i]) {
        // not the boundary --> we have the current buffer content
        // plus the read data
        bufferEnd = i;
        read = drainBuffer(b, off, len);
        break;
      }
      int intNext = in.read();
      if (intNext == -1) { // EOF reached
        boundaryReached = true;
        throw new EOFException("Unexpected EOF during reading boundary!");
      }
      next = (byte)intNext;
    }

    // final check if the boundary was completely read
    if (i == boundary.length) {
      // read till end of line (skip any epilogue)!
      ((LineInputStream)in).readLine();
      boundaryReached = true;
    }
    return read;
  }

  /**
   * Drain buffer into given buffer.
   * @param b The given buffer.
   * @param off The offset to fill.
   * @param len The number of bytes to fill.
   * @return The number of bytes read ok.
   */
  private int drainBuffer(byte[] b, int off, int len) {
    int n = bufferEnd - bufferPos;
    if (n > 0) {
      n = Math.min(len, n);
      System.arraycopy(buffer, bufferPos, b, off, n);
      bufferPos += n;
    } else {
      n = 0;
    }
    return n;
  }

  private byte nextByte() throws IOException {
    byte next;
    if (bufferPos == bufferEnd) {
      next = buffer[bufferPos]; // intCurByte;
      bufferPos = 1;
      bufferEnd = 0;
    } else {
      int intCurByte = in.read();
      if (intCurByte == -1) {
        boundaryReached = true;
        throw new EOFException("Unexpetced EOF without reaching boundary!");
      }
      next = (byte)intCurByte;
    }
    return next;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (closed) {
      return -1;
    }
    int pos = off;
    // first drain buffer content
    pos += drainBuffer(b, off, len);
    int l = Math.min(off + len, b.length);
    byte curByte = -1;
    // bufferPos: next position of unread bytes;
    if (pos < l && !boundaryReached) {
      // start the reading!
      curByte = nextByte();
      while (!boundaryReached) {
        // curByte is CR/LF maybe; may be it is the containing boundary
        if (curByte == '\r') {
          // read the next byte
          curByte = nextByte();
          if (curByte == '\n') {
            // found '\r\n' (CRLF) sequence...
            // now check for '--' (DASHDASH) sequence
            buffer[0] = (byte)'\r';
            buffer[1] = (byte)'\n';

            curByte = nextByte(); // candidate for first byte after boundary
            bufferPos = 0;
            // not fill curByte into buffer before recognition of boundary.
            pos += matchBoundary(curByte, b, pos, l - pos);
          } else {
            buffer[1] = (byte)'\r';
            // curByte filled buffer
            bufferPos = 1;
            pos += matchBoundary(curByte, b, pos, l - pos);
          }
        } else if (curByte == '\n') {
          // process bare LF
          buffer[1] = (byte)'\n';
          curByte = nextByte();
          bufferPos = 1;
          pos += matchBoundary(curByte, b, pos, l - pos);
        } else {
          b[pos++] = curByte;
        }
        if (boundaryReached || pos >= l) {
          break;
        }
        curByte = nextByte();
      } // of while
    } // if pos to read != 0

    int read = pos - off;
    // A zero-length read still returns 0 rather than -1 as long as a byte was processed.
    return (read > 0 || curByte != -1) ? read : -1;
  }

  public int read() throws IOException {
    if (closed) {
      return -1;
    }
    // try to read a single byte (thread-synchronously)
    synchronized (singleByte) {
      int bytesRead = 0;
      // read(byte[],...) may return 0 when only delimiter bytes were consumed, so it is retried
      // until real data or end of stream.
      while ((bytesRead = read(singleByte, 0, 1)) == 0) {
        // retry until a byte or EOF is read
      }
      return (bytesRead > 0) ? (int)(singleByte[0] & 0xFF) : bytesRead;
    }
  }

  public long skip(long n) throws IOException {
    if (closed) {
      return 0L;
    }
    // the buffer where to read in to
    int bytesToRead = 2048;
    byte[] buf = new byte[bytesToRead];
    long skipped = 0;
    long bytesRead;
    while (skipped < n) {
      long bytesToSkip = n - skipped;
      bytesToRead = 2048;
      if (bytesToSkip < bytesToRead) {
        bytesToRead = (int)bytesToSkip;
      }
      bytesRead = read(buf, 0, bytesToRead);
      if (bytesRead == -1) { // EOF reached?
        break;
      }
      skipped += bytesRead;
    }
    return skipped;
  }

  public void close() throws IOException {
    closed = true;
    in.close();
    buffer = null;
  }

  public void mark(int readLimit) {
    // ignore
  }

  public boolean markSupported() {
    return false;
  }

  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }
}
