/*
 * Hashes data as it is written. getOutputStream wraps the output in a DigestOutputStream, created
 * once and reused, which updates the shared MessageDigest.
 */
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

class OutputStreamHashEngineImpl implements OutputStreamHashEngine {

  private OutputStream output;
  
  private MessageDigest digest;
  
  private DigestOutputStream digestStream;

  public OutputStreamHashEngineImpl(OutputStream output, 
    MessageDigest messageDigest) 
  {
    this.output = output;
    this.digest = messageDigest;
  }
  
  
  public byte[] getHash() {
    return this.digest.digest();
  }
  
  
  public byte[] getHash(int size) throws DigestException {
    byte[] result = new byte[size];
    // Throws DigestException if size is below the digest length. For SHA-256, size must be at
    // least 32, and any bytes past 32 stay zero.
    this.digest.digest(result, 0, size);
    return result;
  }
  
  
  public OutputStream getOutputStream() {
    if (this.digestStream == null) {
      this.digestStream = new DigestOutputStream(this.output, this.digest);
    }
    return this.digestStream;
  }

}
