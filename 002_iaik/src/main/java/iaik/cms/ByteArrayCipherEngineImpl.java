/*
 * Encrypts or decrypts a whole byte array in one doFinal call on the cipher set up by initCipher.
 * Padding and block-size failures are turned into CMSCryptoException.
 */
package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class ByteArrayCipherEngineImpl extends AbstractCipherEngine 
  implements ByteArrayCipherEngine {

  public ByteArrayCipherEngineImpl() {
  }
  
  
  public byte[] cipher(byte[] content) throws CMSCryptoException {
    // initCipher must be called first.
    if (this.activeCipher == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }
    byte[] result;
    try {
      result = this.activeCipher.doFinal(content);
    } catch (BadPaddingException ex) {
      throw new CMSCryptoException("Padding error during cipher operation: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new CMSCryptoException("Illegal block size: " + ex.getMessage());
    }
    return result;
  }

}
