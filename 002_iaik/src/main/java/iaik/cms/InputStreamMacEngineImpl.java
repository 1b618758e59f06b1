/*
 * Computes a MAC over the data as it is read. getInputStream wraps the input and the shared Mac in
 * a MacInputStream, created once and reused. getMac calls doFinal, which resets the Mac.
 */
package iaik.cms;

import iaik.utils.MacInputStream;

import java.io.InputStream;

import javax.crypto.Mac;

class InputStreamMacEngineImpl implements InputStreamMacEngine {

  private InputStream input;
  
  private Mac mac;
  
  private MacInputStream macStream;

  public InputStreamMacEngineImpl(InputStream input, 
    Mac mac) 
  {
    this.input = input;
    this.mac = mac;
  }
  
  
  public byte[] getMac() {
    return this.mac.doFinal();
  }
  
  
  public InputStream getInputStream() {
    if (this.macStream == null) {
      this.macStream = new MacInputStream(this.input, this.mac);
    }
    return this.macStream;
  }

}
