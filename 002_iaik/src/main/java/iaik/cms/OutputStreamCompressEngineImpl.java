package iaik.cms;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Wraps the output in a compressing or decompressing stream, chosen by the mode.
 */
class OutputStreamCompressEngineImpl implements OutputStreamCompressEngine {

  private OutputStream stream;

  /**
   * @param mode 0 to compress, 1 to decompress
   */
  public OutputStreamCompressEngineImpl(OutputStream output, int mode) {
    // Only the two modes exist; any other value throws here, at construction, not on the first
    // write.
    if (mode == SecurityProvider.COMPRESS) {
      // Default Deflater, so the output is zlib-wrapped; closing the stream finishes it.
      this.stream = new DeflaterOutputStream(output);
    } else if (mode == SecurityProvider.DECOMPRESS) {
      this.stream = new InflaterOutputStream(output);
    } else {
      throw new IllegalArgumentException("Invalid compression mode ("
        + mode + "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
    }
  }

  public OutputStream getOutputStream() {
    return this.stream;
  }

}
