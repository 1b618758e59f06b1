/*
 * Reads every key entry of a PKCS#12 key store once, in the constructor, into two maps keyed by
 * KeyEntryID: one to the private key, one to an unmodifiable certificate chain. All later calls
 * only read these maps, and clones share both of them. Each signing path first looks the key up,
 * throwing UnknownKeyException if it is absent. It then checks the requested algorithm against the
 * set derived from the key's JCA algorithm and the installed providers, and builds and initializes
 * a java.security.Signature. Byte-array paths sign at once; stream paths hand the engine to
 * SignEngine, which signs when its sign() is called.
 */
package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.modules.algorithms.RawSignatureAlgorithms;
import iaik.server.modules.algorithms.SignatureAlgorithms;
import iaik.server.modules.crypto.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A key module in software: the private keys of a PKCS#12 key store file, signing with the
 * engines of the installed JCA providers.
 */
class SoftwareKeyModule extends TransactionLogger implements KeyModule {

  /** Maps the key entry IDs to their private keys. */
  protected Map privateKeys_ = new HashMap();

  /** Maps the key entry IDs to their certificate chains. */
  protected Map certificateChains_ = new HashMap();

  /**
   * Reads the key store the configuration names.
   *
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction. May be null.
   * @param configuration the configuration. Must not be null.
   * @throws ConfigurationException if the key store cannot be read.
   */
  protected SoftwareKeyModule(Log log, TransactionId transactionId,
      SoftwareKeyModuleConfiguration configuration) {
    super(log, transactionId);
    // The same password opens the store and, further down, every key entry in it.
    char[] password = configuration.getKeyStorePassword();
    try (InputStream in = new FileInputStream(configuration.getKeyStoreLocation())) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, password);
      // Only key entries are taken; aliases that hold nothing but a certificate are skipped.
      for (String alias : Collections.list(keyStore.aliases())) {
        if (keyStore.isKeyEntry(alias)) {
          Certificate[] chain = keyStore.getCertificateChain(alias);
          // The first chain element is the key's own certificate; a missing chain or a non-X.509
          // certificate throws a RuntimeException here, which the catch below turns into a
          // ConfigurationException.
          X509Certificate cert = (X509Certificate) chain[0];
          // The issuer comes from getName() (RFC 2253 form), so a lookup ID must carry the issuer
          // in exactly this string form to match.
          KeyEntryID id = new KeyEntryID(configuration.getModuleID(), alias,
              cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
          privateKeys_.put(id, keyStore.getKey(alias, password));
          // Wrapping the chain read-only keeps callers of getPrivateKeyEntry from changing the
          // list that all clones share.
          certificateChains_.put(id, Collections.unmodifiableList(Arrays.asList(chain)));
        }
      }
    } catch (IOException | GeneralSecurityException | RuntimeException ex) {
      // Any failure, even after some entries were loaded, aborts construction; the suffix after
      // the class name, here ":1", marks the place of each error in this class.
      throw new ConfigurationException("Cannot read key store "
          + configuration.getKeyStoreLocation() + ": " + ex, ex, getClass().getName() + ":1");
    }
  }

  public Object clone() {
    try {
      // The key entries never change, so the clone shares them.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  public Set getSupportedSignatureAlgorithms(KeyEntryID signatureKeyEntryID)
      throws UnknownKeyException {
    // The key lookup runs before the filter, so an unknown ID throws UnknownKeyException instead
    // of giving an empty set.
    return supported(SignatureAlgorithms.ALL, getPrivateKey(signatureKeyEntryID), false);
  }

  public Set getSupportedRawSignatureAlgorithms(KeyEntryID signatureKeyEntryID)
      throws UnknownKeyException {
    return supported(RawSignatureAlgorithms.ALL, getPrivateKey(signatureKeyEntryID), true);
  }

  /** The names of the given ones that fit the key's type and that an installed provider has. */
  private static Set supported(Set names, PrivateKey key, boolean raw) {
    // The key's JCA algorithm name, such as "RSA", "EC", "DSA" or "RSASSA-PSS", decides which
    // names can fit.
    String keyAlgorithm = key.getAlgorithm();
    Set result = new HashSet();
    for (Iterator it = names.iterator(); it.hasNext();) {
      String name = (String) it.next();
      boolean fits;
      // An RSASSA-PSS key fits only PSS names, while a plain RSA key on the next branch fits every
      // name containing "RSA", PSS ones included.
      if (keyAlgorithm.equals("RSASSA-PSS")) {
        fits = name.endsWith("RSAandMGF1") || name.equals(SignatureAlgorithms.RSASSA_PSS)
            || name.equals(RawSignatureAlgorithms.RSA_PSS);
      } else if (keyAlgorithm.equals("RSA")) {
        fits = name.indexOf("RSA") >= 0;
      } else if (keyAlgorithm.equals("EC")) {
        fits = name.indexOf("ECDSA") >= 0;
      } else {
        // "ECDSA" also ends in "DSA", so it is excluded explicitly; a key of any other type fits
        // nothing and gives an empty set.
        fits = keyAlgorithm.equals("DSA") && name.endsWith("DSA") && name.indexOf("ECDSA") < 0;
      }
      String jcaName = raw ? Util.getJCAStandardRawSignatureName(name)
          : Util.getJCAStandardSignatureName(name);
      // Security.getProviders returns null when no installed provider offers the filter, so a
      // fitting name is kept only if some provider has its JCA engine.
      if (fits && Security.getProviders("Signature." + jcaName) != null) {
        result.add(name);
      }
    }
    return result;
  }

  public Set getPrivateKeyEntryIDs() {
    // A read-only view of the live key set, not a copy.
    return Collections.unmodifiableSet(privateKeys_.keySet());
  }

  public KeyEntryID selectPrivateKeyEntryID(Set keyIDs, CertificateFilter certificateFilter)
      throws UnknownKeyException, UnavailableKeyException {
    // The iteration order of the given set decides which of several acceptable keys is returned:
    // the first accepted wins.
    for (Iterator it = keyIDs.iterator(); it.hasNext();) {
      KeyEntryID keyID = (KeyEntryID) it.next();
      // An ID this module does not hold throws UnknownKeyException and ends the search, even if a
      // later ID would pass; an empty set or no accepted key leads to the exception below.
      if (certificateFilter.accept(getPrivateKeyEntry(keyID).getCertificateChain())) {
        return keyID;
      }
    }
    throw new UnavailableKeyException("No suitable key available in given key set.", null,
        getClass().getName() + ":2");
  }

  public PrivateKeyEntry getPrivateKeyEntry(KeyEntryID id) throws UnknownKeyException {
    // Called only for its check; once it passes, the chain map holds the same ID.
    getPrivateKey(id);
    return new PrivateKeyEntry((List) certificateChains_.get(id));
  }

  public InputStreamSignEngine getInputStreamSignEngine(InputStream data,
      KeyEntryID signatureKeyEntryID, String algorithmURI)
      throws AlgorithmUnavailableException, UnknownKeyException, InvalidKeyException {
    // The engine comes back already initialized with the key, and only the stream side given is
    // wrapped.
    return new SignEngine(getSignatureEngine(signatureKeyEntryID, algorithmURI), data, null);
  }

  public OutputStreamSignEngine getOutputStreamSignEngine(OutputStream data,
      KeyEntryID signatureKeyEntryID, String algorithmURI)
      throws AlgorithmUnavailableException, UnknownKeyException, InvalidKeyException {
    return new SignEngine(getSignatureEngine(signatureKeyEntryID, algorithmURI), null, data);
  }

  public byte[] createSignatureValue(byte[] data, KeyEntryID signatureKeyEntryID,
      String algorithmURI) throws AlgorithmUnavailableException, UnknownKeyException,
      InvalidKeyException, SignatureValueCreationException {
    return sign(getSignatureEngine(signatureKeyEntryID, algorithmURI), data);
  }

  public byte[] createRawSignatureValue(byte[] preparedHash, KeyEntryID signatureKeyEntryID,
      String signatureAlgorithmURI) throws AlgorithmUnavailableException, UnknownKeyException,
      InvalidKeyException, SignatureValueCreationException {
    // With no hash name, RSA-PSS parameters can come only from the key itself.
    return createRawSignatureValue(preparedHash, signatureKeyEntryID, null, signatureAlgorithmURI);
  }

  /**
   * For RSA-PSS the parameters come from an RSASSA-PSS key, else from the hash algorithm (MGF1
   * with the same hash, a salt of the hash length).
   */
  public byte[] createRawSignatureValue(byte[] preparedHash, KeyEntryID signatureKeyEntryID,
      String hashAlgorithmName, String signatureAlgorithmURI)
      throws AlgorithmUnavailableException, UnknownKeyException, InvalidKeyException,
      SignatureValueCreationException {
    PrivateKey key = getPrivateKey(signatureKeyEntryID);
    // Raw algorithms are checked against the raw set, which maps names through the raw JCA naming.
    if (!getSupportedRawSignatureAlgorithms(signatureKeyEntryID).contains(signatureAlgorithmURI)) {
      throw unavailable(signatureAlgorithmURI, ":3");
    }
    try {
      Signature engine = Signature.getInstance(
          Util.getJCAStandardRawSignatureName(signatureAlgorithmURI));
      if (RawSignatureAlgorithms.RSA_PSS.equals(signatureAlgorithmURI)) {
        // Only an RSA key can carry parameters here; getParams may return null.
        AlgorithmParameterSpec params = (key instanceof RSAKey) ? ((RSAKey) key).getParams() : null;
        if (params == null && hashAlgorithmName != null) {
          // For example, "SHA-256" gives MGF1 with SHA-256, a salt of 32 bytes (the digest length)
          // and trailer field 1.
          params = new PSSParameterSpec(hashAlgorithmName, "MGF1",
              new MGF1ParameterSpec(hashAlgorithmName),
              MessageDigest.getInstance(hashAlgorithmName).getDigestLength(), 1);
        }
        // With neither key parameters nor a hash name, no parameters are set on the engine.
        if (params != null) {
          engine.setParameter(params);
        }
      }
      init(engine, key);
      // The prepared hash is passed to the raw engine as it is, in a single update.
      return sign(engine, preparedHash);
    } catch (java.security.NoSuchAlgorithmException
        | java.security.InvalidAlgorithmParameterException ex) {
      // An unknown hash name from MessageDigest.getInstance also lands here, as does a parameter
      // set the engine rejects.
      throw new AlgorithmUnavailableException(ex.toString(), ex, getClass().getName() + ":4");
    }
  }

  /** A signature engine for the algorithm, initialized for signing with the key. */
  private Signature getSignatureEngine(KeyEntryID keyID, String algorithmName)
      throws AlgorithmUnavailableException, UnknownKeyException, InvalidKeyException {
    PrivateKey key = getPrivateKey(keyID);
    // A name whose JCA mapping exists but that does not fit the key type is rejected here, before
    // any engine is created.
    if (!getSupportedSignatureAlgorithms(keyID).contains(algorithmName)) {
      throw unavailable(algorithmName, ":5");
    }
    try {
      Signature engine = Signature.getInstance(Util.getJCAStandardSignatureName(algorithmName));
      init(engine, key);
      return engine;
    } catch (java.security.NoSuchAlgorithmException ex) {
      throw new AlgorithmUnavailableException(ex.toString(), ex, getClass().getName() + ":6");
    }
  }

  private void init(Signature engine, PrivateKey key) throws InvalidKeyException {
    try {
      // The JCA InvalidKeyException is turned into this package's exception of the same simple
      // name, hence the fully qualified catch.
      engine.initSign(key);
    } catch (java.security.InvalidKeyException ex) {
      throw new InvalidKeyException("The key cannot be used with " + engine.getAlgorithm(), ex,
          getClass().getName() + ":7");
    }
  }

  private byte[] sign(Signature engine, byte[] data) throws SignatureValueCreationException {
    try {
      engine.update(data);
      byte[] signatureValue = engine.sign();
      // A module built without a log signs without logging.
      if (log_ != null) {
        log_.debug(transactionId_, "Created signature value.", null);
      }
      return signatureValue;
    } catch (SignatureException ex) {
      throw new SignatureValueCreationException("Cannot create signature value: " + ex, ex,
          getClass().getName() + ":8");
    }
  }

  private PrivateKey getPrivateKey(KeyEntryID id) throws UnknownKeyException {
    // The lookup relies on KeyEntryID equality over all four parts, so an ID differing in any one
    // of them is unknown.
    PrivateKey key = (PrivateKey) privateKeys_.get(id);
    if (key == null) {
      String message = "Unknown key: " + id;
      if (log_ != null) {
        log_.error(transactionId_, message, null);
      }
      throw new UnknownKeyException(message, null, getClass().getName() + ":9");
    }
    return key;
  }

  /**
   * Builds the exception without throwing it; callers throw it and pass their own place suffix.
   */
  private AlgorithmUnavailableException unavailable(String algorithmName, String place) {
    return new AlgorithmUnavailableException("The requested signature algorithm is unavailable "
        + "for this key: " + algorithmName, null, getClass().getName() + place);
  }

  /** Signs the data read from or written to the wrapped stream. */
  private static class SignEngine implements InputStreamSignEngine, OutputStreamSignEngine {

    private final Signature engine_;
    private final InputStream in_;
    private final OutputStream out_;

    SignEngine(Signature engine, InputStream in, OutputStream out) {
      engine_ = engine;
      // A null stream stays null, so the getter for the unused direction returns null.
      in_ = (in == null) ? null : Util.signatureInputStream(in, engine);
      out_ = (out == null) ? null : Util.signatureOutputStream(out, engine);
    }

    public InputStream getInputStream() {
      return in_;
    }

    public OutputStream getOutputStream() {
      return out_;
    }

    public byte[] sign() throws SignatureValueCreationException {
      try {
        // The same engine was handed to the stream wrapper, so this signs whatever that wrapper
        // fed into it; unlike the byte-array path, nothing is logged.
        return engine_.sign();
      } catch (SignatureException ex) {
        throw new SignatureValueCreationException("Cannot create signature value: " + ex, ex,
            SoftwareKeyModule.class.getName() + ":10");
      }
    }
  }
}
