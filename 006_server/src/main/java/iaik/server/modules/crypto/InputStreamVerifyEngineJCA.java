package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Implementation of the <code>InputStreamVerifyEngine</code> interface with a JCA
 * <code>Signature</code> engine initialized for verification.
 */
class InputStreamVerifyEngineJCA extends TransactionLogger implements InputStreamVerifyEngine {

  /** The signature engine, initialized for verification. */
  protected Signature signatureEngine_;

  /** Reads the data and feeds it into the signature engine. */
  protected InputStream verifyInputStream_;

  /**
   * @param data the data to verify the signature value for. Must not be null.
   * @param signatureEngine the signature engine, initialized for verification. Must not be null.
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction.
   */
  protected InputStreamVerifyEngineJCA(InputStream data, Signature signatureEngine, Log log,
      TransactionId transactionId) {
    super(log, transactionId);
    signatureEngine_ = signatureEngine;
    // The engine sees only the bytes read through getInputStream(); data that is never read is not
    // covered by the verification.
    verifyInputStream_ = Util.signatureInputStream(data, signatureEngine);
  }

  public InputStream getInputStream() {
    return verifyInputStream_;
  }

  public boolean verify(byte[] signatureValue) {
    boolean verified;
    try {
      // Signature.verify resets the engine, so verifying again needs the data fed again.
      verified = signatureEngine_.verify(signatureValue);
    } catch (SignatureException ex) {
      // A malformed signature value is a failed verification.
      if (log_ != null) {
        log_.error(transactionId_, "Error verifying signature value.", ex);
      }
      verified = false;
    }
    if (log_ != null) {
      // Logged for both results, including after an error.
      log_.debug(transactionId_, "Verified signature value.", null);
    }
    return verified;
  }
}
