package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * This interface defines the functionality for the management of keys and
 * certificates. This does also include the access to keystores and smartcards.
 */
public interface KeyModule extends Cloneable {

  /**
   * Returns a clone (copy) of this KeyModule. This clone is totally independent
   * if now covered parent key module is used. For a key module which covers a
   * parent key configuration the cloning is shallow only: the clone will then
   * "point" to the same cover key module as the original.
   * 
   * @return Returns a clone of this KeyManager or null if the clone could not be
   *         created.
   */
  public Object clone();

  /**
   * Returns a set of URIs which equal the algorithm ids as defined in the C14N
   * XML signature recommendation. These algorithms are supported by this module
   * together with the given signature key.
   * 
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @return a set of algorithm URIs which equal the algorithm URIs which
   *         address these algorithms in the XML signature rec.
   * @exception UnknownKeyException
   *              if no key could be found which corresponds to the given key entry
   *              ID.
   */
  public Set getSupportedSignatureAlgorithms(KeyEntryID signatureKeyEntryID)
      throws UnknownKeyException;

  /**
   * Returns a set of URIs identifying the signature algorithms supported by this
   * <tt>KeyManager</tt> with the specified key entry ID.
   * 
   * @param signatureKeyEntryID
   *          the ID of the key entry to look-up.
   * @return a set of URIs which point to algorithms supported by this
   *         <tt>KeyManager</tt>.
   * @exception UnknownKeyException
   *              if there is no key with the given ID in this <tt>KeyManager</tt>.
   * @see #getSupportedSignatureAlgorithms(KeyEntryID)
   */
  public Set getSupportedRawSignatureAlgorithms(KeyEntryID signatureKeyEntryID)
      throws UnknownKeyException;

  /**
   * Returns an set of key entry IDs. For every key entry a key entry ID is
   * returned which is locally unique for this particular KeyManager and
   * therefore locally unique within the entire application.
   * 
   * @return The <code>Set</code> of key entry IDs of the private keys entries
   *         supported by this <code>KeyManager</code> or an empty set if there
   *         are no accessible key entries available at the moment.
   */
  public Set getPrivateKeyEntryIDs();

  /**
   * Selects a private key out of a given set of supported keys. The returned key
   * can be used to create a signature or access the key store. Raw signature
   * value operations are also possible with the key returned by this method if
   * it supports such operations. See {@link #getSupportedRawSignatureAlgorithms}.
   * For creating XML signatures and access the key store with
   * <code>getPrivateKeyEntry</code> the selected key needs to be contained in
   * the set returned by {@link #getPrivateKeyEntryIDs()}.
   * 
   * @param keyIDs
   *          a set of IDs of keys. This module must support the returned key that is
   *          referenced by one of these IDs.
   * @param certificateFilter
   *          the filter to filter certificate chains. The certificate chain of a
   *          key returned by this method must be accepted by the certificate
   *          filter.
   * @return the ID of a supported key entry.
   * @exception UnknownKeyException
   *              if there is none of the key IDs in the <code>keyIDs</code>
   *              available in this <code>KeyManager</code>.
   * @exception UnavailableKeyException
   *              if none of the keys in the passed key set could be used.
   */
  public KeyEntryID selectPrivateKeyEntryID(Set keyIDs,
      CertificateFilter certificateFilter) throws UnknownKeyException,
      UnavailableKeyException;

  /**
   * Returns a <code>PrivateKeyEntry</code> for the specified key entry ID.
   * 
   * @param id
   *          The ID of the entry of interest. This ID must have been created by a
   *          previous call to {@link #getPrivateKeyEntryIDs()} of this
   *          <code>KeyManager</code> object.
   * @return The private key entry for the given key entry ID.
   * @exception UnknownKeyException
   *              is thrown if there is no private key with the given ID in this
   *              KeyManager.
   */
  public PrivateKeyEntry getPrivateKeyEntry(KeyEntryID id)
      throws UnknownKeyException;

  /**
   * Sets up a InputStreamSignEngine for creating the signature value for a given
   * data file. The first argument "data" gives the data for which the signature
   * is to be created. Afterwards, the data itself
   * has to be feed in through the update methods. After having delivered the
   * data, the sign() method needs to be called. This returns the signature
   * value.
   * 
   * @param dataStream
   *          the data for which the signature is to be created.
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @param algorithmURI
   *          the algorithm URI addressing the used algorithm.
   * @return an engine creating the signature value.
   * @exception AlgorithmUnavailableException
   *              is thrown if the additional algorithms are temporarily unavailable
   *              to the call to this module.
   */
  public InputStreamSignEngine getInputStreamSignEngine(
      InputStream dataStream, 
      KeyEntryID signatureKeyEntryID,
      String algorithmURI) throws AlgorithmUnavailableException,
      UnknownKeyException, InvalidKeyException;

  /**
   * Sets up an OutputStreamSignEngine for creating the signature value for a
   * given data file. The first argument "data" gives the data for which the
   * signature is to be created. Afterwards, the data itself has to be written into
   * the given output stream.
   * 
   * @param dataStream
   *          the data for which the signature is to be created.
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @param algorithmURI
   *          the algorithm URI addressing the used algorithm.
   * @return an engine creating the signature value.
   * @exception AlgorithmUnavailableException
   *              is thrown if the additional algorithms are temporarily unavailable
   *              to the call to this module.
   */
  public OutputStreamSignEngine getOutputStreamSignEngine(
      OutputStream dataStream, 
      KeyEntryID signatureKeyEntryID,
      String algorithmURI) throws AlgorithmUnavailableException,
      UnknownKeyException, InvalidKeyException;

  /**
   * Creates the signature value for the hash value of a given file with the given
   * algorithm.
   * 
   * @param data
   *          the file to create a signature for.
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @param algorithmURI
   *          the algorithm URI addressing the used algorithm.
   * @return The signature value for the hash of a given
   *         file.
   * @exception AlgorithmUnavailableException
   *              is thrown if the additional algorithms are temporarily unavailable
   *              to the call to this module.
   * @exception SignatureValueCreationException
   *              is thrown if it was impossible to create the signature value.
   */
  public byte[] createSignatureValue(
      byte[] data, 
      KeyEntryID signatureKeyEntryID,
      String algorithmURI) throws AlgorithmUnavailableException,
      UnknownKeyException, InvalidKeyException, SignatureValueCreationException;

  /**
   * Method requesting the signature value for a hash value from the signature
   * card. This method simply asks the signature card to create a signature value
   * over the given hash value. No hash algorithm of this module gets involved.
   * This method is intended for installations where a single signature key is
   * used by different users.<br>
   * This method should only be used if you really know what you are doing.
   * 
   * @param preparedHash
   *          the prepared hash in PKCS#1 style.
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @param signatureAlgorithmURI
   *          the algorithm URI addressing the used algorithm.
   * @return The signature value for (in) the hash.
   * @exception AlgorithmUnavailableException
   *              is thrown if the additional algorithms are temporarily unavailable
   *              to the call to this module.
   * @exception SignatureValueCreationException
   *              is thrown if it was impossible to create the signature value.
   */
  public byte[] createRawSignatureValue(
      byte[] preparedHash, 
      KeyEntryID signatureKeyEntryID,
      String signatureAlgorithmURI) 
      throws AlgorithmUnavailableException, UnknownKeyException,
      InvalidKeyException, SignatureValueCreationException;

  /**
   * Method requesting the signature value for a hash value from the signature
   * card. This method simply asks the signature card to create a signature value
   * over the given hash value. No hash algorithm of this module gets involved.
   * The hash algorithm here can be fingerprint in stead of a hash type name which
   * addresses a secondary certificate. The method is intended for installations
   * in which one signature card is used from several different users. This method
   * should only be used if you really know what you are doing.
   * 
   * @param preparedHash
   *          the prepared hash in PKCS#1 style.
   * @param signatureKeyEntryID
   *          the ID of the signature key of interest.
   * @param hashAlgorithmName
   *          the name of the hash algorithm being used for the
   *          <code>preparedHash</code>.
   * @param signatureAlgorithmURI
   *          the algorithm URI addressing the used signature algorithm.
   * @return The signature value for (in) the hash.
   * @exception AlgorithmUnavailableException
   *              is thrown if the additional algorithms are temporarily unavailable
   *              to the call to this module.
   * @exception SignatureValueCreationException
   *              is thrown if it was impossible to create the signature value.
   */
  public byte[] createRawSignatureValue(
      byte[] preparedHash, 
      KeyEntryID signatureKeyEntryID,
      String hashAlgorithmName, 
      String signatureAlgorithmURI) 
      throws AlgorithmUnavailableException, UnknownKeyException,
      InvalidKeyException, SignatureValueCreationException;
  
  
  /**
   * Sets the <code>Log</code> object used for logging.
   * Calling this method with a <code>null</code>
   * argument will turn off logging.
   * @param log
   * the new <code>Log</code> object or <code>null</code> if logging
   * should be turned off.
   */
  public void setLog(Log log);
  
  /**
   * Returns the <code>Log</code> object used for logging
   * or the NullLog object if loggin is turned off.
   * @return
   * the <code>Log</code> object used for logging or
   * the NullLog object.
   */
  public Log getLog();
  
  /**
   * Sets the <code>TransactionId</code> object 
   * of the following operations.
   * @param transactionId
   * the new transaction ID.
   */
  public void setTransactionId(TransactionId transactionId);
  
  /**
   * Returns a <code>TransactionId</code> object 
   * of the last operation.
   * @return
   * a transaction ID.
   */
  public TransactionId getTransactionId();
  
}
