package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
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
 * S/MIME compressed content (RFC 3274), application/pkcs7-mime with smime-type
 * compressed-data.
 */
public class CompressedContent extends SMimeContent {

  private CompressedContentStream compressedData;

  /**
   * Creates an empty CompressedContent; set the content and the compression algorithm before
   * writing it.
   */
  public CompressedContent() {
    compressedData = new CompressedContentStream();
    contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
    contentType.setParameter("smime-type", "compressed-data");
    contentType.setParameter("name", "smime.p7z");
  }

  /**
   * Parses a CompressedContent from the given data source.
   *
   * @param ds the data source holding the DER encoded compressed data
   * @exception IOException if the data cannot be parsed
   */
  public CompressedContent(DataSource ds) throws IOException {
    try {
      compressedData = new CompressedContentStream(ds.getInputStream());
      contentType = new ContentType(ds.getContentType());
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing compressed data: " + ex.getMessage());
    } catch (MessagingException ex) {
      throw new IOException("Invalid content type: " + ex.getMessage());
    }
    dataSource = ds;
  }

  /**
   * Sets the compression algorithm, e.g. CMSAlgorithmID.zlib_compress.
   */
  public void setCompressionAlgorithm(AlgorithmID algorithm) {
    compressedData.setCompressionAlgorithm(algorithm);
    dataSource = null;
  }

  /**
   * Returns the content set, or the decompressed content of a parsed message.
   */
  public DataHandler getDataHandler() throws MessagingException {
    if (dataHandler == null) {
      try {
        message = SMimeUtil.newMessage(compressedData.getInputStream());
      } catch (IOException | NoSuchAlgorithmException ex) {
        throw new MessagingException("Error decompressing content: " + ex);
      }
      dataHandler = message.getDataHandler();
      SMimeParameters.setDataHandlerCommandMap(dataHandler);
    }
    return dataHandler;
  }

  /**
   * Sets the headers a compressed part needs: attachment smime.p7z, base64.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7z");
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Writes the DER encoding of this content: a parsed and unchanged content is copied,
   * otherwise the content (with its headers) is compressed.
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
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
      throw new MessagingException("No content to compress!");
    }
    PipedOutputStream pipe = new PipedOutputStream();
    PipedInputStream in = new PipedInputStream(pipe);
    PartWriterThread writer = new PartWriterThread(message, pipe);
    writer.start();
    try {
      compressedData.setInputStream(in);
      compressedData.writeTo(out, blockSize);
    } catch (NoSuchAlgorithmException ex) {
      throw new MessagingException(ex.toString());
    } finally {
      in.close();
    }
    try {
      writer.join();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (writer.getWriteError() != null) {
      throw new MessagingException("Error writing content: " + writer.getWriteError());
    }
  }
}
