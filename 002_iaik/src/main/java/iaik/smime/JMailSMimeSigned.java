package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents S/MIME signed/signedData content.
 */

public class JMailSMimeSigned extends SMimeSigned {

    /**
     * the body part to be signed
     */
    private SMimeBodyPart bodyPart;


  public JMailSMimeSigned(InputStream in, int mode) {
    super(in, mode);
  }

    public JMailSMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms)
  throws IOException {
    super(in, digestAlgorithms);
  }

  public JMailSMimeSigned(InputStream in) throws IOException {
    super(in);
  }

  /**
   * Get this SignedData as a byte array. 
   * Uses the current block size for coding.
   * 
   * @return the SignedData as byte array
   * @exception CMSException if some error occurred
   */
    public byte[] toByteArray() throws CMSException {
        // Any failure while encoding, checked or unchecked, is rethrown as a CMSException that
        // carries only the message text.
        try {
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            writeTo(tmp);
            return tmp.toByteArray();
        } catch (Exception ex) {
            throw new CMSException(ex.getMessage());
        }
    }

  /**
   * Store this SignedData to the given output stream.
   * Uses the current block size for coding.
   * 
   * @param out the output stream to write the signedData to
   * @exception IOException if some error occurred
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, blockSize_);
  }


  /**
   * Store this SignedData to the given output stream.
   * If a body part is set and has not been written yet, it is written first.
   * 
   * @param out the output stream to write the signedData to
   * @param blockSize the block size used for DER coding
   * @exception IOException if some error occurred
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
      // Stored so that a later writeTo(out) without a block size reuses this value.
      blockSize_ = blockSize; // store block size 
      try {
          // The body part's writeTo computes the message digests and sets them on its signed data,
          // so it has to run before the SignedData is encoded. The isWritten check keeps it from
          // being written twice.
          if (bodyPart != null) {
             if(!bodyPart.isWritten())
          bodyPart.writeTo(out);
          }

      super.writeTo(out, blockSize);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

    void setBodyPart(SMimeBodyPart body) {
        bodyPart = body;
    }
}
