package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for encoding any CMS ContentInfo object as an ASN.1
 * structure. The contentType of the ContentInfo object is taken from the contentType
 * object specified during creation by
 * {@link #ContentInfoOutputStream(ObjectID contentType, OutputStream out)}.
 */
public class ContentInfoOutputStream extends OutputStream {

  
  /**
   * OutputStream to write the encoding to.
   */
  private OutputStream out;

  
  /**
   * Indicated wether the header has already been written.
   */
  private boolean headerWritten;

  
  /**
   * Indicates whether this stream has already been closed.
   */
  private boolean closed;

  
  /**
   * ContentType for the ContentInfo object to be encoded.
   */
  private ObjectID contentType;

  
  /**
   * if true, the underlying output stream is closed on close.
   */
  private boolean passThroughClose = true;
  
  
  /**
   * Private default constructor.
   */
  private ContentInfoOutputStream() {
    super();
  }

  
  /**
   * Creates a ContentInfoOutputStream with contentType and output stream for the given ContentInfo object.
   * 
   * @param contentType   The contentType for the given ContentInfo.
   * @param out   The OutputStream to write the encoding to.
   */
  public ContentInfoOutputStream(ObjectID contentType, OutputStream out) {
    this();
    this.out = out;
    this.contentType = contentType;
  }

  
  
  /**
   * Bytes are passed through unchanged. The caller must write an already encoded content of the
   * declared type.
   */
  public void write(byte[] buf, int off, int len) throws IOException {
    writeHeader();
    out.write(buf, off, len);
  }
  

  public void write(byte[] buf) throws IOException {
    this.write(buf, 0, buf.length);
  }

  
  public void write(int b) throws IOException {
    write(new byte[] { (byte)(b & 0xFF)}, 0, 1);
  }
  
  
  public void flush() throws IOException {
    writeHeader();
    out.flush();
  }

  
  /**
   * A second close has no effect.
   */
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    writeHeader();
    // close the EXPLICIT content tag
    out.write(new byte[] {(byte)0x00, (byte)0x00});
    // close the sequence for the ContentInfo
    out.write(new byte[] {(byte)0x00, (byte)0x00});
    if (passThroughClose) {
      out.close();
    }
  }

  
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      // Both the SEQUENCE and the [0] tag use indefinite length (0x80), because the content length
      // is not known when the header is written.
      out.write(new byte[] {(byte)0x30, (byte)0x80});
      out.write(DerCoder.encode(contentType));
      // write content EXPLICIT tag
      out.write(new byte[] {(byte)0xA0, (byte)0x80});
      headerWritten = true;
    }
  }
  
  
  /**
   * Indicates wether the close method of this is passed through to the
   * underlying stream.
   * 
   * @return  true, if the close method is passed to the underlying stream, false otherwise.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }


  /**
   * Indicates wether the close method of this is passed trough to the
   * underlying stream.
   * 
   * @param passThroughClose    if set to true the close method passed to the underlying stream.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }
  
  
  /**
   * Get the content type.
   * 
   * @return  The content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  
  /**
   * Returns the string representation of this ContentInfoOutputStream.
   * 
   * @return the string representation 
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: " + contentType.getName());
    return result.toString();
  }


}
