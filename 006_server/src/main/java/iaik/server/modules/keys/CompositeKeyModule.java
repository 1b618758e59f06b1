package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is an adapter for other <code>KeyModule</code> objects. Instances
 * of this class combine several <code>KeyModule</code>s to present them as
 * one <code>KeyModule</code>.
 */
class CompositeKeyModule extends TransactionLogger implements KeyModule {
  
  
  /**
   * A Hashtable which maps IDs of child key modules to child key modules.
   */
  protected Hashtable childKeyModulesTable_;

  /**
   * The supported signature algorithm URIs table. The keys of this Hashtable are
   * key entry IDs. The values are immutable (unmodifiable) Sets of signature algorithm URIs.
   */
  protected Hashtable supportedSignatureAlgorithms_;

  /**
   * The supported raw signature algorithm URIs table. The keys of this Hashtable are
   * key entry IDs. The values are immutable (unmodifiable) Sets of signature algorithm URIs.
   */
  protected Hashtable supportedRawSignatureAlgorithms_;

  /**
   * This field is needed to do key selection in a round robin like manner.
   */
  protected int counter_;

  /**
   * Constructor.
   * @param configuration
   * <code>CompositeKeyModuleConfiguration</code> containing the configuration
   * data. This <code>CompositeKeyModuleConfiguration</code> can be <code>null</code>.
   * In this case a default configuration is used.
   */
  protected CompositeKeyModule(
    Log log,
    TransactionId transactionId,
    CompositeKeyModuleConfiguration configuration) {
    super(log, transactionId);
    // A null configuration is replaced by a default one, which is how the documented null argument
    // is accepted.
    if (configuration == null) {
      configuration = new DefaultCompositeKeyModuleConfiguration(null);
    }
    List childModuleConfigurations = configuration.getModuleConfigurations();
    childKeyModulesTable_ = new Hashtable(childModuleConfigurations.size());
    Iterator iterator = childModuleConfigurations.iterator();
    Object configurationObject;
    KeyModuleConfiguration childModuleConfiguration;
    String childModuleName;
    KeyModule module;
    while (iterator.hasNext()) {
      configurationObject = iterator.next();
      // Entries that are not KeyModuleConfiguration objects are ignored without logging.
      if (configurationObject instanceof KeyModuleConfiguration) {
        childModuleConfiguration = (KeyModuleConfiguration) configurationObject;
        childModuleName = childModuleConfiguration.getModuleID();
        // Only software and hardware configurations produce a child. Any other
        // KeyModuleConfiguration subtype reaches the continue below and is skipped.
        if (childModuleConfiguration instanceof SoftwareKeyModuleConfiguration) {
          // Each child receives the same log and transaction ID that were passed to this
          // constructor.
          module = new SoftwareKeyModule(
            log,
            transactionId,
            (SoftwareKeyModuleConfiguration) childModuleConfiguration);
          if (log_ != null) {
            log_.debug(
              transactionId,
              "Set up software keystore " + childModuleName,
              null);
          }
        }
        else if (childModuleConfiguration instanceof HardwareKeyModuleConfiguration) {
          module = new HardwareKeyModule(
            log,
            transactionId,
            (HardwareKeyModuleConfiguration) childModuleConfiguration);
          if (log_ != null) {
            log_.debug(
              transactionId,
              "Set up hardware keystore " + childModuleName,
              null);
          }
        }
        else {
          continue;
        }
        // The configured module ID becomes the routing key used by getKeyModule. A later
        // configuration with the same ID replaces the earlier child, and a null ID makes
        // Hashtable.put throw NullPointerException.
        childKeyModulesTable_.put(childModuleName, module);
      }
    }
    // Both caches start empty and are filled lazily, on the first lookup for each key ID.
    supportedSignatureAlgorithms_ = new Hashtable(4);
    supportedRawSignatureAlgorithms_ = new Hashtable(4);
  }

  /**
   * Returns a clone (copy) of this <code>KeyModule</code>.
   * The child key modules are cloned as well.
   * @return
   * Returns a clone of this <code>KeyModule</code> or <code>null</code>
   * if the clone could not be created.
   */
  public Object clone() {
    CompositeKeyModule clone;
    try {
      // super.clone() copies fields shallowly. counter_ is copied by value, while both algorithm
      // cache tables are not replaced, so the clone and the original share them. Only the child
      // table is rebuilt below.
      clone = (CompositeKeyModule) super.clone();
      clone.childKeyModulesTable_ = new Hashtable(childKeyModulesTable_.size());
      Iterator childModuleNameIterator = childKeyModulesTable_.keySet().iterator();
      Object childModuleNameObject;
      String childModuleName;
      KeyModule childModule;
      while (childModuleNameIterator.hasNext()) {
        childModuleNameObject = childModuleNameIterator.next();
        childModuleName = (String) childModuleNameObject;
        childModule = (KeyModule) childKeyModulesTable_.get(childModuleName);
        // Each child is cloned so that the clone does not share child module state with the
        // original. If a child's clone returns null, Hashtable.put throws NullPointerException.
        clone.childKeyModulesTable_.put(childModuleName, childModule.clone());
      }
    }
    catch (CloneNotSupportedException ex) {
      // Follows the documented contract: when the superclass refuses to clone, the result is null.
      clone = null;
    }
    return clone;
  }

  /**
   * Sets the <code>Log</code> object used for logging.
   * Calling this method also calls <code>setLog</code> on
   * the child key modules of this composite key module
   * if they implement <code>TransactionLogger</code>.
   * Calling this method with a <code>null</code>
   * argument will turn off logging.
   * @param log
   * the new <code>Log</code> object or <code>null</code> if logging
   * should be turned off.
   */
  public void setLog(Log log) {
    // The composite's own log is set first and then pushed to each child that is a
    // TransactionLogger. Other children keep the log they already had.
    super.setLog(log);
    Iterator childModuleIterator = childKeyModulesTable_.values().iterator();
    KeyModule childModule;
    while (childModuleIterator.hasNext()) {
      childModule = (KeyModule) childModuleIterator.next();
      if (childModule instanceof TransactionLogger) {
        ((TransactionLogger) childModule).setLog(log);
      }
    }
  }

  /**
   * Sets the <code>TransactionId</code>
   * of the following operations. Additionally, calling this method also calls
   * <code>setTransactionId(TransactionId transactionId)</code> on the
   * child key modules of this composite key module if they implement
   * <code>TransactionLogger</code>.
   * @param transactionId
   * the new transaction ID.
   */
  public void setTransactionId(TransactionId transactionId) {
    // The same propagation as setLog: only children that are TransactionLoggers receive the new
    // ID.
    super.setTransactionId(transactionId);
    Iterator childModuleIterator = childKeyModulesTable_.values().iterator();
    KeyModule childModule;
    while (childModuleIterator.hasNext()) {
      childModule = (KeyModule) childModuleIterator.next();
      if (childModule instanceof TransactionLogger) {
        ((TransactionLogger) childModule).setTransactionId(transactionId);
      }
    }
  }

  /**
   * Returns an immutable (unmodifiable) set of URIs which equal the algorithm
   * identifiers as defined in the <i>W3C recommendation XML-Signature Syntax and
   * Processing</i> ({@link "http://www.w3.org/TR/xmldsig-core/"}).
   * These algorithms are supported by this <code>KeyModule</code> for the
   * specified signature key.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * @return
   * an immutable (unmodifiable) set of URIs which equal the algorithm
   * identifiers as defined in the <i>W3C recommendation XML-Signature Syntax and
   * Processing</i> ({@link "http://www.w3.org/TR/xmldsig-core/"}).
   * @exception UnknownKeyException
   * if no key could be found which corresponds to the key entry ID
   * <code>signatureKeyEntryID</code>.
   * @exception IllegalArgumentException
   * if the argument contains inappropriate values.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public Set getSupportedSignatureAlgorithms(
    KeyEntryID signatureKeyEntryID) throws UnknownKeyException {
    // Results are cached per key entry ID in a Hashtable, so a null ID throws NullPointerException
    // at this lookup. Entries are only ever added, never removed. The first answer from the child
    // module is therefore returned for the life of this object.
    Set supportedSignatureAlgorithms =
      (Set) supportedSignatureAlgorithms_.get(signatureKeyEntryID);
    if (supportedSignatureAlgorithms == null) {
      KeyModule keyModule = getKeyModule(signatureKeyEntryID);
      supportedSignatureAlgorithms = keyModule.
        getSupportedSignatureAlgorithms(signatureKeyEntryID);
      // Wrapped so that callers cannot modify the cached set through the returned reference. The
      // child module is asked only on a cache miss.
      supportedSignatureAlgorithms =
        Collections.unmodifiableSet(supportedSignatureAlgorithms);
      supportedSignatureAlgorithms_.put(
        signatureKeyEntryID,
        supportedSignatureAlgorithms);
    }
    return supportedSignatureAlgorithms;
  }

  /**
   * Returns an immutable (unmodifiable) set of URIs which equal the algorithm
   * identifiers as defined in the <i>W3C recommendation XML-Signature Syntax and
   * Processing</i> ({@link "http://www.w3.org/TR/xmldsig-core/"}).
   * These algorithms are supported by this <code>KeyModule</code> for the
   * specified signature key.
   * @param signatureKeyEntryID
   * the ID of the signature key of interest.
   * @return
   * an immutable (unmodifiable) set of URIs which equal the algorithm
   * identifiers as defined in the <i>W3C recommendation XML-Signature Syntax and
   * Processing</i> ({@link "http://www.w3.org/TR/xmldsig-core/"}).
   * @exception UnknownKeyException
   * if no key could be found which corresponds to the key entry ID
   * <code>signatureKeyEntryID</code>.
   * @exception IllegalArgumentException
   * if the argument contains inappropriate values.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public Set getSupportedRawSignatureAlgorithms(
    KeyEntryID signatureKeyEntryID) throws UnknownKeyException {
    // Uses the same caching scheme as getSupportedSignatureAlgorithms, but in a separate table, so
    // the plain and raw algorithm sets for one key ID never overwrite each other.
    Set supportedRawSignatureAlgorithms =
      (Set) supportedRawSignatureAlgorithms_.get(signatureKeyEntryID);
    if (supportedRawSignatureAlgorithms == null) {
      KeyModule keyModule = getKeyModule(signatureKeyEntryID);
      supportedRawSignatureAlgorithms = keyModule.
        getSupportedRawSignatureAlgorithms(signatureKeyEntryID);
      supportedRawSignatureAlgorithms =
        Collections.unmodifiableSet(supportedRawSignatureAlgorithms);
      supportedRawSignatureAlgorithms_.put(
        signatureKeyEntryID,
        supportedRawSignatureAlgorithms);
    }
    return supportedRawSignatureAlgorithms;
  }

  /**
   * Returns an <code>Set</code> of key entry IDs. For every key entry
   * a key entry ID is returned which is locally unique for this
   * particular key entry.
   * @return
   * An <code>Set</code> of key entry IDs of the private keys entries
   * supported by this <code>KeyModule</code>
   * or an empty <code>Set</code> if there are no accessible
   * key entries available at the moment.
   */
  public Set getPrivateKeyEntryIDs() {
    // Builds the union of all children's key IDs; IDs that are equal under KeyEntryID.equals
    // collapse into one entry. The children are queried on every call, nothing is cached, and the
    // returned set is read-only.
    HashSet keyIDs = new HashSet();
    Iterator childModuleNameIterator = childKeyModulesTable_.keySet().iterator();
    Object childModuleNameObject;
    String childModuleName;
    KeyModule childModule;
    Set childModuleKeyIDs;
    while (childModuleNameIterator.hasNext()) {
      childModuleNameObject = childModuleNameIterator.next();
      childModuleName = (String) childModuleNameObject;
      childModule = (KeyModule) childKeyModulesTable_.get(childModuleName);
      childModuleKeyIDs = childModule.getPrivateKeyEntryIDs();
      keyIDs.addAll(childModuleKeyIDs);
    }
    return Collections.unmodifiableSet(keyIDs);
  }

  /**
   * Selects a private key out of a given set of supported keys. The returned
   * key can be used to create a signature or access the key store. Raw
   * signature value operations are also possible with the key returned by
   * this method if it supports such operations. See
   * {@see getSupportedRawSignatureAlgorithms}.
   * For creating XML signatures and access the key store with
   * <code>getPrivateKeyEntry</code> the selected key needs to be contained in
   * the set returned by {@link #getPrivateKeyEntryIDs()}.
   * @param keyIDs
   * a set of IDs of keys. This module must support the returned key that is
   * referenced by one of these IDs.
   * @param certificateFilter
   * the filter to filter certificate chains. The certificate chain of a key
   * returned by this method must be accepted by the certificate filter.
   * @return
   * the ID of a supported key entry.
   * @exception UnknownKeyException
   * if an unknown key ID was contained in the key ID set.
   * @exception UnavailableKeyException
   * if none of the keys in the passed key set could be used.
   * @exception IllegalArgumentException
   * if the passed key ID set is empty.
   * @exception NullPointerException if one of the arguments is
   * <code>null</code>.
   */
  public KeyEntryID selectPrivateKeyEntryID(
    Set keyIDs,
    CertificateFilter certificateFilter)
    throws UnknownKeyException, UnavailableKeyException {
    // All argument checks run before counter_ changes, so a rejected call does not shift the
    // rotation for later calls.
    if (keyIDs == null) {
      throw new NullPointerException("Argument \"keyIDs\" must not be null.");
    }
    // An empty set is rejected before the modulo below, which would otherwise divide by zero.
    if (keyIDs.size() <= 0) {
      throw new IllegalArgumentException("\"keyIDs.size() > 0\" unsatisfied.");
    }
    if (certificateFilter == null) {
      throw new NullPointerException(
        "Argument \"certificateFilter\" must not be null.");
    }
    KeyEntryID selectdKeyID = null;
    Iterator keyIdIterator;
    // Round-robin start point, so repeated selections over the same set spread across keys. For
    // example, with counter_ at 7 and three key IDs, startIndex is 7 % 3 = 1. The first entry in
    // the set's iteration order is skipped and checking starts at the second. The rotation is only
    // as stable as that iteration order.
    int startIndex = counter_ % keyIDs.size();
    // Advances on every call that passes validation, whether or not a key is then found.
    counter_++;
    List skippedEntries = new ArrayList(startIndex);
    keyIdIterator = keyIDs.iterator();
    // Moves the iterator past the first startIndex entries. startIndex is always below
    // keyIDs.size(), so next() cannot run past the end here.
    while (startIndex > 0) {
      KeyEntryID keyID = (KeyEntryID) keyIdIterator.next();
      skippedEntries.add(keyID);
    	startIndex--;
    }
    while (keyIdIterator.hasNext()) {
      KeyEntryID keyID = (KeyEntryID) keyIdIterator.next();
      // A key ID whose module ID names no child makes getPrivateKeyEntry throw
      // UnknownKeyException. That ends the whole selection, even if later IDs would have been
      // accepted.
      PrivateKeyEntry keyEntry = getPrivateKeyEntry(keyID);
      // The first chain the filter accepts wins. A rejected key is logged at info level and the
      // search goes on.
      if (certificateFilter.accept(keyEntry.getCertificateChain())) {
        selectdKeyID = keyID;
        break;
      } else {
        String message = "Available signing key rejected by certificate filter. "
            + "Key ID: " + keyID;
        if ( log_ != null ) {
          log_.info(transactionId_, message, null);
        }
      }
    }
    // no match after the start index: search again from the beginning
    if (selectdKeyID == null && skippedEntries.size() > 0) {
      // This pass walks the whole set again, including entries after the start index that the
      // first pass already rejected, and it logs no rejections. It runs only when startIndex was
      // above 0, because a first pass from index 0 has already seen every entry.
      keyIdIterator = keyIDs.iterator();
      KeyEntryID keyID;
      PrivateKeyEntry keyEntry;
      while (keyIdIterator.hasNext()) {
        keyID = (KeyEntryID) keyIdIterator.next();
        keyEntry = getPrivateKeyEntry(keyID);
        if (certificateFilter.accept(keyEntry.getCertificateChain())) {
          selectdKeyID = keyID;
          break;
        }
      }
    }
    // Reached when no certificate chain in the set passed the filter. The ":16" suffix identifies
    // this throw site.
    if (selectdKeyID == null) {
      String message = "No suitable key available in given key set.";
      if (log_ != null) {
        log_.error(
          transactionId_,
          message,
          null);
      }
      throw new UnavailableKeyException(
        message,
        null,
        this.getClass().getName() + ":16");
    }

    if (log_ != null && log_.isDebugEnabled()) {
      log_.debug(transactionId_, "Selected a key: "+selectdKeyID, null);
    }
    return selectdKeyID;
  }

  /**
   * Returns a <code>PrivateKeyEntry</code> for the specified key entry ID.
   * @param id
   * the key entry ID of the entry of interest. This ID must have been
   * created by a previous call to {@link #getPrivateKeyEntryIDs()} of this
   * object.
   * @return
   * the private key entry for the given key entry ID.
   * @exception UnknownKeyException
   * if the given key ID is not known within this key module.
   */
  public PrivateKeyEntry getPrivateKeyEntry(KeyEntryID id) throws
    UnknownKeyException {
    KeyModule childModule = getKeyModule(id);
    // No caching: every call is delegated to the child module that owns the ID.
    PrivateKeyEntry privateKeyEntry = childModule.getPrivateKeyEntry(id);
    return privateKeyEntry;
  }
  
  /**
   * Convenience method setting up an <code>InputStreamSignEngine</code>
   * for creating the signature value.
   * This method sets up an instance of <code>InputStreamSignEngine</code>
   * and returns it. This instance then simply must be get its data 
   * through the <code>update</code> methods. Afterwards, the 
   * <code>sign</code> method of the returned <code>InputStreamSignEngine</code> 
   * has to be called. 
   * @param data
   * the data for which the signature value shall be created.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmName
   * the name of the signature algorithm used for signing. Thia algorithm 
   * name must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * an instance of <code>InputStreamSignEngine</code>. 
   * The <code>sign</code> method of this <code>InputStreamSignEngine</code>
   * instance will return the signature value. 
   * @exception AlgorithmUnavailableException
   * if the additional algorithms are temporarily unavailable 
   * to the call to this module.
   * @exception UnknownKeyException
   * if it was impossible to generate an <code>InputStreamSignEngine</code>
   * for the specified signature key referenced by 
   * <code>signatureKeyEntryID</code> 
   * or no private key was found for this <code>KeyModule</code>. 
   * @exception InvalidKeyException
   * if the signature key referenced by <code>signatureKeyEntryID</code> 
   * cannot be used for signature operations.
   * @exception IllegalArgumentException
   * if the <code>algorithmName</code> argument contains
   * inappropriate values.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public InputStreamSignEngine getInputStreamSignEngine(
    InputStream data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmName) 
    throws AlgorithmUnavailableException, UnknownKeyException,
    InvalidKeyException {
    // The null checks run before getKeyModule, so a null ID fails with a message naming the
    // argument rather than inside the routing lookup.
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureKeyEntryID == null) {
      throw new NullPointerException(
        "Argument \"signatureKeyEntryID\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
        "Argument \"algorithmName\" must not be null.");
    }
    InputStreamSignEngine inputStreamSignEngine;
    KeyModule keyModule = getKeyModule(signatureKeyEntryID);
    inputStreamSignEngine = keyModule.getInputStreamSignEngine(
      data, 
      signatureKeyEntryID,
      algorithmName);
    return inputStreamSignEngine;
  }

  /**
   * Convenience method setting up an <code>OutputStreamSignEngine</code>
   * for creating the signature value.
   * This method sets up an instance of <code>OutputStreamSignEngine</code>
   * and returns it. This instance then simply must be get its data 
   * through the <code>update</code> methods. Afterwards, the 
   * <code>sign</code> method of the returned <code>InputStreamSignEngine</code> 
   * has to be called. 
   * @param data
   * the data for which the signature value shall be created.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmName
   * the name of the signature algorithm used for signing. Thia algorithm 
   * name must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * an instance of <code>InputStreamSignEngine</code>. 
   * The <code>sign</code> method of this <code>InputStreamSignEngine</code>
   * instance will return the signature value. 
   * @exception AlgorithmUnavailableException
   * if the additional algorithms are temporarily unavailable 
   * to the call to this module.
   * @exception UnknownKeyException
   * if it was impossible to generate an <code>InputStreamSignEngine</code>
   * for the specified signature key referenced by 
   * <code>signatureKeyEntryID</code> 
   * or no private key was found for this <code>KeyModule</code>. 
   * @exception InvalidKeyException
   * if the signature key referenced by <code>signatureKeyEntryID</code> 
   * cannot be used for signature operations.
   * @exception IllegalArgumentException
   * if the <code>algorithmName</code> argument contains
   * inappropriate values.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public OutputStreamSignEngine getOutputStreamSignEngine(
    OutputStream data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmName) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException{

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureKeyEntryID == null) {
      throw new NullPointerException(
        "Argument \"signatureKeyEntryID\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
        "Argument \"algorithmName\" must not be null.");
    }
    OutputStreamSignEngine outputStreamSignEngine;
    // Routing depends only on the key ID's module ID. The stream and the algorithm name go to the
    // child unchanged.
    KeyModule keyModule = getKeyModule(signatureKeyEntryID);
    outputStreamSignEngine = keyModule.getOutputStreamSignEngine(
      data, 
      signatureKeyEntryID,
      algorithmName);
    return outputStreamSignEngine;
  }

  /**
   * Creates the signature value for the given data with the given algorithm.
   * @param data
   * the file to create a signature for.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param algorithmName
   * the name or URI of the signature algorithm used for signing. Thia algorithm 
   * name must be one of those returned by 
   * {@link #getSupportedSignatureAlgorithms(KeyEntryID)}.
   * @return
   * the signature value.
   * @exception AlgorithmUnavailableException
   * if the  algorithm is temporarily unavailable.
   * @exception UnknownKeyException
   * if no <code>PrivateKey</code> for the specified signature key
   * referenced by <code>signatureKeyEntryID</code> 
   * like a private key entry in the configuration 
   * or no private key was found for this <code>KeyModule</code>. 
   * @exception InvalidKeyException
   * if the referenced key cannot be used for signature operations
   * with the specified algorithm.
   * @exception SignatureValueCreationException
   * if it was not possible to create the signature value.
   * @exception IllegalArgumentException
   * if algorithmName is neither a secure one/supported one, nor an algorithm 
   * name or if this key module doesn't support the specified key.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public byte[] createSignatureValue(
    byte[] data, 
    KeyEntryID signatureKeyEntryID, 
    String algorithmName) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureKeyEntryID == null) {
      throw new NullPointerException(
        "Argument \"signatureKeyEntryID\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
        "Argument \"algorithmName\" must not be null.");
    }
    // The child module does the signing. This class only checks for null and routes the call.
    KeyModule keyModule = getKeyModule(signatureKeyEntryID);
    return keyModule.createSignatureValue(
      data, 
      signatureKeyEntryID,
      algorithmName);
  }

  /**
   * Method requesting the signature value for a hash value from the signature 
   * card. 
   * This method simply asks the signature card to create a signature 
   * value over the given hash value. 
   * No hash algorithm of this <code>KeyModule</code> gets involved. 
   * This method is intended for installations where a single signature key 
   * is used by different users.<br />
   * <b>Note:</b><br />
   * This method is intended to allow for using one signature card 
   * with several standalone "moderator" clients which calculate the hash 
   * value in your stead. This is good if you like to do the signing settings 
   * all trusted on your side.<br /> 
   * This method should only be used if you really know what you are doing.
   * .
   * @param preparedHash
   * the prepared hash.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param signatureAlgorithmName
   * the name or URI of the signature algorithm used for signing. Thia 
   * algorithm name must be one of those returned by 
   * {@link #getSupportedRawSignatureAlgorithms(KeyEntryID)}.
   * @return
   * the signature value.
   * @exception AlgorithmUnavailableException
   * if the signature algorithm is temporarily unavailable.
   * @exception UnknownKeyException
   * if no <code>PrivateKey</code> for the specified signature 
   * key referenced by <code>signatureKeyEntryID</code> 
   * like a private key entry in the configuration 
   * or no private key was found for this <code>KeyModule</code>. 
   * @exception InvalidKeyException
   * if the referenced key cannot be used for signature operations
   * with the specified algorithm.
   * @exception SignatureValueCreationException
   * if it was not possible to create the signature value.
   * @exception IllegalArgumentException
   * if signatureAlgorithmName is neither a secure one/supported one, nor an 
   * algorithm name or if this key module doesn't support the specified key.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public byte[] createRawSignatureValue(
    byte[] preparedHash, 
    KeyEntryID signatureKeyEntryID, 
    String signatureAlgorithmName) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    if (preparedHash == null) {
      throw new NullPointerException(
        "Argument \"preparedHash\" must not be null.");
    }
    if (signatureKeyEntryID == null) {
      throw new NullPointerException(
        "Argument \"signatureKeyEntryID\" must not be null.");
    }
    if (signatureAlgorithmName == null) {
      throw new NullPointerException(
        "Argument \"algorithmName\" must not be null.");
    }
    KeyModule keyModule = getKeyModule(signatureKeyEntryID);
    return keyModule.createRawSignatureValue(
      preparedHash, 
      signatureKeyEntryID,
      signatureAlgorithmName);
  }

  /**
   * Method requesting the signature value for a hash value from the signature 
   * card. 
   * This method simply asks the signature card to create a signature 
   * value over the given hash value. The hash algorithm
   * can be a fingerprint in stead of a hash type name which addresses a 
   * secondary certificate. <br />
   * <b>Note:</b>
   * This method is intended for installations where a single signature key 
   * is used by different users. <br />
   * This method should only be used if you really know what you are doing.
   * @param preparedHash
   * the prepared hash.
   * @param signatureKeyEntryID
   * the ID of the key to use for signature creation (signing).
   * This ID must have been created by a previous call to 
   * {@link #getPrivateKeyEntryIDs()} of this
   * <code>KeyModule</code> object.
   * @param hashAlgorithmName
   * the name or URI of the hash algorithm used for hashing. That algorithm
   * must not be supported since no hashing operation is performed and only
   * <code>preparedHash</code> is used and no data to be hashed. Nevertheless
   * the hashAlgorithm can be given to indicate which kind of hash was prepared
   * with <code>preparedHash</code>
   * @param signatureAlgorithmName
   * the name or URI of the signature algorithm used for signing. Thia 
   * algorithm name must be one of those returned by 
   * {@link #getSupportedRawSignatureAlgorithms(KeyEntryID)}.
   * @return
   * the signature value.
   * @exception AlgorithmUnavailableException
   * if the signature algorithm is temporarily unavailable.
   * @exception UnknownKeyException
   * if no <code>PrivateKey</code> for the specified signature key
   * referenced by <code>signatureKeyEntryID</code> 
   * like a private key entry in the configuration 
   * or no private key was found for this <code>KeyModule</code>. 
   * @exception InvalidKeyException
   * if the referenced key cannot be used for signature operations
   * with the specified algorithm.
   * @exception SignatureValueCreationException
   * if it was not possible to create the signature value.
   * @exception IllegalArgumentException
   * if signatureAlgorithmName is neither a secure one/supported one, nor an 
   * algorithm name or if this key module doesn't support the specified key.
   * @exception NullPointerException
   * if one of the arguments is <code>null</code>.
   */
  public byte[] createRawSignatureValue(
    byte[] preparedHash, 
    KeyEntryID signatureKeyEntryID, 
    String hashAlgorithmName, 
    String signatureAlgorithmName) 
    throws AlgorithmUnavailableException, UnknownKeyException, 
    InvalidKeyException, SignatureValueCreationException {
    if (preparedHash == null) {
      throw new NullPointerException(
        "Argument \"preparedHash\" must not be null.");
    }
    if (signatureKeyEntryID == null) {
      throw new NullPointerException(
        "Argument \"signatureKeyEntryID\" must not be null.");
    }
    if (signatureAlgorithmName == null) {
      throw new NullPointerException(
        "Argument \"algorithmName\" must not be null.");
    }
    // hashAlgorithmName is not checked and may be null. It is forwarded to the child unchanged.
    KeyModule keyModule = getKeyModule(signatureKeyEntryID);
    return keyModule.createRawSignatureValue(
      preparedHash, 
      signatureKeyEntryID,
      hashAlgorithmName,
      signatureAlgorithmName);
  }
  
  /**
   * Returns the child key module for the specified key entry ID.
   * @param compositeModuleKeyID
   * the key entry ID for which the <code>KeyModule</code> is desired.
   * @return
   * the <code>KeyModule</code> for the passed key entry ID.
   * @exception UnknownKeyException
   * if no suitable <code>KeyModule</code> for the key could be found.
   */
  protected KeyModule getKeyModule(KeyEntryID compositeModuleKeyID)
    throws UnknownKeyException {
    // A key ID can be routed only if its module ID equals a child ID from the configuration. A
    // null module ID makes Hashtable.get throw NullPointerException.
    String childModuleName = compositeModuleKeyID.getModuleID();
    KeyModule keyModule = (KeyModule) childKeyModulesTable_.get(childModuleName);
    if (keyModule == null) {
      String message = "Key module of given key ID unknown. "
          + "Key ID: " + compositeModuleKeyID;
      if (log_ != null) {
        log_.error(
          transactionId_,
          message,
          null);
      }
      // Every routed operation fails here with the ":15" suffix when the owning child is unknown.
      throw new UnknownKeyException(
        message,
        null,
        this.getClass().getName() + ":15");
    }
    return keyModule;
  }
  
}
