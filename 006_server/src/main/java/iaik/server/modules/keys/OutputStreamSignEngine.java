package iaik.server.modules.keys;

import java.io.OutputStream;

/**
 * Creates a signature value over the data written to an output stream.
 */
public interface OutputStreamSignEngine {

  /**
   * @return the output stream to which the data to sign must be written; the data is passed on to
   *         the wrapped stream.
   */
  public OutputStream getOutputStream();

  /**
   * @return the signature value over the data written so far.
   */
  public byte[] sign() throws SignatureValueCreationException;
}
