// Stand-in for an outside library class (iaik.security.md.SHAKEInputStream): a SHAKE extendable
// output function whose output is read as a stream; absorbing and squeezing are handed on to
// BouncyCastle's SHAKEDigest.
package iaik.security.md;

import java.io.InputStream;

import org.bouncycastle.crypto.digests.SHAKEDigest;

public abstract class SHAKEInputStream extends InputStream {

  private final SHAKEDigest shake;
  private final long outputLength;
  private long squeezed;

  /** @param outputLength number of bytes that can be read, or 0 for no limit */
  SHAKEInputStream(int bitLength, long outputLength) {
    shake = new SHAKEDigest(bitLength);
    this.outputLength = outputLength;
  }

  public void update(byte input) {
    shake.update(input);
  }

  public void update(byte[] input) {
    shake.update(input, 0, input.length);
  }

  public void update(byte[] input, int offset, int length) {
    shake.update(input, offset, length);
  }

  public int read() {
    byte[] one = new byte[1];
    return (read(one, 0, 1) < 1) ? -1 : (one[0] & 0xFF);
  }

  public int read(byte[] output, int offset, int length) {
    if (outputLength > 0 && length > 0) {
      length = (int) Math.min(length, outputLength - squeezed);
      if (length <= 0) {
        return -1;
      }
    }
    shake.doOutput(output, offset, length);
    squeezed += length;
    return length;
  }

  /** Starts a new hash: clears what was absorbed and squeezed. */
  public void reset() {
    shake.reset();
    squeezed = 0;
  }
}
