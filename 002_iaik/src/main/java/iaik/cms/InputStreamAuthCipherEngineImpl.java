/*
 * Adds stored additional authenticated data and a MAC to the stream cipher engine base. getMac
 * reads the tag from the active cipher's parameters through
 * ByteArrayAuthCipherEngineImpl.extractMac.
 */
package iaik.cms;

class InputStreamAuthCipherEngineImpl extends InputStreamCipherEngineBase
  implements InputStreamAuthCipherEngine {

  private byte[] additionalAuthData;

  private byte[] mac;

  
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
