package iaik.server.modules.crypto;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.server.modules.algorithms.HashAlgorithms;
import iaik.server.modules.algorithms.RawSignatureAlgorithms;
import iaik.server.modules.algorithms.SignatureAlgorithms;
import iaik.server.modules.cmsverify.CMSSecurityProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * (Abstract) Implementation of the <code>CryptoModule</code> interface for Java Cryptography Architecture API compatible providers. Concrete classes that extend this class must
 * overwrite the method <code>isSupported(Provider[])</code> to check if all the needed cryptographic algorithms are supported/implemented by the given provider(s). NOTE: This class
 * must implement <code>Cloneable</code>.
 */

abstract class JCACryptoModule
  extends TransactionLogger
  implements CryptoModule
{

  /**
   * Cached set of supported hash algorithm names, built lazily on the first call to
   * getSupportedHashAlgorithms() and unmodifiable afterwards; null means not yet computed.
   */
  protected Set supportedHashAlgorithms_;


  /**
   * Cached set of supported signature algorithm names, filled lazily like the hash set; null means
   * not yet computed.
   */
  protected Set supportedSignatureAlgorithms_;


  /**
   * Cached set of supported raw signature algorithm names, filled lazily like the hash set; null
   * means not yet computed.
   */
  protected Set supportedRawSignatureAlgorithms_;


  /**
   * Service type prefix for provider lookups; with the JCA name it forms a filter such as
   * "MessageDigest.SHA-256" for Security.getProviders.
   */
  protected static final String JCA_HASH_TYPE = "MessageDigest";


  /**
   * Service type prefix for signature lookups, forming filters such as "Signature.SHA256withRSA".
   */
  protected static final String JCA_SIGNATURE_TYPE = "Signature";


  /**
   * Constructor.
   * @param log the logger which is used for writing log messages. May be <code>null</code>, in which case no logging is done.
   * @param transactionId the transaction's id (only used for logging). Valid transaction ids are returned by the <code>allocateTransactionId(String)</code> method of the logger. If a
   *          transaction id refers to a valid transaction, the logger stores log messages locally (in a per-transaction log buffer), while a transaction id of <code>null</code> causes
   *          log messages to be written immediately to the global work log.
   */

  protected JCACryptoModule(Log log, TransactionId transactionId)
  {
    super(log, transactionId);
  }


  public Set getSupportedHashAlgorithms()
  {
    // The check and assignment are not synchronized, so two threads may both build the set; each
    // builds an equal set and one reference wins.
    if (this.supportedHashAlgorithms_ == null) {
      StringBuffer strBuf = new StringBuffer(32);
      strBuf.append(JCA_HASH_TYPE).append('.');
      String keyBase = strBuf.toString();
      HashSet supportedAlgorithms = new HashSet(HashAlgorithms.ALL.size());
      Iterator iter = HashAlgorithms.ALL.iterator();
      while (iter.hasNext()) {
        String algorithmName = (String)iter.next();
        String jceAlgorithmName = Util.getJCAStandardHashName(algorithmName);
        StringBuffer searchKey = new StringBuffer(32).append(keyBase);
        searchKey.append(jceAlgorithmName);
        // Security.getProviders returns null rather than an empty array when no installed provider
        // offers the service, hence both checks below.
        Provider[] supportingProviders = Security.getProviders(searchKey.toString());
        if ((supportingProviders != null) && (supportingProviders.length > 0)) {
          // check if all needed algorithms are supported - let a concrete implementation of this class do the actual checking
          if (isSupported(supportingProviders)) {
            supportedAlgorithms.add(algorithmName);
          }
        }
      }
      // Wrapped unmodifiable so callers cannot change the cached result; an algorithm added to the
      // providers later is not seen by this instance.
      this.supportedHashAlgorithms_ = Collections.unmodifiableSet(supportedAlgorithms);
    }
    return this.supportedHashAlgorithms_;
  }


  public Set getSupportedSignatureAlgorithms()
  {
    if (this.supportedSignatureAlgorithms_ == null) {
      StringBuffer strBuf = new StringBuffer(32);
      strBuf.append(JCA_SIGNATURE_TYPE).append('.');
      String keyBase = strBuf.toString();
      HashSet supportedAlgorithms = new HashSet(SignatureAlgorithms.ALL.size());
      Iterator iter = SignatureAlgorithms.ALL.iterator();
      while (iter.hasNext()) {
        String algorithmName = (String)iter.next();
        // Each name in SignatureAlgorithms.ALL is mapped to its JCA standard name before lookup;
        // only the module's own name goes into the result set.
        String jceAlgorithmName = Util.getJCAStandardSignatureName(algorithmName);
        StringBuffer searchKey = new StringBuffer(32).append(keyBase);
        searchKey.append(jceAlgorithmName);
        Provider[] supportingProviders = Security.getProviders(searchKey.toString());
        if ((supportingProviders != null) && (supportingProviders.length > 0)) {
          // check if all needed algorithms are supported - let a concrete implementation of this class do the actual checking
          if (isSupported(supportingProviders)) {
            supportedAlgorithms.add(algorithmName);
          }
        }
      }
      this.supportedSignatureAlgorithms_ = Collections.unmodifiableSet(supportedAlgorithms);
    }

    return this.supportedSignatureAlgorithms_;
  }


  public Set getSupportedRawSignatureAlgorithms()
  {
    if (this.supportedRawSignatureAlgorithms_ == null) {
      StringBuffer keyBase = new StringBuffer(32);
      keyBase.append(JCA_SIGNATURE_TYPE).append('.');
      String keyBaseStr = keyBase.toString();
      HashSet supportedAlgorithms = new HashSet(RawSignatureAlgorithms.ALL.size());
      Iterator iter = RawSignatureAlgorithms.ALL.iterator();
      while (iter.hasNext()) {
        String algorithmName = (String)iter.next();
        // Raw names use their own mapping, but the lookup still uses the "Signature." service type
        // because raw signatures are served by Signature engines.
        String jceAlgorithmName = Util.getJCAStandardRawSignatureName(algorithmName);
        StringBuffer searchKey = new StringBuffer(32).append(keyBaseStr);
        searchKey.append(jceAlgorithmName);
        Provider[] supportingProviders = Security.getProviders(searchKey.toString());
        if ((supportingProviders != null) && (supportingProviders.length > 0)) {
          // check if all needed algorithms are supported - let a concrete implementation of this class do the actual checking
          if (isSupported(supportingProviders)) {
            supportedAlgorithms.add(algorithmName);
          }
        }
      }
      this.supportedRawSignatureAlgorithms_ = Collections.unmodifiableSet(supportedAlgorithms);
    }

    return this.supportedRawSignatureAlgorithms_;
  }


  public byte[] hash(byte[] data, String algorithmName)
    throws AlgorithmUnavailableException
  {
    MessageDigest hashEngine = getMessageDigestEngine(algorithmName);
    // digest(data) hashes the whole array in one step and resets the engine;
    // getMessageDigestEngine is called each time, so nothing is kept between calls.
    byte[] hashValue = hashEngine.digest(data);
    if (this.log_ != null) {
      this.log_.debug(this.transactionId_, "Calculated hash value.", null);
    }
    return hashValue;
  }


  public InputStreamHashEngine getInputStreamHashEngine(InputStream data, String algorithmName)
    throws AlgorithmUnavailableException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    MessageDigest hashEngine = getMessageDigestEngine(algorithmName);
    return new InputStreamHashEngineJCA(data, hashEngine, this.log_, this.transactionId_);
  }


  public OutputStreamHashEngine getOutputStreamHashEngine(OutputStream data, String algorithmName)
    throws AlgorithmUnavailableException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    MessageDigest hashEngine = getMessageDigestEngine(algorithmName);
    return new OutputStreamHashEngineJCA(data, hashEngine, this.log_, this.transactionId_);
  }


  public InputStreamVerifyEngine getInputStreamVerifyEngine(InputStream data,
                                                            PublicKey verificationKey,
                                                            String algorithmName) throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException("Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    // The key is translated before initVerify so that the provider behind the engine gets a key
    // class it accepts.
    verificationKey = translateKey(verificationKey);
    Signature signatureEngine = getSignatureEngine(algorithmName);
    try {
      signatureEngine.initVerify(verificationKey);
    } catch (java.security.InvalidKeyException ex) {
      // The JCA exception is wrapped in the module's own InvalidKeyException; the ":1" suffix
      // tells this call site apart from ":2" and ":3".
      throw new InvalidKeyException("The provided verification key is incompatible with the requested algorithm. " +
                                    "Key algorithm: " + verificationKey.getAlgorithm() + ", " +
                                    "Signature algorithm: " + algorithmName,
                                    ex,
                                    this.getClass().getName() + ":1");
    }
    return new InputStreamVerifyEngineJCA(data, signatureEngine, this.log_, this.transactionId_);
  }


  public OutputStreamVerifyEngine getOutputStreamVerifyEngine(OutputStream data,
                                                              PublicKey verificationKey,
                                                              String algorithmName) throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException("Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    verificationKey = translateKey(verificationKey);
    Signature signatureEngine = getSignatureEngine(algorithmName);
    try {
      signatureEngine.initVerify(verificationKey);
    } catch (java.security.InvalidKeyException ex) {
      throw new InvalidKeyException("The provided verification key is incompatible with the requested algorithm. " +
                                    "Key algorithm: " + verificationKey.getAlgorithm() + ", " +
                                    "Signature algorithm: " + algorithmName,
                                    ex,
                                    this.getClass().getName() + ":2");
    }
    return new OutputStreamVerifyEngineJCA(data, signatureEngine, this.log_, this.transactionId_);
  }


  public boolean verifySignatureValue(byte[] data,
                                      byte[] signatureValue,
                                      PublicKey verificationKey,
                                      String algorithmName) throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureValue == null) {
      throw new NullPointerException("Argument \"signatureValue\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException("Argument \"verificationKey\" must not be null.");
    }
    if (algorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    verificationKey = translateKey(verificationKey);
    Signature signatureEngine = getSignatureEngine(algorithmName);
    // The key is translated here and again in the delegate; translateKey must therefore accept a
    // key it has already translated.
    return verifySignatureValue(data, signatureValue, verificationKey, signatureEngine);
  }


  public boolean verifyRawSignatureValue(byte[] preparedHash,
                                         byte[] signatureValue,
                                         PublicKey verificationKey,
                                         String signatureAlgorithmName) throws AlgorithmUnavailableException, InvalidKeyException
  {
    // Passing a null hash algorithm means an RSA-PSS verification uses only parameters carried by
    // the key, or the engine defaults.
    return this.verifyRawSignatureValue(preparedHash, signatureValue, verificationKey, null, signatureAlgorithmName);
  }


  public boolean verifyRawSignatureValue(byte[] preparedHash,
                                         byte[] signatureValue,
                                         PublicKey verificationKey,
                                         String hashAlgorithmName,
                                         String signatureAlgorithmName) throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (preparedHash == null) {
      throw new NullPointerException("Argument \"preparedHash\" must not be null.");
    }
    if (signatureValue == null) {
      throw new NullPointerException("Argument \"signatureValue\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException("Argument \"verificationKey\" must not be null.");
    }
    if (signatureAlgorithmName == null) {
      throw new NullPointerException("Argument \"algorithmName\" must not be null.");
    }
    verificationKey = translateKey(verificationKey);

    Signature signatureEngine = getRawSignatureEngine(signatureAlgorithmName);

    // Only NONEwithRSAPss needs extra set-up; for other raw algorithms the engine is used as it
    // comes from getRawSignatureEngine.
    if ("NONEwithRSAPss".equals(signatureAlgorithmName)) {
      // an RSASSA-PSS key carries its own PSS parameters; prefer those over the given hash algorithm
      AlgorithmParameterSpec pssParamSpec = null;
      // Parameters from an RSASSA-PSS key take precedence over hashAlgorithmName; if the key
      // cannot be converted, the given hash name is used instead.
      if ("RSASSA-PSS".equals(verificationKey.getAlgorithm())) {
        try {
          RSAPssPublicKey pssPublicKey = CMSSecurityProvider.getRSAPssPublicKey(verificationKey);
          pssParamSpec = pssPublicKey.getParams();
          // The converted key replaces the original so that initVerify later gets the PSS key that
          // carries these parameters.
          verificationKey = pssPublicKey;
        } catch (java.security.InvalidKeyException invKeyEx) {
          // use parameters given from external source
        }
      }

      // If neither the key nor the caller supplies parameters, setParameter is skipped and the
      // engine keeps its own defaults.
      if ((pssParamSpec == null) && (hashAlgorithmName != null)) {
        try {
          // Any failure, including an unknown hash name in AlgorithmID.getAlgorithmID, becomes
          // AlgorithmUnavailableException.
          pssParamSpec = iaik.utils.Util.createRsaPssParameters(AlgorithmID.getAlgorithmID(hashAlgorithmName));
        } catch (Exception ex) {
          throw new AlgorithmUnavailableException("Cannot create RSA-PSS parameters: " + ex.toString(), ex, this.getClass().getName() + ":7");
        }
      }

      if (pssParamSpec != null) {
        try {
          // Parameters are set before the delegate calls initVerify; both failures here carry the
          // same ":7" suffix.
          signatureEngine.setParameter(pssParamSpec);
        } catch (Exception ex) {
          throw new AlgorithmUnavailableException("Cannot set RSA-PSS parameters: " + ex.toString(), ex, this.getClass().getName() + ":7");
        }
      }
    }

    return verifySignatureValue(preparedHash, signatureValue, verificationKey, signatureEngine);
  }


  /**
   * Shared verification step: initializes the given engine, hashes or feeds the data and checks
   * the value; a malformed signature yields false, not an exception.
   */
  protected boolean verifySignatureValue(byte[] data,
                                         byte[] signatureValue,
                                         PublicKey verificationKey,
                                         Signature signatureEngine) throws AlgorithmUnavailableException, InvalidKeyException
  {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (signatureValue == null) {
      throw new NullPointerException("Argument \"signatureValue\" must not be null.");
    }
    if (verificationKey == null) {
      throw new NullPointerException("Argument \"verificationKey\" must not be null.");
    }
    if (signatureEngine == null) {
      throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
    }
    // Translating again is harmless for keys that were already translated, and covers subclasses
    // that call this method directly.
    verificationKey = translateKey(verificationKey);
    try {
      signatureEngine.initVerify(verificationKey);
    } catch (java.security.InvalidKeyException ex) {
      throw new InvalidKeyException("The provided verification key is incompatible with the requested algorithm. " +
                                    "Key algorithm: " + verificationKey.getAlgorithm() + ", " +
                                    "(JCA) Signature algorithm: " + signatureEngine.getAlgorithm(),
                                    ex,
                                    this.getClass().getName() + ":3");
    }
    boolean verified;
    try {
      signatureEngine.update(data);
      verified = signatureEngine.verify(signatureValue);
    } catch (SignatureException ex) {
      // A SignatureException, such as an encoding of the wrong length, is logged and reported as a
      // failed verification.
      if (this.log_ != null) {
        this.log_.error(this.transactionId_, "Error verifying signature value.", ex);
      }
      verified = false;
    }
    // This debug message is logged whether or not the signature was valid.
    if (this.log_ != null) {
      this.log_.debug(this.transactionId_, "Verified signature value.", null);
    }
    return verified;
  }


  /**
   * Checks if all needed cryptographic algorithms are supported/implemented by the given providers.
   * @param providers a list of the available providers. May not be <code>null</code> and must contain at least one <code>Provider</code> instance.
   * @return <code>true</code> if all needed cryptographic algorithms are supported/implemented by the at least one of the given providers, <code>false</code> otherwise.
   */

  public abstract boolean isSupported(Provider[] providers);


  /**
   * Gets the <code>Signature</code> engine for the given algorithm name.
   * @param algorithmName the algorithm name.
   * @return the <code>Signature</code> engine for the given algorithm name.
   * @throws AlgorithmUnavailableException if the requested algorithm is not supported by this implementation.
   */

  protected abstract Signature getSignatureEngine(String algorithmName)
    throws AlgorithmUnavailableException;


  /**
   * Gets the raw <code>Signature</code> engine for the given algorithm name.
   * @param algorithmName the algorithm name.
   * @return the raw <code>Signature</code> engine for the given algorithm name.
   * @throws AlgorithmUnavailableException if the requested algorithm is not supported by this implementation.
   */

  protected abstract Signature getRawSignatureEngine(String algorithmName)
    throws AlgorithmUnavailableException;


  /**
   * Translates the given key, i.e. re-encodes it if necessary.
   * @param verificationKey the key to re-encode. May not be <code>null</code>.
   * @return a new <code>PublicKey</code> instance with the same key material as the given key.
   * @throws AlgorithmUnavailableException if the key's algorithm is not supported by this implementation.
   */

  protected abstract PublicKey translateKey(PublicKey verificationKey)
    throws AlgorithmUnavailableException;


  /**
   * Gets the <code>MessageDigest</code> engine for the given algorithm name.
   * @param algorithmName the algorithm name.
   * @return the <code>MessageDigest</code> engine for the given algorithm name.
   * @throws AlgorithmUnavailableException if the requested algorithm is not supported by this implementation.
   */

  protected abstract MessageDigest getMessageDigestEngine(String algorithmName)
    throws AlgorithmUnavailableException;


  public Object clone()
  {
    Object clone;
    try {
      // Object.clone makes a shallow copy, so the clone shares the cached algorithm sets, which is
      // safe since they are unmodifiable; null is returned only if a subclass is not Cloneable.
      clone = super.clone();
    } catch (CloneNotSupportedException ex) {
      clone = null;
    }
    return clone;
  }
}
