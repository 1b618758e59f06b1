package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * S/MIME compressed content (RFC 3274), application/pkcs7-mime with smime-type
 * compressed-data.
 */
public class CompressedContent extends WrappedContent {

  private CompressedContentStream compressedData;

  /**
   * Creates an empty CompressedContent; set the content and the compression algorithm before
   * writing it.
   */
  public CompressedContent() {
    super("compressed-data", "smime.p7z");
    compressedData = new CompressedContentStream();
  }

  /**
   * Parses a CompressedContent from the given data source.
   *
   * @param ds the data source holding the DER encoded compressed data
   * @exception IOException if the data cannot be parsed
   */
  public CompressedContent(DataSource ds) throws IOException {
    super("compressed-data", "smime.p7z");
    try {
      compressedData = new CompressedContentStream(ds.getInputStream());
    } catch (CMSParsingException ex) {
      // Parse errors become IOException; only the message is kept, not the cause.
      throw new IOException("Error parsing compressed data: " + ex.getMessage());
    }
    parsedFrom(ds);
  }

  /**
   * Sets the compression algorithm, e.g. CMSAlgorithmID.zlib_compress.
   */
  public void setCompressionAlgorithm(AlgorithmID algorithm) {
    compressedData.setCompressionAlgorithm(algorithm);
    // Drops any parsed data source once the algorithm changes.
    dataSource = null;
  }

  /**
   * The decompressed message of a parsed content.
   */
  InputStream getMessageStream() throws MessagingException {
    try {
      return compressedData.getInputStream();
    } catch (IOException | NoSuchAlgorithmException ex) {
      // Both failures become MessagingException; the cause survives only in the text.
      throw new MessagingException("Error decompressing content: " + ex);
    }
  }

  void encode(InputStream message, OutputStream out) throws IOException, NoSuchAlgorithmException {
    // The input has to be set before writing, since writeTo reads the message from it; blockSize
    // comes from the superclass.
    compressedData.setInputStream(message);
    compressedData.writeTo(out, blockSize);
  }
}
