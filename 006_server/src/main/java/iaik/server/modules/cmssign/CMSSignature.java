package iaik.server.modules.cmssign;

import java.io.OutputStream;

/**
 * A CMS signature being created: the content written to the stream that <code>getSignature</code>
 * returns is signed, and closing that stream finishes the SignedData.
 */
public interface CMSSignature {

  /**
   * @param os the stream the SignedData (a ContentInfo) is written to.
   * @param base64 whether the SignedData is written base64 encoded.
   * @return the stream the content to sign must be written to; close it when done.
   */
  public OutputStream getSignature(OutputStream os, boolean base64)
      throws CMSSignatureCreationException;

  /**
   * Writes the SignedData base64 encoded, with lines broken by the given characters.
   *
   * @param os the stream the SignedData (a ContentInfo) is written to.
   * @param base64LineBreakChars the characters that end a line of the base64 encoding.
   * @return the stream the content to sign must be written to; close it when done.
   */
  public OutputStream getSignature(OutputStream os, byte[] base64LineBreakChars)
      throws CMSSignatureCreationException;
}
