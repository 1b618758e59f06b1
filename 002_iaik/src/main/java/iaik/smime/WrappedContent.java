package iaik.smime;

import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * An application/pkcs7-mime content that wraps a MIME message (the content set, with its
 * headers) in a CMS object (enveloped, authenticated-enveloped or compressed data) when it is
 * written, and reads the message back from the CMS object of a parsed content.
 */
abstract class WrappedContent extends SMimeContent {

  private final String fileName;

  /**
   * The content type is application/ plus SMimeParameters.pkcs7MimeType, with smime-type and name
   * set. The same file name is used by setHeaders.
   */
  WrappedContent(String smimeType, String fileName) {
    this.fileName = fileName;
    contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
    contentType.setParameter("smime-type", smimeType);
    contentType.setParameter("name", fileName);
  }

  /**
   * A parse error becomes an IOException, so the parsing constructors need to declare only
   * IOException.
   */
  void parsedFrom(DataSource ds) throws IOException {
    try {
      contentType = new ContentType(ds.getContentType());
    } catch (MessagingException ex) {
      throw new IOException("Invalid content type: " + ex.getMessage());
    }
    // With dataSource set, writeTo copies the parsed bytes instead of re-encoding the message.
    dataSource = ds;
  }

  /**
   * Returns the stream of the MIME message the CMS object of a parsed content holds.
   */
  abstract InputStream getMessageStream() throws MessagingException;

  /**
   * Writes the CMS object that wraps the MIME message read from the given stream.
   */
  abstract void encode(InputStream message, OutputStream out)
      throws IOException, NoSuchAlgorithmException;

  /**
   * Returns the content set, or the content of a parsed message.
   */
  public DataHandler getDataHandler() throws MessagingException {
    // The message is built once, on the first call, and then cached. For a parsed content this is
    // the step that reads the CMS object.
    if (dataHandler == null) {
      message = SMimeUtil.newMessage(getMessageStream());
      dataHandler = message.getDataHandler();
      SMimeParameters.setDataHandlerCommandMap(dataHandler);
    }
    return dataHandler;
  }

  /**
   * Sets the headers the part needs: an attachment with the file name, base64.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName(fileName);
      // Base64, because the DER encoded content is binary.
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Writes the DER encoding of this content: a parsed and unchanged content is copied,
   * otherwise the content (with its headers) is wrapped.
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
    // A parsed content that was not changed is copied as it is, in 8192 byte chunks; its stream is
    // closed even when copying fails.
    if (dataSource != null) {
      InputStream in = dataSource.getInputStream();
      try {
        Utils.copyStream(in, out, new byte[8192]);
      } finally {
        in.close();
      }
      return;
    }
    if (message == null) {
      throw new MessagingException("No content to write!");
    }
    // Piped streams need two threads. The writer thread fills the pipe while encode drains it
    // here; in one thread the writer would block once the pipe buffer is full.
    PipedOutputStream pipe = new PipedOutputStream();
    PipedInputStream in = new PipedInputStream(pipe);
    PartWriterThread writer = new PartWriterThread(message, pipe);
    writer.start();
    try {
      encode(in, out);
    } catch (NoSuchAlgorithmException ex) {
      throw new MessagingException(ex.toString());
    } finally {
      // Closing the read end makes a writer still writing get an IOException rather than block
      // forever when encode stopped early.
      in.close();
    }
    try {
      // Waits for the writer so that its error is known. An interrupt is not lost: the flag is set
      // again.
      writer.join();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    // An error of the writer thread is reported only after encoding, as a MessagingException
    // carrying its text.
    if (writer.getWriteError() != null) {
      throw new MessagingException("Error writing content: " + writer.getWriteError());
    }
  }
}
