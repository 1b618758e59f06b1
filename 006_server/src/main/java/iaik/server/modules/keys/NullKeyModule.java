package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * This class is an <code>KeyModule</code> which has no keys.
 * It basically omits implementing key manager functionality.
 * This class is intended to be a base class for other
 * key modules which do not support all key managment
 * related methods.
 */
class NullKeyModule extends TransactionLogger implements KeyModule {
  
  /**
   * Constructor.
   * @param log the <code>Log</code> object used for logging.
   * @param transactionId the transaction ID.
   */
  protected NullKeyModule(
    Log log, 
    TransactionId transactionId) 
    throws ConfigurationException {
    // Only the log and transaction ID are set up here; this class holds no key state.
    super(log, transactionId);
  }

  /**
   * Returns a clone (copy) of this <code>KeyModule</code>.
   * @return
   * Returns a clone of this <code>KeyModule</code> or <code>null</code>
   * if the clone could not be created.
   */
  public Object clone() {
    Object clone;
    try {
      // A shallow field copy. Subclass fields that refer to mutable objects stay shared unless the
      // subclass overrides clone.
      clone = super.clone();
    }
    catch (CloneNotSupportedException ex) {
      // Follows the documented contract: when cloning is refused, the result is null.
      clone = null;
    }
    return clone;
  }

  /**
   * Returns a <code>Set</code> of URIs which equal the algorithm identifiers 
   * as defined in the C14N XML signature recommendation. These algorithms 
   * are supported by this <code>KeyModule</code>
   * together with the given signature key.
   * This implementation always throws an <code>UnknownKeyException</code>.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * @return
   * An immutable (unmodifiable) set of algorithm URIs which equal the algorithm 
   * URIs which address these algorithms in the C14N XML signature 
   * recommendation.
   * @exception UnknownKeyException
   * if no key could be found which corresponds to the given key entry ID 
   * <code>signatureKeyEntryID</code>.
   */
  public Set getSupportedSignatureAlgorithms(
    KeyEntryID signatureKeyEntryID) throws UnknownKeyException {
    // Logged at debug level only; the exception carries the message to the caller. The suffixes
    // ":1" to ":8" after the class name identify the throw site. Because getClass() is used, a
    // subclass that inherits a method reports its own class name.
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":1");
  }
    
  /**
   * Returns an immutable (unmodifiable) set of URIs which equal the algorithm identifiers 
   * as defined in the C14N XML signature recommendation. These algorithms 
   * are supported by this <code>KeyModule</code>
   * together with the given signature key.
   * This implementation always throws an <code>UnknownKeyException</code>.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * @return
   * An immutable (unmodifiable) set of algorithm URIs which equal the algorithm 
   * URIs which address these algorithms in the C14N XML signature 
   * recommendation.
   * @exception UnknownKeyException
   * if no key could be found which corresponds to the given key entry ID 
   * <code>signatureKeyEntryID</code>.
   */
  public Set getSupportedRawSignatureAlgorithms(
    KeyEntryID signatureKeyEntryID) throws UnknownKeyException {
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":2");
  }
    
  /**
   * Returns an <code>Set</code> of key entry IDs. For every key entry a key entry ID is 
   * returned which is locally unique for this particular key entry or
   * an empty <code>Set</code> if there are no accessible key entries available at the moment.
   * This implementation always returns an empty <code>Set</code>.
   * @return
   * An <code>Set</code> of key entry IDs of the private keys entries 
   * supported by this <code>KeyModule</code>
   * or an empty <code>Set</code> if there are no accessible 
   * key entries available for this <code>KeyModule</code> at the moment.
   */    
  public Set getPrivateKeyEntryIDs() {
    // Collections.EMPTY_SET is a shared, immutable instance, so callers cannot add to it. Merging
    // it into another set with addAll contributes nothing.
    return Collections.EMPTY_SET;
  }
  
  /**
   * Selects a private key out of a given set of keys.
   * This implementation does never return.
   * @return
   * the ID of a supported key entry.
   * @exception UnavailableKeyException
   * this exception is always thrown.
   */
  public KeyEntryID selectPrivateKeyEntryID(
    Set keyIDs, 
    CertificateFilter certificateFilter) 
    throws UnknownKeyException, UnavailableKeyException {
    // There are no argument checks here. Null or empty arguments get the same
    // UnavailableKeyException, whereas CompositeKeyModule rejects them with NullPointerException
    // or IllegalArgumentException.
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    // This is UnavailableKeyException rather than UnknownKeyException, matching the interface
    // meaning that none of the passed keys could be used.
    throw new UnavailableKeyException(
      message,
      null,
      this.getClass().getName() + ":3");
  } 

  /**
   * Returns an entry of private keys stored on the hardware --e.g. signature card. 
   * Those entries are selected by the key entry ID.<br />
   * This implementation always throws an <code>UnknownKeyException</code>
   * with an informative message.
   * @param id
   * The ID of the entry of interest. This ID must have been created by a previous a call to 
   * <code>getPrivateKeyEntryIDs</code> methosd of this <code>KeyModule</code> object.
   * @return
   * The private key entry for the given key entry ID.
   * @exception UnknownKeyException
   * if the specified key entry is unknown or no key entry was found in this <code>KeyModule</code>. 
   */
  public PrivateKeyEntry getPrivateKeyEntry(KeyEntryID id) throws UnknownKeyException {
    // Thrown for every ID, including null, because this module holds no entries.
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":4");
  }
  
  /**
   * Convenience method setting up an <code>InputStreamSignEngine</code>
   * for creating the signature value.
   * This method sets up an instance of <code>InputStreamSignEngine</code>
   * and returns it. This instance then simply is to be get its data 
   * through the <code>update</code> methods. Afterwards, the 
   * <code>sign</code> method of the returned <code>InputStreamSignEngine</code> 
   * has to be called. <br />
   * This implemenation always throws an <code>UnknownKeyException</code>
   * with an informative message.
   * 
   * @param data
   * the data for which the signature value shall be created.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmURI
   * The URI (hopefully) of the signature algorithm used for signing. Thia algorithm 
   * URI must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * An instance of <code>InputStreamSignEngine</code>. 
   * The <code>sign</code> method of this <code>InputStreamSignEngine</code>
   * instance will return the signature value. 
   * @exception UnknownKeyException
   * if it was impossible to generate an <code>InputStreamSignEngine</code>
   * for the specified signature key referenced by 
   * <code>signatureKeyEntryID</code> 
   * or no private key was found for this <code>KeyModule</code>. 
   */
  public InputStreamSignEngine getInputStreamSignEngine(
    InputStream data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmURI) throws AlgorithmUnavailableException,
    UnknownKeyException, InvalidKeyException {
    // The arguments are never inspected, so every call fails the same way whatever is passed, null
    // included.
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":5");
  }
  
  /**
   * Convenience method setting up an <code>OutputStreamSignEngine</code>
   * for creating the signature value.
   * This method sets up an instance of <code>OutputStreamSignEngine</code>
   * and returns it. This instance then simply is to be get its data 
   * by writing into the provided output stream. 
   * Afterwards, the <code>sign</code> method of the returned 
   * <code>OutputStreamSignEngine</code> has to be called. <br />
   * This implemenation always throws an <code>UnknownKeyException</code>
   * with an informative message.
   * 
   * @param data
   * The data for which the signature value shall be created.
   * @param signatureKeyEntryID
   * The ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmURI
   * The URI (hopefully) of the signature algorithm used for signing. 
   * This algorithm URI must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * An instance of <code>OutputStreamSignEngine</code>. 
   * The <code>sign</code> method of this <code>OutputStreamSignEngine</code>
   * instance will return the signature value. 
   * @exception UnknownKeyException
   * if it was impossible to generate an <code>OutputStreamSignEngine</code>
   * for the specified signature key referenced by 
   * <code>signatureKeyEntryID</code> 
   * or no private key was found for this <code>KeyModule</code>. 
   */
  public OutputStreamSignEngine getOutputStreamSignEngine(
    OutputStream data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmURI) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException {
    // Fails in the same way as the input-stream variant; only the ":6" suffix differs.
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":6");
  }

  /**
   * Creates the signature value for the given data with the given algorithm.
   * This implementation always throws an <code>UnknownKeyException</code>
   * with an informative message.
   * @param data
   * the file to create a signature for.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmURI
   * the URI (hopefully) of the signature algorithm used for signing. Thia 
   * algorithm URI must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * The signature value for the given file.
   * @exception UnknownKeyException
   * this exception is always thrown.
   */
  public byte[] createSignatureValue(
    byte[] data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmURI) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    // Even a key ID obtained elsewhere is refused, since getPrivateKeyEntryIDs here always returns
    // an empty set.
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":7");
  }

  /**
   * Method requesting the signature value for a hash value from the signature 
   * card.<br />
   * This method simply asks the signature card to create a signature 
   * value over the given hash value. No hash algorithm of this 
   * <code>KeyModule</code> gets involved. 
   * This method is intended for installations where a single signature key 
   * is used by different users.<br />
   * <b>Note:</b><br />
   * This method is intended to allow for using one signature card 
   * with several standalone "moderator" clients which calculate the hash 
   * value in your stead. This is good if you like to do the signing settings 
   * all trusted on your side.<br /> 
   * This method should only be used if you really know what you are doing.<br />
   * This method simply invokes the method 
   * {@link #createRawSignatureValue(byte[], KeyEntryID, String, String)}
   * with a <code>null</code> hash algorithm argument.<br />
   * This implementation does never return.
   * @param preparedHash
   * The prepared hash in PKCS#1 style.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param signatureAlgorithmURI
   * the URI of the signature algorihm
   * @return
   * The signature value for (in) the hash.
   * @exception UnknownKeyException
   * this exception is always thrown.
   */
  public byte[] createRawSignatureValue(
    byte[] preparedHash, 
    KeyEntryID signatureKeyEntryID, 
    String signatureAlgorithmURI) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    // Delegates with a null hash algorithm name, so a subclass that overrides only the
    // four-argument form handles both entry points. In this class both end in the ":8" exception.
    return createRawSignatureValue(
      preparedHash, 
      signatureKeyEntryID, 
      null, 
      signatureAlgorithmURI);
  }

  /**
   * Method requesting the signature value for a hash value from the signature 
   * card. <br />
   * This method simply asks the signature card to create a signature 
   * value over the given hash value. No hash algorithm of this module gets 
   * involved.
   * The hash algorithm here can be fingerprint in stead of a hash type name 
   * which addresses a secondary certificate. The method is intended for 
   * installations in which one signature card is used from several 
   * different users. <br />
   * <b>Note:</b><br />
   * This method should only be used if you really know what you are doing.<br />
   * This implementation always throws an <code>UnknownKeyException</code>
   * with an informative message.
   * @param preparedHash
   * the prepared hash in PKCS#1 style.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param hashAlgorithmName
   * the name of the hash algorithm being used for the 
   * <code>preparedHash</code>.
   * @param signatureAlgorithmURI
   * the URI of the signature algorihm
   * @return
   * The signature value for (in) the hash.
   * @exception UnknownKeyException
   * this exception is always thrown.
   */
  public byte[] createRawSignatureValue(
    byte[] preparedHash, 
    KeyEntryID signatureKeyEntryID, 
    String hashAlgorithmName, 
    String signatureAlgorithmURI) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    // This is the single throw site for both raw signature methods, so both report ":8".
    String message = "No key entry. This is an empty key module.";
    if (log_ != null) {
      log_.debug(transactionId_, message, null);
    }
    throw new UnknownKeyException(
      message,
      null,
      this.getClass().getName() + ":8");
  }
  
}
