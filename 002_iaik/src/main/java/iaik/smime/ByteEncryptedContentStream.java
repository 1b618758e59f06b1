package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;
import iaik.cms.InputStreamCipherEngine;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Internal implementation of an encrypted content info whose content is
 * encrypted from a byte array.
 * 
 */
class ByteEncryptedContentStream extends EncryptedContentStreamBase {

  /* The content to be encrypted. */
  private byte[] data;

  /**
   * Constructor for internal use.
   * 
   * @param contentType
   *          the used content type.
   * @param in
   *          the input stream.
   */
  ByteEncryptedContentStream (ObjectID contentType, InputStream in) {
    super (contentType, in);
  }
  
  /**
   * Set the content to be encrypted.
   * 
   * @param content
   *          the values to be encrypted.
   */
  void setData (byte[] content) {
    this.data = content;
  }
 
  /**
   * Converts this object into an <code>ASN1Object</code> representation.
   * 
   * @return the <code>ASN1Object</code> representing this object.
   * @exception CMSException
   *              if not all necessary field have been set or the encryption
   *              fails.
   */
  public ASN1Object toASN1Object () throws CMSException {
    // The algorithm is required even when there is no data to encrypt.
    if (this.contentEncryptionAlgorithm_ == null)
      throw new CMSException ("contentEncryptionAlgorithm field not set!");

    final SEQUENCE seq = new SEQUENCE (this.blockSize_ > 0);
    seq.addComponent (this.contentType_);
    seq.addComponent (this.contentEncryptionAlgorithm_.toASN1Object ());
    final byte[] tmp = this.data;
    
    // With null data the [0] encryptedContent field is left out, leaving only the type and the
    // algorithm.
    if (this.data != null) {
      if (this.cipher_ == null)
        throw new CMSException ("Cipher not initialized!");
      
      byte[] enc_data = null;
      try {
        // The whole ciphertext is collected in memory before it is wrapped.
        InputStream in = ((InputStreamCipherEngine) this.cipher_)
        .cipher (new ByteArrayInputStream(this.data), this.blockSize_);
        
        enc_data = Util.readStream (in);
      } catch (Exception e) {
        throw new CMSException(e.getMessage());
      }
      
      OCTET_STRING content = null;
      // A positive block size gives a constructed OCTET STRING in chunks of that size; otherwise
      // it is a single primitive value.
      if (this.blockSize_ > 0)
        content = new OCTET_STRING (new ByteArrayInputStream(enc_data), this.blockSize_);
      else
        content = new OCTET_STRING(enc_data);
      
      
      
      // The [0] tag is implicit, and its length form follows the outer SEQUENCE.
      final CON_SPEC conSpec = new CON_SPEC (0, content, true);
      conSpec.setIndefiniteLength (seq.indefiniteLength ());
      seq.addComponent (conSpec);
    }

    return seq;
  }

}
