// Stand-in for an outside library class: a transaction id made from a name and a per-process
// serial number, so that log lines of one transaction can be told from those of another.
package iaik.logging.impl;

import iaik.logging.TransactionId;
import java.util.concurrent.atomic.AtomicLong;

public class TransactionIdImpl implements TransactionId {

  private static final AtomicLong COUNTER = new AtomicLong();

  private final String id_;

  public TransactionIdImpl(String name) {
    id_ = name + "-" + COUNTER.incrementAndGet();
  }

  public String toString() {
    return id_;
  }
}
