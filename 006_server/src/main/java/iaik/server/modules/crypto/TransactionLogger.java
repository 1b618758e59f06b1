package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

/**
 * Base of the crypto module classes that log: holds the log and the ID of the current
 * transaction that log messages are written for.
 */
public class TransactionLogger {

  /** The log to write to. May be null, in which case nothing is logged. */
  protected Log log_;

  /** The ID of the current transaction. May be null. */
  protected TransactionId transactionId_;

  /**
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction. May be null.
   */
  protected TransactionLogger(Log log, TransactionId transactionId) {
    // Both may be null; subclasses check log_ before every write.
    log_ = log;
    transactionId_ = transactionId;
  }

  public void setLog(Log log) {
    log_ = log;
  }

  public Log getLog() {
    return log_;
  }

  public void setTransactionId(TransactionId transactionId) {
    transactionId_ = transactionId;
  }

  public TransactionId getTransactionId() {
    return transactionId_;
  }
}
