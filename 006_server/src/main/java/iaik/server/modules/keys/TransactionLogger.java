package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;

/**
 * Base of the key module classes that log: holds the log and the ID of the current
 * transaction that log messages are written for.
 */
class TransactionLogger extends iaik.server.modules.crypto.TransactionLogger {

  /**
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction. May be null.
   */
  protected TransactionLogger(Log log, TransactionId transactionId) {
    // Keeps the log and the transaction ID in the crypto base; either may be null.
    super(log, transactionId);
  }
}
