package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class writes an indefinite length constructed OCTET STRING in ASN.1 encoding, optionally wrapped into a context specific
 * tag. Every write call is written directly to the underlying stream as a definite length OCTET STRING segment.
 * <p>
 * <code>OCTET STRING ::= &lt;length&gt; octet[0..length]</code>
 */
public class DataOutputStream extends OutputStream {

  /**
   * The underlying stream.
   */
  private OutputStream out;

  /**
   * Has the runtime encoding header being written?
   */
  private boolean headerWritten;

  /**
   * Tag number of the context specific wrapper; -1 for no wrapper.
   */
  private int length;

  /**
   * If set, the context specific tag directly holds the OCTET STRING segments and is closed by a single end-of-contents.
   */
  private boolean singleEoc;

  /**
   * Should the undelying stream being closed if this one is closed.
   */
  private boolean closeUnderlying;

  /**
   * Construct an DataOutputStream without context specific wrapper on the given stream.
   *
   * @param out
   *          The underlying stream where the encoded data is to be written
   */
  public DataOutputStream(OutputStream out) {
    this(out, true, -1, false);
  }

  /**
   * Construct an DataOutputStream without context specific wrapper on the given stream.
   *
   * @param out
   *          The underlying stream where the encoded data is to be written
   * @param closeUnderlying
   *          whether the underlying stream is closed when this one is closed
   */
  public DataOutputStream(OutputStream out, boolean closeUnderlying) {
    this(out, closeUnderlying, -1, false);
  }

  /**
   * Construct an DataOutputStream on the given stream.
   *
   * @param out
   *          The underlying stream where the encoded data is to be written
   * @param closeUnderlying
   *          whether the underlying stream is closed when this one is closed
   * @param length
   *          the tag number of the context specific wrapper, or -1 for none
   * @param singleEoc
   *          whether the context specific tag directly holds the OCTET STRING segments
   */
  DataOutputStream(OutputStream out, boolean closeUnderlying, int length, boolean singleEoc) {
    this.out = out;
    this.closeUnderlying = closeUnderlying;
    this.length = length;
    this.singleEoc = singleEoc;
  }

  /**
   * Writes the specified byte to this output stream. The byte to be written is the eight low-order bits of the argument
   * <code>b</code>. The 24 high-order bits of <code>b</code> are ignored.
   *
   * @param b
   *          the byte.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    // Only the low 8 bits are kept, as OutputStream requires.
    write(new byte[] {(byte) (b & 0xff) }, 0, 1);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this output stream.
   *
   * @param b
   *          the data.
   * @param off
   *          the start offset in the data.
   * @param len
   *          the number of bytes to write.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    writeHeader();

    // each chunk is written as a definite length OCTET STRING segment:
    // - tag 4 (OCTET STRING)
    // - length
    // - byte value from b

    if (len > 0) {
      out.write(4);

      // Short form: lengths 0 to 127 fit in one byte, for example 100 becomes 0x64.
      if ((len >= 0) && (len <= 127)) {
        out.write(len);
      } else {
        int lengthBytes = 1;
        byte[] encodedLen = new byte[5];

        // Leading zero bytes are skipped and index 0 is kept free for the count. For example, len
        // 300 (0x012C) gives 82 01 2C, and 3 bytes are written.
        for (int i = 3; i >= 0; i--) {
          byte byte2write = (byte) (len >>> (i * 8));
          if ((byte2write != 0) || (lengthBytes != 1)) {
            encodedLen[lengthBytes++] = byte2write;
          }
        }

        // long form: high bit set, low bits hold the number of length bytes
        encodedLen[0] = (byte) ((lengthBytes - 1) | 0x80);
        out.write(encodedLen, 0, lengthBytes);
      }

      out.write(b, off, len);
    }
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array to this output stream. The general contract for
   * <code>write(b)</code> is that it should have exactly the same effect as the call <code>write(b, 0, b.length)</code>.
   *
   * @param b
   *          the data.
   * @exception IOException
   *              if an I/O error occurs.
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes the header if not yet done and flushes the underlying stream.
   *
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void flush() throws IOException {
    // Writing the header here means a flush before any data still starts a valid encoding.
    writeHeader();
    out.flush();
  } // flush()

  /**
   * Closes the output stream by writing the end-of-contents octets. The underlying stream is closed, too, if so configured.
   *
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void close() throws IOException {
    // The header comes first, so closing without writes still yields a complete empty string: 24
    // 80 00 00 without a wrapper.
    writeHeader();
    // EOC for the octet string representation!
    out.write(new byte[] {0x00, 0x00});
    // Without singleEoc the header opened two indefinite-length tags, so each needs its own
    // end-of-contents.
    if ((length >= 0) && !singleEoc) {
      // additional EOC for the context specific wrapper
      out.write(new byte[] {0x00, 0x00});
    }
    
    if (closeUnderlying) {
      out.close();
    }
  } // close()

  /**
   * Writes the tag and length header once, before any content.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      headerWritten = true;
      // 0xA0 marks a context-specific constructed tag. Tag numbers above 30 put 31 in the low bits
      // and follow it with more bytes; for example, tag 5 gives 0xA5.
      int head = (length < 0) ? -1 : 0xa0
          | ((length <= 30) ? length : 31);
      if (head == -1) {
        // constructed indefinite length OCTET STRING only
        out.write(new byte[] {0x24, (byte) 0x80});
      } else {
        if (length > 30) {
          out.write(head);
          // high tag number form: base 128 digits, all but the last with the high bit set
          byte[] lenBytes = new byte[5];
          int len = length;
          int lenPtr = lenBytes.length;
          // Base 128 digits are filled from the end. For example, tag 200 gives 0x81 0x48.
          while (len != 0) {
            lenBytes[--lenPtr] = (byte) ((len & 0x7F) | 0x80);
            len >>>= 7;
          }
          
          // The continuation bit is cleared on the final digit only.
          lenBytes[lenBytes.length - 1] &= 0x7F;
          out.write(lenBytes, lenPtr, lenBytes.length - lenPtr);
        } else {
          out.write(head);
        }
        // With singleEoc the segments follow A0 80 directly; otherwise an inner 24 80 constructed
        // OCTET STRING is opened as well.
        if (singleEoc) {
          out.write(new byte[] {(byte) 0x80});
        } else {
          out.write(new byte[] {
              (byte) 0x80, 0x24, (byte) 0x80});
        }
      }
    }
  }
}
