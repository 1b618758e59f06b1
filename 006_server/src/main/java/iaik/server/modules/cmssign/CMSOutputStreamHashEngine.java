/*
 * Adapts the crypto module's hash engine to the CMS library's OutputStreamHashEngine interface by
 * passing each call unchanged to the wrapped engine, so the CMS code hashes whatever is written to
 * the module's stream.
 */
package iaik.server.modules.cmssign;

import iaik.cms.OutputStreamHashEngine;

import java.io.OutputStream;
import java.security.DigestException;

class CMSOutputStreamHashEngine implements OutputStreamHashEngine {

  private iaik.server.modules.crypto.OutputStreamHashEngine outputStreamHashEngine_;
  
  public CMSOutputStreamHashEngine(iaik.server.modules.crypto.OutputStreamHashEngine osh) {
    outputStreamHashEngine_ = osh;
  }
  
  public byte[] getHash() {
    return outputStreamHashEngine_.getHash();
  }

  public byte[] getHash(int length) throws DigestException {
    return outputStreamHashEngine_.getHash(length);
  }

  public OutputStream getOutputStream() {
    return outputStreamHashEngine_.getOutputStream();
  }

}
