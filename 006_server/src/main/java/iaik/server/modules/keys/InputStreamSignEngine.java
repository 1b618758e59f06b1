package iaik.server.modules.keys;

import java.io.InputStream;

/**
 * Creates a signature value over the data read from a wrapped input stream.
 */
public interface InputStreamSignEngine {

  /**
   * @return the input stream which, when read, feeds the data coming from the wrapped stream into
   *         the signature.
   */
  public InputStream getInputStream();

  /**
   * @return the signature value over the data read so far.
   */
  public byte[] sign() throws SignatureValueCreationException;
}
