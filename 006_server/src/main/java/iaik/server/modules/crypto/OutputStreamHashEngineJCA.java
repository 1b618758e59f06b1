package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.OutputStream;
import java.security.DigestException;
import java.security.MessageDigest;

/**
 * Implementation of the <code>OutputStreamHashEngine</code> interface for Java Cryptography Architecture API compatible providers.
 */

class OutputStreamHashEngineJCA
  extends TransactionLogger
  implements OutputStreamHashEngine
{

  /**
   * The OutputStream the data to be hashed is written to.
   */

  protected OutputStream data_;


  /**
   * The MessageDigest engine used for calculating the hash value.
   */

  protected MessageDigest hashEngine_;


  /**
   * Stream handed out to callers; every byte written through it goes both to data_ and into
   * hashEngine_.
   */
  protected DigestOutputStream hashOutputStream_;


  /**
   * Constructor.
   * @param data the OutputStream the data to be hashed is written to. Must not be <code>null</code>.
   * @param hashEngine the MessageDigest engine used for calculating the hash value. Must not be <code>null</code>.
   * @param transactionId the transaction id of the currently executed server library function call
   * @param log the logger which is used for writing log messages. May be <code>null</code>, in which case no logging is done.
   */

  protected OutputStreamHashEngineJCA(OutputStream data,
                                      MessageDigest hashEngine,
                                      Log log,
                                      TransactionId transactionId)
  {
    super(log, transactionId);
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (hashEngine == null) {
      throw new NullPointerException("Argument \"hashEngine\" must not be null.");
    }
    this.data_ = data;
    this.hashEngine_ = hashEngine;
    // The third argument is passed as false; isStreamClosed and the byte counters are read from
    // this wrapper.
    this.hashOutputStream_ = new DigestOutputStream(this.data_, this.hashEngine_, false);
  }


  public byte[] getHash()
  {
    // digest() finishes and resets the engine, so a second call returns the hash of no data, not
    // the same value.
    byte[] hashValue = this.hashEngine_.digest();
    if (this.log_ != null) {
      this.log_.debug(this.transactionId_, "Calculated hash value.", null);
    }
    return hashValue;
  }


  public byte[] getHash(int hashLen)
    throws DigestException
  {
    // digest(buf, 0, len) throws DigestException if hashLen is smaller than the digest length; a
    // larger hashLen leaves the extra bytes zero.
    byte[] hashValue = new byte[hashLen];

    this.hashEngine_.digest(hashValue, 0, hashLen);

    if (this.log_ != null) {
      this.log_.debug(this.transactionId_, "Calculated hash value.", null);
    }

    return hashValue;
  }


  public OutputStream getOutputStream()
  {
    return this.hashOutputStream_;
  }


  public boolean isStreamClosed()
  {
    return this.hashOutputStream_.isStreamClosed();
  }


  public int getBytesHashed()
  {
    // The count is read from the stream wrapper, not from the MessageDigest, so it counts only
    // bytes written through getOutputStream().
    return this.hashOutputStream_.getBytesHashed();
  }


  public int clearBytesHashed()
  {
    return this.hashOutputStream_.clearBytesHashed();
  }
}
