package iaik.server.modules.crypto;

import java.io.InputStream;

/**
 * Verifies a signature value over the data read from a wrapped input stream.
 */
public interface InputStreamVerifyEngine {

  /**
   * @return the input stream which, when read, feeds the data coming from the wrapped stream into
   *         the verification.
   */
  public InputStream getInputStream();

  /**
   * Verifies the signature value over the data read so far.
   *
   * @param signatureValue the signature value to verify. Must not be null.
   * @return <code>true</code> if the signature value is valid, <code>false</code> otherwise.
   */
  public boolean verify(byte[] signatureValue);
}
