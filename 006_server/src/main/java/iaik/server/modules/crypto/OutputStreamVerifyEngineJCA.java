package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Implementation of the <code>OutputStreamVerifyEngine</code> interface with a JCA
 * <code>Signature</code> engine initialized for verification.
 */
class OutputStreamVerifyEngineJCA extends TransactionLogger implements OutputStreamVerifyEngine {

  /** The signature engine, initialized for verification. */
  protected Signature signatureEngine_;

  /** Feeds the data written to it into the signature engine and on to the wrapped stream. */
  protected OutputStream verifyOutputStream_;

  /**
   * @param data the stream the data is passed on to. Must not be null.
   * @param signatureEngine the signature engine, initialized for verification. Must not be null.
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction.
   */
  protected OutputStreamVerifyEngineJCA(OutputStream data, Signature signatureEngine, Log log,
      TransactionId transactionId) {
    super(log, transactionId);
    signatureEngine_ = signatureEngine;
    // Only bytes written through getOutputStream() reach the engine; writing to the wrapped stream
    // directly bypasses the verification.
    verifyOutputStream_ = Util.signatureOutputStream(data, signatureEngine);
  }

  public OutputStream getOutputStream() {
    return verifyOutputStream_;
  }

  public boolean verify(byte[] signatureValue) {
    boolean verified;
    try {
      // Signature.verify resets the engine, so verifying again needs the data written again.
      verified = signatureEngine_.verify(signatureValue);
    } catch (SignatureException ex) {
      // A malformed signature value is a failed verification.
      if (log_ != null) {
        log_.error(transactionId_, "Error verifying signature value.", ex);
      }
      verified = false;
    }
    if (log_ != null) {
      log_.debug(transactionId_, "Verified signature value.", null);
    }
    return verified;
  }
}
