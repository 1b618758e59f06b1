/*
 * Wraps an input stream so that reading it either compresses the data with a DeflaterInputStream
 * or decompresses it with an InflaterInputStream, depending on the mode given at construction.
 */
package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class InputStreamCompressEngineImpl implements InputStreamCompressEngine {

  private InputStream stream;
  
  /**
   * @param mode 0 to compress, 1 to decompress
   * @param bufferSize the buffer size to use; a default is used if not positive
   */
  public InputStreamCompressEngineImpl(InputStream input, int mode, 
    int bufferSize) 
  {
    // A null input leaves stream null, so getInputStream returns null, and the mode is not checked
    // in that case.
    if (input != null) {
      if (mode == SecurityProvider.COMPRESS) {
        this.stream = new DeflaterInputStream(input, new Deflater(), bufferSize);
      } else if (mode == SecurityProvider.DECOMPRESS) {
        // A non-positive size uses InflaterInputStream's own default buffer.
        if (bufferSize <= 0) {
          this.stream = new InflaterInputStream(input);
        } else {
          this.stream = new InflaterInputStream(input, new Inflater(), bufferSize);
        }
      } else {
        throw new IllegalArgumentException("Invalid compression mode ("
          + mode + "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
      }
    }
  }
  
  
  public InputStream getInputStream() {
    return this.stream;
  }

}
