package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

/**
 * Holds some global S/MIME parameters.
 * 
 */

public class SMimeParameters {

  /**
   * Always false, for the same reason as in the other classes.
   */
  private static boolean debugMode = false;
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Use new S/MIME content types? <br/> Can be changed by useNewContentTypes(boolean)
   */
  private static boolean newContentTypes = true;

  /**
   * the pkcs7-mime type. Updated by useNewContentTypes(boolean).
   */
  static String pkcs7MimeType = "pkcs7-mime";

  /**
   * the signature content type. Updated by useNewContentTypes(boolean).
   */
  static String signatureContentType = "application/pkcs7-signature";

  /**
   * the certificate request content type. Updated by useNewContentTypes(boolean).
   */
  static String certificateRequestContentType = "pkcs10";

  /**
   * the canonicalizer. Can be changed by setCanonicalizer(Canonicalizer). Default is
   * DefaultCanonicalizer.
   */
  private static Canonicalizer canonicalizer = new DefaultCanonicalizer();

  /**
   * Check for SMimeBodyParts in SMimeMultiparts?<br/> Can be changed by setCheckForSMimeParts(boolean)
   * .
   */
  private static boolean checkForSMimeParts = true;

  /**
   * the temp directory. Can be changed by setTempDirectory(String, int)
   */
  private static String tempDirectory;

  /**
   * the directory used for temporary files: tempDirectory plus
   * System.getProperty("file.separator") + "iaiksmime", or null if no temp directory is set.
   */
  private static String tempDirectoryPath;

  /**
   * internal counter: used for constructing unique temp file names.
   */
  private static int tempFileCounter = 0;

  /**
   * the maximum buffer size. Can be set by setTempDirectory(String, int)
   */
  private static int maxBufSize = 65536;

  /**
   * default command map.
   */
  private static CommandMap commandMap;

  SMimeParameters() {

  }

  /**
   * Use the new S/MIME content types (application/pkcs7-mime instead of
   * application/x-pkcs7-mime)? Default is yes (true).
   * 
   * @param newContentTypes
   *          whether to use the new content types
   */
  public static synchronized void useNewContentTypes(boolean newContentTypes) {

    // The three type strings are switched together, so they always agree on the new or the old
    // naming.
    SMimeParameters.newContentTypes = newContentTypes;
    if (newContentTypes) {
      // pkcs7MimeType and certificateRequestContentType hold only the subtype;
      // signatureContentType holds the full type with its "application/" prefix.
      pkcs7MimeType = "pkcs7-mime";
      signatureContentType = "application/pkcs7-signature";
      certificateRequestContentType = "pkcs10";
    } else {
      pkcs7MimeType = "x-pkcs7-mime";
      signatureContentType = "application/x-pkcs7-signature";
      certificateRequestContentType = "x-pkcs10";
    }
  }

  /**
   * Use the new S/MIME content types (application/pkcs7-mime instead of
   * application/x-pkcs7-mime)?
   * 
   * @return whether to use the new content types.
   */
  public static synchronized boolean getNewContentTypes() {

    return newContentTypes;
  }

  /**
   * Sets the canonicalizer to use.
   * 
   * @param canonicalizer
   *          the new canonicalizer.
   */
  public static synchronized void setCanonicalizer(Canonicalizer canonicalizer) {

    SMimeParameters.canonicalizer = canonicalizer;
  }

  /**
   * Returns the used canonicalizer.
   * 
   * @return the canonicalizer.
   */
  public static synchronized Canonicalizer getCanonicalizer() {

    return canonicalizer;
  }

  /**
   * configure whether to check SMimeBodyParts in SMimeMultiparts. Default is true.
   * 
   * @param checkForSMimeParts
   *          whether to check the BodyParts
   */
  public static synchronized void setCheckForSMimeParts(boolean checkForSMimeParts) {

    SMimeParameters.checkForSMimeParts = checkForSMimeParts;
  }

  /**
   * returns whether SMimeBodyParts are used in SMimeMultiparts.
   * 
   * @return whether SMimeBodyParts are used
   */
  public static synchronized boolean getCheckForSMimeParts() {

    return checkForSMimeParts;
  }

  /**
   * Set the temp directory and maximum buffer size. The temp directory is used when data is larger
   * than the maximum buffer size. The temp directory must exist.
   * 
   * @param tempDir
   *          the path to the temp directory. If null, no temp files are created.
   * @param maxBuf
   *          the maximum buffer size. If not positive, 65536 is used.
   */
  public static synchronized void setTempDirectory(String tempDir, int maxBuf) {

    tempDirectory = tempDir;
    if (tempDirectory == null) {
      tempDirectoryPath = null;
    } else {
      // Files go into an "iaiksmime" subfolder, so deleteTempDirectory never empties the directory
      // the caller gave.
      tempDirectoryPath = tempDirectory + System.getProperty("file.separator") + "iaiksmime";
    }
    // Zero or a negative value restores the default of 65536 bytes.
    if (maxBuf <= 0) {
      maxBufSize = 65536;
    } else {
      maxBufSize = maxBuf;
    }
  }

  /**
   * Return the name of the temp directory.
   * 
   * @return the name of the temp directory.
   */
  public static synchronized String getTempDirectory() {

    return tempDirectory;
  }

  /**
   * Return the maximum buffer size.
   * 
   * @return the maximum buffer size.
   */
  public static synchronized int getMaxBufSize() {

    return maxBufSize;
  }

  /**
   * Creates and returns a unique temp file name in the temp directory. If the temp directory does
   * not exist, it is created.
   * 
   * @return the temp file.
   */
  static synchronized File createTempFile() throws IOException {

    File result = null;

    // Returns null when no temp directory is set, and callers must handle that.
    if (tempDirectoryPath != null) {
      File tempDir = new File(tempDirectoryPath);
      if (!tempDir.exists()) {
        // Only the last path component is created; a parent that does not exist makes mkdir fail
        // and leads to IOException.
        if (!tempDir.mkdir()) {
          throw new IOException("Cannot create temp directory " + tempDirectory);
        }
      }
      // Time plus a counter that only increases keeps names unique within this JVM; this runs
      // under the class lock, so concurrent calls never get the same counter value.
      result = new File(tempDir, "msg" + System.currentTimeMillis() + Integer.toString(++tempFileCounter)
          + ".dat");
    }
    return result;
  }

  /**
   * Check, if the temp directory was set.
   */
  static boolean isTempDirectorySet() {

    return tempDirectory != null;
  }

  /**
   * Tries to delete the temp directory and the files in it if it exists. If the delete fails
   * nothing happends here. Only the result will be false.
   * 
   * @return <code>true</code> if the directory could be deleted otherwise <code>false</code>.
   */
  public static boolean deleteTempDirectory() {

    boolean result = false;

    // Not synchronized: createTempFile can run at the same time and recreate the directory or add
    // files.
    if (SMimeParameters.tempDirectoryPath != null)  {
      File tempDir = new File(SMimeParameters.tempDirectoryPath);
      if (tempDir.exists()) {
        String strDir = tempDir.getAbsolutePath().trim();
        if (!strDir.endsWith(File.separator)) {
          strDir += File.separator;
        }

        // remove all files
        String list[] = tempDir.list();
        if (list != null) {
          for(int i=0; i<list.length; i++) {
            File inner = new File(strDir+ list[i]);
            if (inner.exists()) {
              try {
                inner.delete();
              } catch (Throwable ex) {
                // OK.
              }
            }
          }
        }

        // remove the directory
        try {
          // File.delete returns false instead of throwing; a directory that is not empty leaves
          // result false.
          result = tempDir.delete();
        } catch (Throwable ex) {
          // OK.
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Sets the command map.
   * 
   * @param commandMap
   *          the new command map.
   */
  public static void setCommandMap(MailcapCommandMap commandMap) {

    // Not synchronized, unlike the other setters.
    SMimeParameters.commandMap = commandMap;
  }

  /**
   * Return the used command map.
   * 
   * @return the used command map.
   */
  public static CommandMap getCommandMap() {

    return commandMap;
  }

  /**
   * Sets the command map of the given DataHandler if it is set.
   * 
   * @param dh
   *          the DataHandler
   */
  public static void setDataHandlerCommandMap(DataHandler dh) {

    if ((dh != null) && (commandMap != null)) {
      // A DataHandler keeps its own command map if no global one is set.
      dh.setCommandMap(commandMap);
    }
  }

  /**
   * Returns the crypto content if it is a crypto content.
   * 
   * @param dh
   *          the DataHandler
   */
  static CryptoContent getCryptoContent(DataHandler dh) {

    CryptoContent result = null;
    if (dh != null) {
      // The content type is matched by substring after lowercasing, so parameters or prefixes
      // around the type still match.
      String contentType = dh.getContentType().toLowerCase();
      if ((contentType.indexOf(SMimeParameters.pkcs7MimeType) != -1)
          || (contentType.indexOf("multipart/signed") != -1)) {
        Object content = null;
        try {
          // Getting the content can fail or return a stream; every failure means "not crypto
          // content", so the method returns null.
          content = dh.getContent();
          if (content instanceof CryptoContent) {
            result = (CryptoContent) content;
          }
        } catch (Throwable ex) {
          // ignore
        } finally {
          // A content that is a stream is closed here, since it is not passed to the caller.
          if ((content != null) && (content instanceof InputStream)) {
            try {
              ((InputStream) content).close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
      }
    }

    return result;
  }

}
