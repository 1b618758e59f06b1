package iaik.cms;

import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Stream cipher engine: de-/encrypts the data read through the returned stream with the active
 * cipher.
 */
class InputStreamCipherEngineBase extends AbstractCipherEngine
  implements InputStreamCipherEngine {

  public InputStream cipher(InputStream in, int blockSize) {
    if (this.activeCipher == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }
    // blockSize is ignored; the active cipher must already be initialized for the wanted
    // direction.
    return new CipherInputStream(in, this.activeCipher);
  }

}
