package iaik.server.modules.crypto;

import java.io.OutputStream;

/**
 * Verifies a signature value over the data written to an output stream.
 */
public interface OutputStreamVerifyEngine {

  /**
   * @return the output stream to which the data to verify must be written; the data is passed on
   *         to the wrapped stream.
   */
  public OutputStream getOutputStream();

  /**
   * Verifies the signature value over the data written so far.
   *
   * @param signatureValue the signature value to verify. Must not be null.
   * @return <code>true</code> if the signature value is valid, <code>false</code> otherwise.
   */
  public boolean verify(byte[] signatureValue);
}
