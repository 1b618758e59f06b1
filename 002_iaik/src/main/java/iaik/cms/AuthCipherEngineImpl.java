/*
 * Keeps additional authenticated data and a MAC beside the inherited cipher. getMac does not
 * return the stored mac field; it reads the tag from the active cipher's parameters through
 * ByteArrayAuthCipherEngineImpl.extractMac.
 */
package iaik.cms;

import javax.crypto.Cipher;

class AuthCipherEngineImpl extends AbstractCipherEngine 
  implements AuthCipherEngine {

  private byte[] additionalAuthData;

  private byte[] mac;

  public AuthCipherEngineImpl() {
  }
  
  
  public Cipher getCipher() {
    return this.activeCipher;
  }
  
  public void setAdditionalAuthData(byte[] aad) {
    this.additionalAuthData = aad;
  }
  
  public byte[] getAdditionalAuthData() {
    return this.additionalAuthData;
  }
  
  public byte[] getMac() throws CMSCryptoException {
    byte[] result = ByteArrayAuthCipherEngineImpl.extractMac(this.activeCipher);
    return result;
  }
  
  public void setMac(byte[] mac) {
    this.mac = mac;
  }
  

}
