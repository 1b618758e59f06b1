package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.InputStreamCipherEngine;

import java.io.InputStream;

/**
 * Internal class to provide access to the internal cipher engine of an
 * {@link iaik.cms.EncryptedContentInfoStream}.
 * 
 */
class EncryptedContentStreamBase extends EncryptedContentInfoStream {

  /**
   * Constructor for internal use.
   * 
   * @param contentType
   *          the used content type.
   * @param in
   *          the input stream.
   */
  EncryptedContentStreamBase (ObjectID contentType, InputStream in) {
    super (contentType, in);
  }
  
  /**
   * Returns the corresponding cipher engine.
   * 
   * @return the <code>CipherEngine</code>.
   */
  InputStreamCipherEngine getCipherEngine () {
    // The cast assumes the cipher was set up as an InputStreamCipherEngine. A cipher that was
    // never set up yields null.
    return (InputStreamCipherEngine) this.cipher_;
  }

}
