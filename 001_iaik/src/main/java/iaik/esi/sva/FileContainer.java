/*
 * Keeps a file's name, raw bytes and MIME type together and serves the bytes back as a stream.
 */
package iaik.esi.sva;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileContainer {

   public static final String MIME_TYPE_X509_USER = "application/x-x509-user-cert";
   public static final String MIME_TYPE_X509_CA = "application/x-x509-ca-cert";
   public static final String MIME_TYPE_BINARY = "application/x-binary";

   private String fileName;
   private String mimeType;
   private byte[] fileContents;

   public FileContainer(String fileName, byte[] fileContents, String mimeType) {
      this.fileName = fileName;
      // The array is stored as passed, not copied.
      this.fileContents = fileContents;
      this.mimeType = mimeType;
   }

   public String getFileName() {
      return fileName;
   }

   /**
    * Each call builds a new stream starting at the first byte, so the contents can be read more
    * than once.
    */
   public InputStream getInputStream() {
      return new ByteArrayInputStream(fileContents);
   }

   public String getMimeType() {
      return this.mimeType;
   }

}
