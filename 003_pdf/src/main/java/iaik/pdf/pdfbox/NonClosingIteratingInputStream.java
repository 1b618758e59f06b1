package iaik.pdf.pdfbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Holds the whole PDF document so that it can be read again and again: mark and reset go back to
 * any position, and close does nothing, because PDFBox closes the streams it reads the signed
 * byte ranges from; forceClose releases the document.
 */
class NonClosingIteratingInputStream extends ByteArrayInputStream {

  // the path the document was read from, or null if it was given as stream
  private String fileName_;

  /**
   * @param fileName path of the PDF file to read
   */
  NonClosingIteratingInputStream(String fileName) throws IOException {
    // The whole file goes into one array, so a document must fit in memory and within the maximum
    // array length.
    super(Files.readAllBytes(Paths.get(fileName)));
    fileName_ = fileName;
  }

  /**
   * @param in the PDF document; it is read completely (not closed)
   */
  NonClosingIteratingInputStream(InputStream in) throws IOException {
    // fileName_ stays null here, which getFileName reports to callers.
    super(in.readAllBytes());
  }

  /**
   * Does nothing; use forceClose.
   */
  @Override
  public void close() {
  }

  /**
   * Releases the document.
   */
  void forceClose() {
    // After this, reads return -1 and getLength returns 0; close can't do it because PDFBox calls
    // close between reads.
    buf = new byte[0];
    pos = mark = count = 0;
  }

  /**
   * @return the path the document was read from, or null if it was given as stream
   */
  String getFileName() {
    return fileName_;
  }

  /**
   * @return the length of the document
   */
  int getLength() {
    return count;
  }
}
