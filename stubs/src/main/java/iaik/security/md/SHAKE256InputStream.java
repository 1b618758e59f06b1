// Stand-in for an outside library class (iaik.security.md.SHAKE256InputStream): SHAKE256 output
// read as a stream (see SHAKEInputStream).
package iaik.security.md;

public class SHAKE256InputStream extends SHAKEInputStream {

  public SHAKE256InputStream() {
    super(256, 0);
  }

  /** @param outputLength the number of output bytes that can be read */
  public SHAKE256InputStream(int outputLength) {
    super(256, outputLength);
  }
}
