package iaik.server.modules.cmssign;

import iaik.asn1.ObjectID;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataOutputStream;
import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SignedData output stream of a CMS signature: after closing it flushes the stream it writes
 * to, which is not closed unless it is the base64 encoder, and logs.
 */
class SignedDataOutput extends SignedDataOutputStream {

  protected OutputStream out_;

  protected Log log_;

  protected TransactionId transactionId_;

  /**
   * @param out the stream the SignedData is written to.
   * @param contentType the type of the content.
   * @param mode IMPLICIT (1) to include the content, EXPLICIT (2) not to.
   * @param securityProvider the security provider that hashes and signs.
   * @param log the log to write to.
   * @param transactionId the ID of the current transaction.
   */
  SignedDataOutput(OutputStream out, ObjectID contentType, int mode,
      SecurityProvider securityProvider, Log log, TransactionId transactionId) {
    super(out, contentType, mode, securityProvider);
    out_ = out;
    log_ = log;
    transactionId_ = transactionId;
  }

  /**
   * Flushes only after super.close() has written the end of the SignedData, so the final bytes
   * reach the target stream too.
   */
  public void close() throws IOException {
    super.close();
    // Flushing does not close the target stream, so the caller can still write to it.
    out_.flush();
    log_.debug(transactionId_, "SignedData written", null);
  }
}
