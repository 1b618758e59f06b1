/*
 * Hashes data as it is read. getInputStream wraps the input in a DigestInputStream, created once
 * and reused, which updates the shared MessageDigest. getHash finishes the digest after reading.
 */
package iaik.cms;

import java.io.InputStream;
import java.security.DigestException;
import java.security.DigestInputStream;
import java.security.MessageDigest;

class InputStreamHashEngineImpl implements InputStreamHashEngine {

  private InputStream input;
  
  private MessageDigest digest;
  
  private DigestInputStream digestStream;

  public InputStreamHashEngineImpl(InputStream input, 
    MessageDigest messageDigest) 
  {
    this.input = input;
    this.digest = messageDigest;
  }
  
  
  public byte[] getHash() {
    // digest() resets the MessageDigest, so a second call covers only bytes read after the first
    // call.
    return this.digest.digest();
  }
  
  
  public byte[] getHash(int size) throws DigestException {
    byte[] result = new byte[size];
    this.digest.digest(result, 0, size);
    return result;
  }
  
  
  public InputStream getInputStream() {
    if (this.digestStream == null) {
      this.digestStream = new DigestInputStream(this.input, this.digest);
    }
    return this.digestStream;
  }

}
