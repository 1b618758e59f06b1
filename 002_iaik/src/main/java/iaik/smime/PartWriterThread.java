/*
 * Runs part.writeTo(out) on a separate thread named "MessagePipe", keeping any exception for
 * getWriteError instead of throwing it.
 */
package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.OutputStream;

import javax.mail.Part;

class PartWriterThread extends Thread {

  Part part;
  OutputStream out;
  Exception writeError;

  private static boolean debug = DebugCMS.getDebugMode() && false;

  public PartWriterThread(Part part, OutputStream out) {
    super("MessagePipe");
    this.part = part;
    this.out = out;
  }

  public void run() {
    try {
      part.writeTo(out);
    } catch (Exception ex) {
      writeError = ex;
      if (debug) {
        System.out.println("Writer exception: " + writeError);
      }
    } finally {
      // Closing in finally ends the stream even when writeTo failed; errors from flush or close
      // are dropped and never replace writeError.
      try {
        out.flush();
        out.close();
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  public Exception getWriteError() {
    return writeError;
  }
}
