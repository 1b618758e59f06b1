package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.security.DigestException;
import java.security.MessageDigest;

/**
 * This class provides hashing of data read from an input stream. It is somewhat
 * similar to <CODE>java.security.DigestInputStream</CODE>.
 */
class InputStreamHashEngineJCA extends TransactionLogger implements
    InputStreamHashEngine {
  ////////////////////////////////////////////////////////////////
  // member variables.
  ////////////////////////////////////////////////////////////////

  /** The data to hash. Never null. */
  protected InputStream data_;

  /** The hash algorithm to use for hashing. Never null. */
  protected MessageDigest hashEngine_;

  /** The data to hash. Contains <CODE>data_</CODE> for actual reading but also
   * hashes it. */
  protected DigestInputStream hashInputStream_;

  ////////////////////////////////////////////////////////////////
  // methods.
  ////////////////////////////////////////////////////////////////
  
  
  /**
   * The protected constructor.
   * 
   * @param data The data to hash. Must not be null.
   * @param hashEngine The hashing algorithm to use. Must not be null.
   * @param log
   *          A log to send logging information to. May be null.
   * @param transactionId
   *          The ID of the current transaction. Will be used for logging. Must not
   *          be null.
   */
  protected InputStreamHashEngineJCA(InputStream data,
      MessageDigest hashEngine, Log log, TransactionId transactionId)
  {
    super(log, transactionId);
    
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (hashEngine == null) {
      throw new NullPointerException(
          "Argument \"hashEngine\" must not be null.");
    }
    
    // Initialize attributes.
    data_ = data;
    hashEngine_ = hashEngine;
    // The stream and the getHash methods share this one MessageDigest: bytes read through the
    // stream update it, and getHash reads the result from it.
    hashInputStream_ = new DigestInputStream(data_, hashEngine_, false);
  }
  


  /**
   * @return the hash value of the data hashed up to the current moment. Hashes
   * the data from the wrapped input stream as far as necessary for calculating
   * the hash value.
   * 
   * <P>
   * The hashing algorithm must not be used for anything else beyond the lifetime
   * of the object that returns the instance of this class.
   * 
   * @throws DigestException
   *           if the internal digest() method fails for some reason.
   */
  public byte[] getHash(int hashLen) throws DigestException {
    // The buffer is exactly hashLen bytes. A negative value throws NegativeArraySizeException
    // here, and a length shorter than the digest makes digest throw DigestException. A longer
    // length leaves trailing zero bytes.
    byte[] hashValue = new byte[hashLen];
    // digest completes and resets hashEngine_, so bytes read afterwards start a new hash.
    hashEngine_.digest(hashValue, 0, hashLen);
    if (log_ != null) {
      log_.debug(transactionId_, "Calculated hash value.", null);
    }
    return hashValue;
  }

  
  
  /**
   * @return the hash value of the data hashed up to the current moment. Hashes
   * the data from the wrapped input stream as far as necessary for calculating
   * the hash value.
   * 
   * <P>
   * The hashing algorithm must not be used for anything else beyond the lifetime
   * of the object that returns the instance of this class.
   */
  public byte[] getHash() {
    // The hash covers only bytes already read through getInputStream(); this method reads nothing
    // itself. digest() resets the engine, so a second call with no reads in between returns the
    // hash of empty input.
    byte[] hashValue = hashEngine_.digest();
    if (log_ != null) {
      log_.debug(transactionId_, "Calculated hash value.", null);
    }
    return hashValue;
  }



  /**
   * @return the input stream which when read hashes the data that comes from
   *         the stream wrapped by it.
   * 
   * <P>
   * The stream implementation must not be used for anything else beyond the
   * lifetime of the object that returns the instance of this class.
   */
  public InputStream getInputStream() {
    return hashInputStream_;
  }



  /**
   * @return a boolean value if the hashinput stream is at EOF or not.
   */
  public boolean isStreamAtEOF() {
    return hashInputStream_.isStreamAtEOF();
  }



  /**
   * @return a boolean value if the hashinput stream is closed or not.
   */
  public boolean isStreamClosed() {
    return hashInputStream_.isStreamClosed();
  }



  /**
   * @return the number of bytes that were read from the input stream since the
   *         last call to this method or calculation of the last hash value.
   */
  public int getBytesHashed() {
    return hashInputStream_.getBytesHashed();
  }



  /**
   * Resets the "bytes hashed" counter.
   * 
   * @return the value that preceded the reset.
   */
  public int clearBytesHashed() {
    return hashInputStream_.clearBytesHashed();
  }
}
