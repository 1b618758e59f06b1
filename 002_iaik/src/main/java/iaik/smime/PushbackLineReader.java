package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A line reader that buffers its own input so readLine() can tell a lone CR from CRLF and keep the
 * raw bytes of the last line for getBuffer().
 */
class PushbackLineReader extends LineInputStream {

  private static final byte[] CR_DELIMITER = { (byte)'\r' };
  private static final byte[] LF_DELIMITER = { (byte)'\n' };
  private static final byte[] CRLF_DELIMITER = { (byte)'\r', (byte)'\n' };

  private byte[] buffer;
  private int bufferPos;
  private int bufferCount;

  private int lineStart = 0;
  private int lineLength = 0;

  private byte[] lineDelimiter;

  private boolean eof;
  private boolean closed;
  private boolean growable;

  public PushbackLineReader(InputStream in, int bufferSize) {
    super(new PushbackInputStream(in));
    buffer = new byte[bufferSize];
    growable = true;
  }

  /**
   * Filll the buffer as much as possible.
   * @return The number of positions the buffer content was moved towards the buffer start.
   * @exception IOException on read error.
   */
  private int fillBuffer() throws IOException {
    if (eof) {
      return 0;
    }
    int offset = 0;
    int start = 0;
    if (bufferCount == 0) {
      // start at the beginning of the buffer again
      offset = bufferPos;
      bufferPos = 0;
      start = 0;
    } else {
      // we already have buffered content, so append to the content already filled
      start = bufferPos + bufferCount;
      // Unread data reaches the buffer end: it is either compacted to the front or, when it
      // already starts at the front, the buffer is doubled if growable.
      if (start == buffer.length) {
        // we are at the end of the buffer, check if we have to resize the buffer if data is left in the buffer already
        if (bufferPos == 0) {
          // we have to extend the buffer if growable flag is set
          if (growable) {
            int oldSize = buffer.length;
            byte[] newBuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, bufferPos, newBuffer, 0, oldSize);
            buffer = newBuffer;
          } else {
            return 0;
          }
        } else {
          // move the data to the beginning of the buffer
          System.arraycopy(buffer, bufferPos, buffer, 0, bufferCount);
          offset = bufferPos;
          bufferPos = 0;
          start = bufferCount;
        }
      }
    }

    int free = buffer.length - start;
    int bytesRead = in.read(buffer, start, free);
    if (bytesRead == -1) {
      eof = true;
    } else {
      bufferCount += bytesRead;
    }
    // The caller subtracts this shift from indexes it holds into the buffer, as readLine() does
    // with bufferStart.
    return offset;

  }

  void setGrowable(boolean growable) {
    this.growable = growable;
  }

  public int read() throws IOException {
    if (closed) {
      return -1;
    }
    int reallyRead = -1;
    if (!eof && bufferCount <= 0) {
      fillBuffer();
    }
    if (bufferCount > 0) {
      reallyRead = buffer[bufferPos++] & 0xFF;
      bufferCount--;
    }
    return reallyRead;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (closed) {
      return -1;
    }
    int reallyRead = -1;
    // Tops up the buffer when it holds fewer bytes than asked for, but may still return fewer than
    // len.
    if (!eof && (bufferCount <= 0 || bufferCount < len)) {
      fillBuffer();
    }
    if (bufferCount > 0) {
      int toCopy = bufferCount >= len ? len : bufferCount;
      System.arraycopy(buffer, bufferPos, b, off, toCopy);
      bufferPos += toCopy;
      bufferCount -= toCopy;
      reallyRead = toCopy;
    }
    return reallyRead;
  }

  public long skip(long n) throws IOException {
    if (n <= 0 || closed) {
      return 0;
    }
    int reallySkipped = 0;
    if (!eof && bufferCount <= 0) {
      fillBuffer();
    }
    if (bufferCount > 0) {
      // A skip larger than int range is capped before the cast.
      int toSkip = (int) Math.min(n, Integer.MAX_VALUE);
      reallySkipped = bufferCount >= toSkip ? toSkip : bufferCount;
      bufferPos += reallySkipped;
      bufferCount -= reallySkipped;
    }
    return reallySkipped;
  }

  public String readLine() throws IOException {
    if (!closed && !eof && bufferCount == 0) {
      fillBuffer();
    }
    if (closed || (eof && bufferCount == 0)) {
      return null;
    }
    lineDelimiter = null;
    int bufferStart = bufferPos;
    lineStart = bufferStart;
    lineLength = 0;
    int currentLineLength = 0;
    int delimiterLength = 0;
    while (true) {
      if (currentLineLength == bufferCount) {
        int offset = fillBuffer();
        bufferStart -= offset;
        // No further data: the line ends without a delimiter and getLineDelimiter() returns null.
        if (currentLineLength == bufferCount) {
          // no more data available
          break;
        }
      }
      byte currentByte = buffer[bufferStart + currentLineLength];
      if (currentByte == '\r') {
        if (currentLineLength + 1 == bufferCount) {
          // special case of CR being the last byte of the buffer
          delimiterLength = 1;
          // we have to check the next byte
          int nextByte = in.read();
          if (nextByte != -1) {
            if (nextByte == '\n') {
              // CRLF detected
              lineDelimiter = CRLF_DELIMITER;
            } else {
              // OK, found CR as end of line delimiter
              ((PushbackInputStream) in).unread(nextByte);
              lineDelimiter = CR_DELIMITER;
            }
          } else {
            // eof reached without reading more data; we have to assume a raw CR as delimiter
            lineDelimiter = CR_DELIMITER;
          }
        } else if (buffer[bufferStart + currentLineLength + 1] == '\n') {
          // CRLF detected
          delimiterLength = 2;
          lineDelimiter = CRLF_DELIMITER;
        } else {
          // found CR as end of line delimiter
          delimiterLength = 1;
          lineDelimiter = CR_DELIMITER;
        }
        break;
      } else if (currentByte == '\n') {
        // LF detected
        delimiterLength = 1;
        lineDelimiter = LF_DELIMITER;
        break;
      }
      currentLineLength++;
    }

    String line = Util.toASCIIString(buffer, bufferStart, currentLineLength);
    // A CRLF found across the buffer end counts only one delimiter byte here, because the LF came
    // straight from the underlying stream.
    bufferPos += currentLineLength + delimiterLength;
    bufferCount -= currentLineLength + delimiterLength;
    lineStart = bufferStart;
    lineLength = currentLineLength;
    return line;
  }

  public byte[] getLineDelimiter() {
    return lineDelimiter;
  }

  public byte[] getBuffer() throws IOException {
    byte[] lineBytes;
    if (closed) {
      lineBytes = new byte[0];
    } else {
      lineBytes = new byte[lineLength];
      System.arraycopy(buffer, lineStart, lineBytes, 0, lineLength);
    }
    return lineBytes;
  }

  public int available() throws IOException {
    int result = 0;
    if (!closed) {
      result = bufferCount;
      if (bufferCount <= 0 && !eof) {
        result = in.available();
      }
    }
    return result;
  }

  public void close() throws IOException {
    closed = true;
    bufferCount = 0;
    buffer = null;
    in.close();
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
