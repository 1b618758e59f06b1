package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.modules.algorithms.HashAlgorithms;
import iaik.server.modules.algorithms.RawSignatureAlgorithms;
import iaik.server.modules.algorithms.SignatureAlgorithms;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is a crypto module that is composed of several crypto modules.
 * 
 */
class CompositeCryptoModule extends TransactionLogger implements CryptoModule {
  ////////////////////////////////////////////////////////////////
  // member variables.
  ////////////////////////////////////////////////////////////////

  /** A list of instances of CryptoModule. */
  protected List childCryptoModules_;

  /** Cached union of the hash algorithms supported by the child modules. */
  protected Set supportedHashAlgorithms_;
  
  /** Cached union of the signature algorithms supported by the child modules. */
  protected Set supportedSignatureAlgorithms_;
  
  /** Cached union of the raw signature algorithms supported by the child modules. */
  protected Set supportedRawSignatureAlgorithms_;

  ////////////////////////////////////////////////////////////////
  // methods.
  ////////////////////////////////////////////////////////////////

  /**
   * Creates a new crypto module using the given configuration information. A
   * composite crypto module is composed of several crypto modules, each of them
   * a SW or HW crypto module.
   * 
   * @param log
   *          A log to send logging information to. May be null.
   * @param transactionId
   *          The ID of the current transaction. Will be used for logging. Must
   *          not be null.
   * @param configuration
   *          the configuration of the NEW crypto module. May be null.
   */
  protected CompositeCryptoModule(Log log, TransactionId transactionId,
      CompositeCryptoModuleConfiguration configuration)
  {
    // The parent constructor has to run first because it sets log_, which the error branch below
    // reads; log_ may be null.
    super(log, transactionId);

    // A null configuration falls back to the default composite configuration built from null, so
    // callers still get the default child modules.
    if (configuration == null) {
      configuration = new DefaultCompositeCryptoModuleConfiguration(null);
    }

    // Extract the module configuration objects.
    List childModuleConfigurations = configuration.getModuleConfigurations();
    // A null list is a hard error that is logged when a log is present and then raised as
    // NullPointerException. An empty list is accepted and yields a module with no children.
    if (childModuleConfigurations == null) {
      String message = "List of module configurations must not be null.";
      if (log_ != null) {
        log_.error(transactionId, message, null);
      }
      throw new NullPointerException(message);
    }

    // Create child crypto modules.
    childCryptoModules_ = new ArrayList(childModuleConfigurations.size());
    // Children are kept in configuration order. That order decides which child serves an
    // algorithm, since the lookup helpers take the first match.
    Iterator it = childModuleConfigurations.iterator();
    while (it.hasNext()) {
      Object nextModuleConfiguration = it.next();
      CryptoModule nextCryptoModule = null;

      // The software test comes first, so a configuration object that implements both
      // configuration interfaces becomes a SoftwareCryptoModule.
      if (nextModuleConfiguration instanceof SoftwareCryptoModuleConfiguration) {
        nextCryptoModule = new SoftwareCryptoModule(log, transactionId,
            (SoftwareCryptoModuleConfiguration) nextModuleConfiguration);

      }
      else if (nextModuleConfiguration instanceof HardwareCryptoModuleConfiguration) {
        // Each child gets the same log and transaction ID as this composite.
        nextCryptoModule = new HardwareCryptoModule(log, transactionId,
            (HardwareCryptoModuleConfiguration) nextModuleConfiguration);

      }
      else {
        // Ignore unknown module configurations.
        continue;
      }

      // Configurations of any other type were skipped above without logging. If all are skipped,
      // every supported set is empty and every lookup throws AlgorithmUnavailableException.
      childCryptoModules_.add(nextCryptoModule);
    }
  }
  
  
  
  /**
   * @return a clone (new instance) of this composite crypto module.
   */
  public Object clone() {
    CompositeCryptoModule result = null;

    try {
      // The child list taken over by super.clone() is replaced right away, so the clone and this
      // instance never share child modules.
      result = (CompositeCryptoModule) super.clone();
      result.childCryptoModules_ = new ArrayList(childCryptoModules_.size());
      Iterator it = childCryptoModules_.iterator();
      while (it.hasNext()) {
        CryptoModule nextChildModule = (CryptoModule) it.next();
        // Each child is cloned through CryptoModule.clone(), which declares no checked exception.
        result.childCryptoModules_.add(nextChildModule.clone());
      }
    }
    catch (CloneNotSupportedException ex) {
      // Only the parent's clone() can lead here, and the caller then gets null instead of an
      // exception.
      result = null;
    }

    return result;
  }

  
  
  /**
   * Sets the log for this object.
   */
  public void setLog(Log log) {
    super.setLog(log);

    // Only children that are TransactionLoggers receive the new log; any other child keeps the log
    // it had.
    Iterator it = childCryptoModules_.iterator();
    while (it.hasNext()) {
      CryptoModule nextCryptoModule = (CryptoModule) it.next();
      if (nextCryptoModule instanceof TransactionLogger) {
        ((TransactionLogger) nextCryptoModule).setLog(log);
      }
    }
  }



  /**
   * Sets the transaction ID used for logging.
   * 
   * @param transactionId
   *          The transaction ID to log with. May be null.
   */
  public void setTransactionId(TransactionId transactionId) {
    super.setTransactionId(transactionId);

    // Children are updated the same way, so their log entries carry the same transaction ID as
    // this composite.
    Iterator it = childCryptoModules_.iterator();
    while (it.hasNext()) {
      CryptoModule nextCryptoModule = (CryptoModule) it.next();
      if (nextCryptoModule instanceof TransactionLogger) {
        ((TransactionLogger) nextCryptoModule).setTransactionId(transactionId);
      }
    }
  }  
  
  
  
  /**
   * Gets the hash algorithms that are supported by this for hashing only.
   * 
   * @return a set whose values are algorithm IDs of the hash algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedHashAlgorithms() {
    // The union is built on the first call and then returned as is on every later call.
    if (supportedHashAlgorithms_ == null) {
      // The capacity comes from the full list of known hash algorithms and is only a sizing hint;
      // the set holds whatever values the children report.
      Set supportedHashAlgorithms = new HashSet(HashAlgorithms.ALL.size());
      Iterator it = childCryptoModules_.iterator();
      while (it.hasNext()) {
        CryptoModule nextCryptoModule = (CryptoModule) it.next();
        Set nextSupportedHashAlgorithms = nextCryptoModule
            .getSupportedHashAlgorithms();
        // An algorithm offered by several children appears once, since the set collapses
        // duplicates.
        supportedHashAlgorithms.addAll(nextSupportedHashAlgorithms);
      }
      // The set is wrapped read-only because the same instance is handed to every caller.
      supportedHashAlgorithms_ = Collections
          .unmodifiableSet(supportedHashAlgorithms);
    }
    return supportedHashAlgorithms_;
  }

  /**
   * Gets the signature algorithms that are supported by this instance.
   * 
   * @return a set whose values are algorithm IDs of the signature algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedSignatureAlgorithms() {
    // This is the same build-once union as for hash algorithms, here over signature algorithms.
    if (supportedSignatureAlgorithms_ == null) {
      Set supportedSignatureAlgorithms = new HashSet(SignatureAlgorithms.ALL
          .size());
      Iterator it = childCryptoModules_.iterator();
      while (it.hasNext()) {
        CryptoModule nextCryptoModule = (CryptoModule) it.next();
        Set nextSupportedSignatureAlgorithms = nextCryptoModule
            .getSupportedSignatureAlgorithms();
        supportedSignatureAlgorithms.addAll(nextSupportedSignatureAlgorithms);
      }
      supportedSignatureAlgorithms_ = Collections
          .unmodifiableSet(supportedSignatureAlgorithms);
    }
    return supportedSignatureAlgorithms_;
  }

  /**
   * Gets the raw signature algorithms that are supported by this instance.
   * 
   * @return a set whose values are algorithm IDs of the raw signature algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedRawSignatureAlgorithms() {
    // This is the same build-once union, here over raw signature algorithms.
    if (supportedRawSignatureAlgorithms_ == null) {
      Set supportedRawSignatureAlgorithms = new HashSet(RawSignatureAlgorithms.ALL
          .size());
      Iterator it = childCryptoModules_.iterator();
      while (it.hasNext()) {
        CryptoModule nextCryptoModule = (CryptoModule) it.next();
        Set nextSupportedRawSignatureAlgorithms = nextCryptoModule
            .getSupportedRawSignatureAlgorithms();
        supportedRawSignatureAlgorithms.addAll(nextSupportedRawSignatureAlgorithms);
      }
      supportedRawSignatureAlgorithms_ = Collections
          .unmodifiableSet(supportedRawSignatureAlgorithms);
    }
    return supportedRawSignatureAlgorithms_;
  }

  
  
  /**
   * Gets a new instance of <CODE>InputStreamHashEngine</CODE>.
   * 
   * @param data
   *          The data to be hashed. Must not be null.
   * @param algorithmName
   *          the hash algorithm to use. Must not be null.
   * 
   * @return a hash engine for hashing the data coming from the stream given.
   */
  public InputStreamHashEngine getInputStreamHashEngine(InputStream data,
      String algorithmName) throws AlgorithmUnavailableException
  {
    // Arguments are checked before any child is chosen, so a null fails with NullPointerException
    // even when no child supports the algorithm.
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    
    CryptoModule selectedChildModule = getSupportingCryptoModuleForHash(algorithmName);
    return selectedChildModule.getInputStreamHashEngine(data, algorithmName);
  }

  /**
   * Gets a new instance of <CODE>OutputStreamHashEngine</CODE>.
   * 
   * @param data
   *          The data to be hashed. Must not be null.
   * @param algorithmName
   *          the hash algorithm to use. Must not be null.
   * 
   * @return a hash engine for hashing the data coming from the stream given.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(OutputStream data, String algorithmName)
      throws AlgorithmUnavailableException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    
    CryptoModule selectedChildModule = getSupportingCryptoModuleForHash(algorithmName);
    return selectedChildModule.getOutputStreamHashEngine(data, algorithmName);
  }
  
  
  
  /**
   * Hashes data.
   * 
   * @param data
   *          The data to be hashed.
   * @param algorithmName
   *          the hash algorithm to use.
   * 
   * @return the hash value.
   */
  public byte[] hash(byte[] data, String algorithmName)
      throws AlgorithmUnavailableException
  {
    // Unlike the stream methods, this one makes no null checks; the arguments go straight to the
    // lookup and the selected child.
    CryptoModule selectedChildModule = getSupportingCryptoModuleForHash(algorithmName);
    return selectedChildModule.hash(data, algorithmName);
  }
  
  
  
  /**
   * Gets a new instance of InputStreamVerifyEngine.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param algorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return a verify engine for the data coming from the stream given.
   */
  public InputStreamVerifyEngine getInputStreamVerifyEngine(InputStream data,
      PublicKey verificationKey, String algorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException(
          "Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
          "Argument \"algorithmName\" must not be null.");
    }
    
    CryptoModule selectedChildModule = getSupportingCryptoModuleForSignature(algorithmName);
    return selectedChildModule.getInputStreamVerifyEngine(data, verificationKey, algorithmName);
  }

  /**
   * Gets a new instance of OutputStreamVerifyEngine.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param algorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return a verify engine for the data written to the stream given.
   */
  public OutputStreamVerifyEngine getOutputStreamVerifyEngine(OutputStream data,
      PublicKey verificationKey, String algorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException(
          "Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
          "Argument \"algorithmName\" must not be null.");
    }
    
    CryptoModule selectedChildModule = getSupportingCryptoModuleForSignature(algorithmName);
    return selectedChildModule.getOutputStreamVerifyEngine(data, verificationKey, algorithmName);
  }
  
  
  
  /**
   * Verifies a signature value.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param signatureValue
   *          The signature value to verify. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param algorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return <CODE>true</CODE> if the verification was successful,
   *         <CODE>false</CODE> if it wasn't.
   */
  public boolean verifySignatureValue(byte[] data, byte[] signatureValue,
      PublicKey verificationKey, String algorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureValue == null) {
      throw new NullPointerException(
          "Argument \"signatureValue\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException(
          "Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException(
          "Argument \"algorithmName\" must not be null.");
    }

    // Only the signature algorithm picks the child, and the key plays no part. If the chosen child
    // rejects the key, its InvalidKeyException reaches the caller and no other child is tried.
    CryptoModule selectedChildModule = getSupportingCryptoModuleForSignature(algorithmName);
    return selectedChildModule.verifySignatureValue(
        data, signatureValue, verificationKey, algorithmName);
  }



  /**
   * Verifies a signature value.
   * 
   * @param preparedHash
   *          The hashed data, padded, ready for signing. Must not be null.
   * @param signatureValue
   *          The signature value to verify. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * 
   * @param signatureAlgorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return <CODE>true</CODE> if the verification was successful,
   *         <CODE>false</CODE> if it wasn't.
   */
  public boolean verifyRawSignatureValue(byte[] preparedHash,
      byte[] signatureValue, PublicKey verificationKey, String signatureAlgorithmName )
      throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (preparedHash == null) {
      throw new NullPointerException(
          "Argument \"preparedHash\" must not be null.");
    }
    if (signatureValue == null) {
      throw new NullPointerException(
          "Argument \"signatureValue\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException(
          "Argument \"verificationKey\" must not be null.");
    }
    if (signatureAlgorithmName == null) {
      throw new NullPointerException(
      "Argument \"algorithmName\" must not be null.");
    } 
    
    // Raw verification is routed by the raw signature algorithm sets, which children report
    // separately from their regular signature sets.
    CryptoModule selectedChildModule = getSupportingCryptoModuleForRawSignature(signatureAlgorithmName);
    return selectedChildModule.verifyRawSignatureValue(preparedHash, signatureValue, verificationKey, signatureAlgorithmName);
  }

  /**
   * Verifies a signature value.
   * 
   * @param preparedHash
   *          The hashed data, padded, ready for verification. Must not be null.
   * @param signatureValue
   *          The signature value to verify. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * 
   * @param hashAlgorithmName
   * 				Hash algorithm OID.
   * 
   * @param signatureAlgorithmName
   * 				Signature algorithm OID. Must not be null.
   * 
   * @return <CODE>true</CODE> if the verification was successful,
   *         <CODE>false</CODE> if it wasn't.
   *          
   * @throws AlgorithmUnavailableException
   *             if one of the specified algorithms is not supported.
   * @throws InvalidKeyException
   *             if the specified verification key is not supported.
   */  public boolean verifyRawSignatureValue(byte[] preparedHash,
		      byte[] signatureValue, PublicKey verificationKey, 
		      String hashAlgorithmName, String signatureAlgorithmName )
		      throws AlgorithmUnavailableException, InvalidKeyException
		  {
		    if (preparedHash == null) {
		      throw new NullPointerException(
		          "Argument \"preparedHash\" must not be null.");
		    }
		    if (signatureValue == null) {
		      throw new NullPointerException(
		          "Argument \"signatureValue\" must not be null.");
		    }
		    if (verificationKey == null) {
		      throw new NullPointerException(
		          "Argument \"verificationKey\" must not be null.");
		    }
		    if (signatureAlgorithmName == null) {
		      throw new NullPointerException(
		      "Argument \"algorithmName\" must not be null.");
		    } 
		    
		    // Only signatureAlgorithmName picks the child. hashAlgorithmName is passed through as
		    // given, with no null check here.
		    CryptoModule selectedChildModule = getSupportingCryptoModuleForRawSignature(signatureAlgorithmName);
		    return selectedChildModule.verifyRawSignatureValue(preparedHash, signatureValue, verificationKey, hashAlgorithmName, signatureAlgorithmName);
		  }
  
  
  
  ////////////////////////////////////////////////////////////////
  // helper methods.
  ////////////////////////////////////////////////////////////////

  
  /**
   * @param algorithmName
   * @return the first crypto module that claims to support the given algorithm
   * for hashing.
   */
  protected CryptoModule getSupportingCryptoModuleForHash(String algorithmName)
    throws AlgorithmUnavailableException
  {
    // Selecting the right module.
    CryptoModule selectedChildModule = null;
    // The first match wins, and later children that also list the algorithm are never used for it.
    // Each child's own set is queried here, not the cached union.
    Iterator it = childCryptoModules_.iterator();
    while (it.hasNext()) {
      CryptoModule nextCryptoModule = (CryptoModule) it.next();
      Set nextSupportedHashAlgorithms = nextCryptoModule.getSupportedHashAlgorithms();
      if (nextSupportedHashAlgorithms.contains(algorithmName)) {
        selectedChildModule = nextCryptoModule;
        break;
      }
    }
    if (selectedChildModule == null) {
      String message = "The requested hash algorithm is unavailable: " +
          algorithmName;
      // The suffixes ":1", ":2" and ":3" tell apart failures of the hash, signature and raw
      // signature lookups.
      throw new AlgorithmUnavailableException(message, null,
          getClass().getName() + ":1");
    }
    
    return selectedChildModule;
  }
  
  
  
  /**
   * @param algorithmName
   * @return the first crypto module that claims to support the given algorithm
   * for a regular signature.
   */
  protected CryptoModule getSupportingCryptoModuleForSignature(String algorithmName)
    throws AlgorithmUnavailableException
  {
    // Selecting the right module.
    CryptoModule selectedChildModule = null;
    Iterator it = childCryptoModules_.iterator();
    while (it.hasNext()) {
      CryptoModule nextCryptoModule = (CryptoModule) it.next();
      Set nextSupportedSignatureAlgorithms = nextCryptoModule.getSupportedSignatureAlgorithms();
      if (nextSupportedSignatureAlgorithms.contains(algorithmName)) {
        selectedChildModule = nextCryptoModule;
        break;
      }
    }
    if (selectedChildModule == null) {
      String message = "The requested signature algorithm is unavailable: " +
          algorithmName;
      throw new AlgorithmUnavailableException(message, null,
          getClass().getName() + ":2");
    }
    
    return selectedChildModule;
  }
  
  
  
  /**
   * @param algorithmName
   * @return the first crypto module that claims to support the given algorithm
   * for a RAW signature.
   */
  protected CryptoModule getSupportingCryptoModuleForRawSignature(String algorithmName)
    throws AlgorithmUnavailableException
  {
    // Selecting the right module.
    CryptoModule selectedChildModule = null;
    Iterator it = childCryptoModules_.iterator();
    while (it.hasNext()) {
      CryptoModule nextCryptoModule = (CryptoModule) it.next();
      Set nextSupportedRawSignatureAlgorithms = nextCryptoModule.getSupportedRawSignatureAlgorithms();
      if (nextSupportedRawSignatureAlgorithms.contains(algorithmName)) {
        selectedChildModule = nextCryptoModule;
        break;
      }
    }
    if (selectedChildModule == null) {
      String message = "The requested raw signature algorithm is unavailable: " +
          algorithmName;
      throw new AlgorithmUnavailableException(message, null,
          getClass().getName() + ":3");
    }
    
    return selectedChildModule;
  }
}
