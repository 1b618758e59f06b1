package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;

  /**
   * Table mapping algorithm names to AlgorithmIDs.
   */
  private static final HashMap algorithmIds = new HashMap();

  /**
   * Signature mode: no signature
   */
  public static final int SIGNATURE_NONE = 0;

  /**
   * Signature mode: create signature.
   */
  public static final int SIGNATURE_SIGN = 1;

  /**
   * Signature mode: verify signatures.
   */
  public static final int SIGNATURE_VERIFY = 2;

  /**
   * Cipher mode: no encryption.
   */
  public static final int CIPHER_NONE = 0;

  /**
   * Cipher mode: encrypt data.
   */
  public static final int CIPHER_ENCRYPT = 1;

  /**
   * Cipher mode: decrypt data.
   */
  public static final int CIPHER_DECRYPT = 2;

  /**
   * Cipher mode: wrap key
   */
  public static final int CIPHER_WRAP = 3;

  /**
   * Cipher mode: unwrap key
   */
  public static final int CIPHER_UNWRAP = 4;

  /**
   * Compress mode: compress data.
   */
  public static final int COMPRESS = 0;

  /**
   * Compress mode: decompress data.
   */
  public static final int DECOMPRESS = 1;

  /**
   * Implementation name of a DSA implementation.
   */
  public final static String IMPLEMENTATION_NAME_DSA = "SHA-1/DSA";

  /**
   * Implementation name of an ECDSA implementation.
   */
  public final static String IMPLEMENTATION_NAME_ECDSA = "ECDSA";

  /**
   * Implementation name of an ECDSA implementation with plain signature.
   */
  public final static String IMPLEMENTATION_NAME_ECDSA_PLAIN = "ECDSAPlain";

  /**
   * Implementation name of an RSA PSS implementation.
   */
  public final static String IMPLEMENTATION_NAME_RSA_PSS = "RSASSA-PSS";

  /**
   * Implementation name of an RSA PKCS#1 v1.5 implementation.
   */
  public final static String IMPLEMENTATION_NAME_RSA = "RSA";

  /**
   * Implementation name of an RSA OAEP implementation.
   */
  public final static String IMPLEMENTATION_NAME_RSA_OAEP = "RSAES-OAEP";

  /**
   * Implementation name of a PBKDF2 implementation.
   */
  public final static String IMPLEMENTATION_NAME_PBKDF2 = "PBKDF2";

  /**
   * Implementation name of a PWRI-KEK implementation.
   */
  public final static String IMPLEMENTATION_NAME_PWRI_KEK = "PWRI-KEK";

  /**
   * String representing a MD5 implementation.
   */
  public final static String ALG_DIGEST_MD5 = "MD5";

  /**
   * String representing a SHA implementation.
   */
  public final static String ALG_DIGEST_SHA = "SHA";

  /**
   * String representing an HMAC-MD5 implementation.
   */
  public final static String ALG_HMAC_MD5 = "HmacMD5";

  /**
   * String representing an HMAC-SHA implementation.
   */
  public final static String ALG_HMAC_SHA = "HmacSHA1";

  /**
   * String representing a SHA1 DSA signature implementation.
   */
  public final static String ALG_SIGNATURE_SHADSA = "SHA1withDSA";

  /**
   * String representing a RAW DSA signature implementation.
   */
  public final static String ALG_SIGNATURE_RAWDSA = "RawDSA";

  /**
   * String representing a RAW ECDSA signature implementation.
   */
  public final static String ALG_SIGNATURE_RAWECDSA = "RawECDSA";

  /**
   * String representing a RAW ECDSA signature implementation with plain signature.
   */
  public final static String ALG_SIGNATURE_RAWECDSA_PLAIN = "RawECDSAPlain";

  /**
   * String representing a RAW RSA PSS signature implementation.
   */
  public final static String ALG_SIGNATURE_RAWRSAPSS = "RawRSASSA-PSS";

  /**
   * DH key agreement algorithm.
   */
  public final static String ALG_KEYEX_DH = "DH";

  /**
   * ESDH key agreement algorithm.
   */
  public final static String ALG_KEYEX_ESDH = "ESDH";

  /**
   * SSDH key agreement algorithm.
   */
  public final static String ALG_KEYEX_SSDH = "SSDH";

  /**
   * RSA cipher algorithm.
   */
  public final static String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";

  /**
   * RSA cipher algorithm used for signing.
   */
  public final static String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";

  /**
   * RSA cipher algorithm used for verifying.
   */
  public final static String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";

  /**
   * RSA cipher algorithm used for encryption.
   */
  public final static String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";

  /**
   * RSA cipher algorithm used for decryption.
   */
  public final static String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";

  /**
   * Default security provider.
   */
  private static SecurityProvider defaultInstance;

  /**
   * Class objects loaded on first use through loadClass, then reused for reflective calls.
   */
  static Class stringClass;
  static Class providerClass;
  static Class messageDigestClass;
  static Class macClass;
  static Class signatureClass;
  static Class algorithmParametersClass;
  static Class cipherClass;
  static Class keyGeneratorClass;
  static Class secretKeyFactoryClass;
  static Class keyStoreClass;
  static Class byteArrayClass;


  /**
   * Creates the requested engine instance of the given provider by reflection
   * (calling the static getInstance(String, Provider) method of the engine class).
   */
  static Object createProviderInstance(String algorithm, String type, Class componentClass, Provider provider)
          throws NoSuchMethodException, NoSuchAlgorithmException
  {
    // Reflective lookup of the static getInstance(String, Provider) of the engine class. A
    // NoSuchMethodException tells callers that the engine cannot be bound to a Provider object.
    // They then go on to the lookup by provider name.
    Method m;
    Object instance = null;

    Object[] args = null;
    Class[] argClasses = null;
    try {
      argClasses = new Class[]{(stringClass==null) ? (stringClass = loadClass("java.lang.String")) : stringClass,
                               (providerClass==null) ? (providerClass = loadClass("java.security.Provider")) : providerClass};
      args = new Object[]{algorithm, provider};
      m = componentClass.getDeclaredMethod("getInstance", argClasses);
    }
    catch (NoSuchMethodException ex) {
      throw ex;
    } catch (SecurityException e) {
      // A SecurityException during the lookup is treated like a missing method, so callers take
      // the "no provider support" path.
      throw new NoSuchMethodException(e.getMessage());
    }
    try {
      // The method is static, so the receiver argument is ignored. Any failure inside getInstance
      // becomes NoSuchAlgorithmException. Callers react by clearing bNSAExists and skipping the
      // lookup by provider name.
      instance = m.invoke(componentClass, args);
    } catch (Exception e) {
      throw new NoSuchAlgorithmException("No " + type +
                          " available for " + algorithm +
                          ": " + e.toString());
    }
    return instance;
  }

  /**
   * Get the default SecurityProvider.
   *
   * @return SecurityProvider The default SecurityProvider.
   */
  public static SecurityProvider getSecurityProvider() {
    // The first call prefers IaikProvider, which is loaded by name so that this class does not
    // depend on it. Any failure, even an Error, falls back to this base implementation.
    if (defaultInstance == null) {
      try {
        defaultInstance = (SecurityProvider)
            Class.forName("iaik.cms.IaikProvider").newInstance();
      } catch(Throwable ex) {
        // ignore the failed try to create IaikProvider
      }
      if (defaultInstance == null) {
        defaultInstance = new SecurityProvider();
      }
    }
    return defaultInstance;
  }

  /**
   * Set the SecurityProvider to use.
   *
   * @param sp The SecurityProvider to use.
   */
  public static void setSecurityProvider(SecurityProvider sp) {
    // Replaces the instance returned by getSecurityProvider. Passing null makes the next call
    // rebuild the default.
    defaultInstance = sp;
  }

  /**
   * Check if the given algorithm is an EC based key algorithm
   *
   * @param algorithm algorithm to be checked
   * @return <code>true</code>, if it is an EC based key algorithm
   */
  static final boolean isEcKeyAlgorithm(AlgorithmID algorithm) {
    // A textual prefix test on the dotted OID: every OID whose string starts with this arc
    // matches.
    return algorithm.getAlgorithm().getID().startsWith("0.4.0.127.0.7.1.3.1.1");
  }
  
  /**
   * Check if the given algorithm is the AES-128-CCM or AES-192-CCM or AES-256-CCM algorithm
   *
   * @param algorithm algorithm to be checked
   * @return <code>true</code>, if it is the AES-CCM
   */
  static final boolean isCcmAlgorithm(AlgorithmID algorithm) {
    return algorithm.equals(AlgorithmID.aes128_CCM) ||
        algorithm.equals(AlgorithmID.aes192_CCM) ||
        algorithm.equals(AlgorithmID.aes256_CCM);
  }

  /**
   * Check if the given algorithm is the AES-128-GCM or AES-192-GCM or AES-256-GCM algorithm
   *
   * @param algorithm algorithm to be checked
   * @return <code>true</code>, if it is the AES-GCM algorithm
   */
  static final boolean isGcmAlgorithm(AlgorithmID algorithm) {
    return algorithm.equals(AlgorithmID.aes128_GCM) ||
        algorithm.equals(AlgorithmID.aes192_GCM) ||
        algorithm.equals(AlgorithmID.aes256_GCM);
  }

  /**
   * Check if the given algorithm is the id-alg-AEADChaCha20Poly1305 algorithm
   *
   * @param algorithm algorithm to be checked
   * @return <code>true</code>, if it is the ChaCha20-Poly1305 algorithm
   */
  static final boolean isChaCha20Poly1305Algorithm(AlgorithmID algorithm) {
    return "1.2.840.113549.1.9.16.3.18".equals(algorithm.getAlgorithm().getID());
  }

  /**
   * The name of the Java Crypto Extension Provider to use.
   */
  protected String providerName_;

  /**
   * The Security Provider to use
   */
  protected Provider provider_;

  /**
   * The SecureRandom to use (if set).
   */
  protected SecureRandom random_;

  /**
   * Default constructor.
   */
  public SecurityProvider() {
    // With no provider name and no Provider object, every lookup goes straight to the JVM default.
    this((String) null);
  }

  /**
   * Create a new SecurityProvider instance using a specific Java Crypto Extension Provider.
   *
   * @param providerName The name of the Java Crypto Extension Provider to use.
   */
  public SecurityProvider(String providerName) {
    providerName_ = providerName;
  }

  /**
   * Create a new SecurityProvider instance using a specific Java Crypto Extension Provider.
   *
   * @param provider The Java Crypto Extension Provider to use.
   */
  public SecurityProvider(Provider provider) {
    // A null provider fails here with NullPointerException. The name is kept so that lookups by
    // name also target this provider.
    this(provider.getName());
    provider_ = provider;
  }

  /**
   * Get the name of the Java Crypto Extension Provider used by this SecurityProvider.
   * If null, no Java Crypto Extension Provider is used.
   *
   * @return The name of the Java Crypto Extension Provider used by this SecurityProvider
   * (or null, if no Java Crypto Extension Provider is used)
   */
  public String getProviderName() {
    return providerName_;
  }

  /**
   * Get a <code>MessageDigest</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public MessageDigest getMessageDigest(String algorithm)
      throws NoSuchAlgorithmException {
    MessageDigest result = null;
    String mdName = algorithm;
    // Normalises the short form before the provider_ lookup. "SHA" becomes "SHA-1", and "SHA256"
    // becomes "SHA-256". "SHA-256" and "SHA" itself skip the second branch, so charAt(3) is never
    // read on a 3-char string.
    if (algorithm.equals(ALG_DIGEST_SHA)) {
      mdName = "SHA-1";
    }
    else if (algorithm.startsWith(ALG_DIGEST_SHA) && algorithm.charAt(3) != '-') {
      mdName = ALG_DIGEST_SHA + '-' +
          algorithm.substring(3, algorithm.length());
    }
    // bNSAExists becomes false only when provider_ was asked and had no implementation. A named
    // lookup would most likely hit the same provider, so it is skipped and the JVM default is used
    // directly.
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        result = (MessageDigest) createProviderInstance(
          mdName,  "MessageDigest",
          (messageDigestClass==null) ? (messageDigestClass = loadClass("java.security.MessageDigest")) : messageDigestClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    // Fallback order used throughout this class: the Provider object, then the provider name, then
    // the JVM default. Only the last lookup lets NoSuchAlgorithmException escape.
    if (result == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          // The lookups by provider name and the default lookup use the caller's original string,
          // not mdName. Only the provider_ lookup sees the normalised name.
          result = MessageDigest.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (result == null) { //fall back to default
        result = MessageDigest.getInstance(algorithm);
      }
    }
    return result;
  }

  /**
   * Get a <code>MessageDigest</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @return The message digest.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public MessageDigest getMessageDigest(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    MessageDigest result = null;
    if (provider_ != null) {
      try {
        result = algorithm.getMessageDigestInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (result == null) {
      if (providerName_ != null) {
        try {
          result = algorithm.getMessageDigestInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (result == null) {
        result = algorithm.getMessageDigestInstance();
      }
    }
    return result;
  }

  /**
   * Calculate the hash of the specified block of data.
   *
   * @param algorithm The hash algorithm.
   * @param data      The data
   * @return The hash of that data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public byte[] getHash(AlgorithmID algorithm, byte[] data)
      throws NoSuchAlgorithmException {
    byte[] result = null;
    MessageDigest md = getMessageDigest(algorithm);

    // -1 if the algorithm is no SHAKE algorithm with a fixed output length
    int shakeLen = Utils.getShakeOutputLen(algorithm);
    if (shakeLen != -1) {
      result = new byte[shakeLen];
      try {
        md.update(data);
        md.digest(result, 0, shakeLen);
      } catch (DigestException ex) {
        throw new NoSuchAlgorithmException("Error calculating digest for SHAKE256: " + ex.getMessage());
      }
      // A guard on the result length. Any mismatch is reported as NoSuchAlgorithmException, like
      // the other SHAKE failures.
      if (result.length != shakeLen) {
        throw new NoSuchAlgorithmException("Invalid length (" + result.length + ") of SHAKE256 digest value. Must be "
            + shakeLen + "!");
      }
    }
    else {
      result = md.digest(data);
    }
    return result;
  }


  /**
   * Get a <code>InputStreamHashEngine</code> instance for the specified hash algorithm.
   *
   * @param algorithm The hash algorithm.
   * @param in        The stream to read the data from.
   * @return The InputStreamHashEngine used to read data and calculate the corresponding hash.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public InputStreamHashEngine getInputStreamHashEngine(
          AlgorithmID algorithm, InputStream in) throws NoSuchAlgorithmException {
    MessageDigest md = getMessageDigest(algorithm);
    return new InputStreamHashEngineImpl(in, md);
  }

  /**
   * Get an <code>InputStreamCipherEngine</code> instance for the given algorithm,
   * mode, key, and algorithm parameters.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @return The InputStreamCipherEngine used to read and de-/encrypted data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(
      AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    InputStreamCipherEngineBase engine = new InputStreamCipherEngineBase();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, cipherMode, key, params);
    // After encryption or wrapping, parameters the cipher generated itself (for example a random
    // IV) are copied into the AlgorithmID. This happens only when it carries none, so the encoded
    // structure lets the recipient decrypt. Existing parameters are never overwritten. The same
    // rule holds in every engine factory below.
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get an <code>InputStreamCipherEngine</code> instance for the given algorithm,
   * mode, key, and algorithm parameters.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @return The InputStreamCipherEngine used to read and de-/encrypted data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(
      AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    InputStreamCipherEngineBase engine = new InputStreamCipherEngineBase();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get a <code>ByteArrayCipherEngine</code> instance for the given algorithm,
   * mode, key, and algorithm parameters.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @return The ByteArrayCipherEngine used to read and de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(
      AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    ByteArrayCipherEngineImpl engine = new ByteArrayCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get a <code>ByteArrayCipherEngine</code> instance for the given algorithm,
   * mode, key, and algorithm parameters.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @return The ByteArrayCipherEngine used to read and de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(
      AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    ByteArrayCipherEngineImpl engine = new ByteArrayCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get an <code>InputStreamAuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The InputStreamCipherEngine used to read and de-/encrypted data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    InputStreamAuthCipherEngineImpl engine = new InputStreamAuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    // The additional authenticated data must be handed over before initCipher, so that the engine
    // has it when the cipher is set up.
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get an <code>InputStreamAuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The InputStreamCipherEngine used to read and de-/encrypted data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    InputStreamAuthCipherEngineImpl engine = new InputStreamAuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get a <code>ByteArrayAuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The ByteArrayCipherEngine used to read and de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    ByteArrayAuthCipherEngineImpl engine = new ByteArrayAuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get a <code>ByteArrayAuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The ByteArrayCipherEngine used to read and de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    ByteArrayAuthCipherEngineImpl engine = new ByteArrayAuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get an <code>AuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The AuthCipherEngine used to de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public AuthCipherEngine getAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    AuthCipherEngineImpl engine = new AuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get an <code>AuthCipherEngine</code> instance for the given algorithm,
   * mode, key, algorithm parameters and additionally authenticated data.
   *
   * @param algorithm  The algorithm to init the cipher with.
   * @param cipherMode The cipher mode.
   * @param key        The key to init the cipher with.
   * @param params     The parameters to init the cipher with.
   * @param aad        The additionally authenticated data
   * @return The AuthCipherEngine used to de-/encrypt data.
   * @exception NoSuchAlgorithmException      If the specified transformation is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public AuthCipherEngine getAuthCipherEngine(
          AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params, byte[] aad)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    AuthCipherEngineImpl engine = new AuthCipherEngineImpl();
    engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(aad);
    engine.initCipher(algorithm, cipherMode, key, params);
    if (cipherMode == CIPHER_ENCRYPT ||
        cipherMode == CIPHER_WRAP) {
      if (algorithm.getParameter() == null) {
        AlgorithmParameters algParams = engine.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
      }
    }
    return engine;
  }

  /**
   * Get a <code>OutputStreamHashEngine</code> instance. allowing to feed
   * data from the outside and write this data to the underlying stream.
   *
   * @param algorithm The hash algorithm.
   * @param out       The stream to write the data to.
   * @return The OutputStreamHashEngine used to forward and hash the written data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream out)
      throws NoSuchAlgorithmException {
    MessageDigest md = getMessageDigest(algorithm);
    return new OutputStreamHashEngineImpl(out, md);
  }

  /**
   * Get a <code>InputStreamCompressEngine</code> instance. allowing to compress
   * or decompress the given stream.
   *
   * @param algorithm  The compression algorithm.
   * @param in         The stream to read the data from.
   * @param opMode     Specifies whether to compress (COMPRESS) or decompress (DECOMPRESS) data.
   * @param outputSize The size of the internal buffer used to read data from the underlying stream.
   * @return The InputStreamCompressEngine used to read and forward the compressed/decompressed data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(
      AlgorithmID algorithm, InputStream in, int opMode, int outputSize) throws NoSuchAlgorithmException {
    // Only zlib is provided. Any other AlgorithmID is rejected even if a JCE provider knows it.
    if (algorithm.equals(CMSAlgorithmID.zlib_compress)) {
      return new InputStreamCompressEngineImpl(in, opMode, outputSize);
    }
    else {
      throw new NoSuchAlgorithmException("Algorithm " + algorithm.getAlgorithm().getName() + " not available!");
    }
  }

  /**
   * Get a <code>OutputStreamCompressEngine</code> instance. allowing to compress
   * the given stream.
   *
   * @param algorithm The compression algorithm.
   * @param out       The stream to write the compressed data to.
   * @param opMode    Specifies whether to compress (COMPRESS) or decompress (DECOMPRESS) data.
   * @return The OutputStreamCompressEngine used to compress/decompress and write the data to the underlying stream.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public OutputStreamCompressEngine getOutputStreamCompressEngine(
      AlgorithmID algorithm, OutputStream out, int opMode) throws NoSuchAlgorithmException {
    if (algorithm.equals(CMSAlgorithmID.zlib_compress)) {
      return new OutputStreamCompressEngineImpl(out, opMode);
    }
    else {
      throw new NoSuchAlgorithmException("Algorithm " + algorithm.getAlgorithm().getName() + " not available!");
    }
  }

  /**
   * Compress/decompress the given data using the specified compression algorithm.
   *
   * @param algorithm The compression algorithm.
   * @param data      The data to compress/decompress.
   * @param opMode    Specifies whether to compress (COMPRESS) or decompress (DECOMPRESS) data.
   * @return The result of the compression/decompression.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception IOException If decompression failed.
   */
  public byte[] compress(AlgorithmID algorithm, byte[] data, int opMode)
      throws NoSuchAlgorithmException, IOException {
    byte[] result = null;
    // A null input yields a null result rather than an empty array. The 2048 is the internal read
    // buffer size of the compress engine.
    if (data != null) {
      InputStreamCompressEngine compEngine = getInputStreamCompressEngine(algorithm, new ByteArrayInputStream(data), opMode, 2048);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Utils.copyStream(compEngine.getInputStream(), out, null);
      result = out.toByteArray();
    }
    return result;
  }

  /**
   * Return a Mac object that implements the specified MAC algorithm.
   *
   * @param algorithm The standard string name of the algorithm.
   * @param key       The key for this MAC, may be null.
   * @param params    The algorithm parameter specification, may be null.
   * @return The new Mac instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Mac implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   * @exception InvalidAlgorithmParameterException If the specified algorithm parameter specification is inappropriate for this MAC.
   */
  public Mac getMac(String algorithm, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    Mac mac = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        mac = (Mac)createProviderInstance(algorithm, "Mac",
            (macClass == null) ? (macClass = loadClass("javax.crypto.Mac")) : macClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (mac == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          mac = Mac.getInstance(algorithm, providerName_);
        }
        catch (Exception ex) {}
      }
      if (mac == null) {
        mac = Mac.getInstance(algorithm);
      }
    }
    // With a null key the Mac is returned uninitialised, and the caller must init it before use.
    // The stream and calculate methods reject a null key for this reason.
    if (key != null) {
      if (params == null) {
        mac.init(key);
      }
      else {
        mac.init(key, params);
      }
    }
    return mac;
  }

  /**
   * Return a Mac object that implements the specified MAC algorithm.
   *
   * @param algorithm The algorithm.
   * @param key       The key for this MAC, may be null.
   * @param params    The algorithm parameter specification, may be null.
   * @return The new Mac instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Mac implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   * @exception InvalidAlgorithmParameterException If the specified algorithm parameter specification is inappropriate for this MAC.
   */
  public Mac getMac(AlgorithmID algorithm, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    Mac mac = null;
    if (provider_ != null) {
      try {
        mac = algorithm.getMacInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (mac == null) {
      if (providerName_ != null) {
        try {
          mac = algorithm.getMacInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (mac == null) {
        mac = algorithm.getMacInstance();
      }
    }
    if (key != null) {
      if (params == null) {
        mac.init(key);
      }
      else {
        mac.init(key, params);
      }
    }
    return mac;
  }

  /**
   * Get an <code>InputStreamMacEngine</code> instance. allowing to MAC
   * incoming data.
   *
   * @param algorithm The MAC algorithm.
   * @param key       The key.
   * @param params    The algorithm parameters.
   * @param in        The stream to read the data from.
   * @return The InputStreamMacEngine used to read and MAC the data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   * @exception InvalidAlgorithmParameterException If the specified algorithm parameter specification is inappropriate for this MAC.
   */
  public InputStreamMacEngine getInputStreamMacEngine(AlgorithmID algorithm, Key key,
                                                      AlgorithmParameterSpec params, InputStream in)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (key == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    // The key is checked first, because getMac would otherwise return an uninitialised Mac.
    Mac mac = getMac(algorithm, key, params);
    return new InputStreamMacEngineImpl(in, mac);
  }

  /**
   * Get an <code>OutputStreamMacEngine</code> instance. allowing to feed
   * data from the outside, writing this data to the underlying stream and
   * MAC it.
   *
   * @param algorithm The MAC algorithm.
   * @param key       The key.
   * @param params    The algorithm parameters.
   * @param out       The stream to write the data to.
   * @return The OutputStreamMacEngine used to MAC and forward the written data.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   * @exception InvalidAlgorithmParameterException If the specified algorithm parameter specification is inappropriate for this MAC.
   */
  public OutputStreamMacEngine getOutputStreamMacEngine(AlgorithmID algorithm, Key key,
                                                          AlgorithmParameterSpec params, OutputStream out)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (key == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    Mac mac = getMac(algorithm, key, params);
    return new OutputStreamMacEngineImpl(out, mac);
  }

  /**
   * Calculate a MAC value over the given data.
   *
   * @param algorithm The MAC algorithm.
   * @param key       The key.
   * @param params    The algorithm parameters.
   * @param data      The data to MAC.
   * @return The calculated MAC value.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException       If the key is inappropriate for the specified algorithm.
   * @exception InvalidAlgorithmParameterException If the specified algorithm parameter specification is inappropriate for this MAC.
   */
  public byte[] calculateMac(AlgorithmID algorithm, Key key,
                             AlgorithmParameterSpec params, byte[] data)
          throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (key == null) {
      throw new NullPointerException("Mac key must not be null!");
    }
    if (data == null) {
      throw new NullPointerException("Cannot calculate MAC from null data!");
    }
    Mac mac = getMac(algorithm, key, params);
    return mac.doFinal(data);
  }

  /**
   * Return a Signature object that implements the specified signature algorithm.
   *
   * @param algorithm  The standard string name of the algorithm.
   * @param sigMode    The signature mode.
   * @param key        The Public/Private key
   * @return The new Signature instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Signature implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   */
  public Signature getSignature(String algorithm, int sigMode, Key key)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return getSignature(algorithm, sigMode, key, null);
  }

  /**
   * Return a Signature object that implements the specified signature algorithm.
   *
   * @param algorithm  The standard string name of the algorithm.
   * @param sigMode    The signature mode.
   * @param key        The Public/Private key
   * @param params     The algorithm parameters to init the signature with
   * @return The new Signature instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Signature implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   */
  public Signature getSignature(String algorithm, int sigMode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Signature sig = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        sig = (Signature) createProviderInstance(algorithm, "Signature",
            (signatureClass==null) ? (signatureClass = loadClass("java.security.Signature")) : signatureClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (sig == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          sig = Signature.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (sig == null) {
        sig = Signature.getInstance(algorithm);
      }
    }
    // SIGNATURE_NONE, or any other value, leaves the Signature uninitialised. Parameters are set
    // only after init, because some providers reset them on init.
    if (sigMode == SIGNATURE_SIGN) {
      // The cast requires a PrivateKey for signing and a PublicKey for verifying. A wrong key type
      // fails with ClassCastException, not InvalidKeyException.
      sig.initSign((PrivateKey) key, getSecureRandom());
    }
    else if (sigMode == SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    }
    if (params != null) {
      setSignatureParameters(sig, params);
    }
    return sig;
  }

  /**
   * Return a Signature object that implements the specified signature algorithm.
   *
   * @param algorithm  The signature algorithm.
   * @param sigMode    The signature mode.
   * @param key        The Public/Private key
   * @return The new Signature instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Signature implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   */
  public Signature getSignature(AlgorithmID algorithm, int sigMode, Key key)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return getSignature(algorithm, sigMode, key, null);
  }

  /**
   * Return a Signature object that implements the specified signature algorithm.
   *
   * @param algorithm  The signature algorithm.
   * @param sigMode    The signature mode.
   * @param key        The Public/Private key
   * @param params     The algorithm parameters to init the signature with
   * @return The new Signature instance.
   * @exception NoSuchAlgorithmException If no Provider supports a Signature implementation for the specified algorithm.
   * @exception InvalidKeyException If the key is inappropriate for the specified algorithm.
   */
  public Signature getSignature(AlgorithmID algorithm, int sigMode,
                                Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Signature sig = null;
    if (provider_ != null) {
      try {
        sig = algorithm.getSignatureInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (sig == null) {
      if (providerName_ != null) {
        try {
          sig = algorithm.getSignatureInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (sig == null) {
        sig = algorithm.getSignatureInstance();
      }
    }
    if (sigMode == SecurityProvider.SIGNATURE_SIGN) {
      sig.initSign((PrivateKey) key, getSecureRandom());
    }
    else if (sigMode == SecurityProvider.SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    }
    if (params != null) {
      setSignatureParameters(sig, params);
    }
    return sig;
  }

  /**
   * Set the algorithm parameters for the given signature object.
   *
   * @param sig    The signature to set the parameters to.
   * @param params The algorithm parameters.
   */
  public static void setSignatureParameters(Signature sig, AlgorithmParameterSpec params) {
    boolean success = false;
    // First try setParameter(AlgorithmParameterSpec)
    try {
      // First try setParameter(AlgorithmParameterSpec). An InvalidAlgorithmParameterException
      // means the spec was understood but rejected, so it is rethrown as the unchecked
      // InvalidParameterException. Any other failure, such as an unsupported operation, falls
      // through to the String-keyed variant.
      sig.setParameter(params);
      success = true;
    } catch (Throwable ex) {
      if (ex instanceof InvalidAlgorithmParameterException) {
        throw new InvalidParameterException(ex.toString());
      }
    }
    if (!success) {
      // setParameter(AlgorithmParameterSpec) failed: try setParameter(String, Object)
      try {
        // Some providers accept the spec only through setParameter(String, Object). An empty name
        // is tried first, then null. An exception from the null attempt propagates to the caller.
        sig.setParameter("", params);
      }
      catch (Throwable e2) {
        sig.setParameter(null, params);
      }
    }
  }

  /**
   * Get the algorithm parameters used for the given signature object.
   *
   * @param sig The signature to get the parameters from.
   */
  public static AlgorithmParameters getSignatureParameters(Signature sig) {
    AlgorithmParameters result = null;
    boolean success = false;

    // First try getParameters()
    try {
      try {
        Class[] argClasses = new Class[]{(algorithmParametersClass==null) ?
                                         (algorithmParametersClass = loadClass("java.security.AlgorithmParameters")) : algorithmParametersClass};
        // The method is fetched by reflection from the Signature class. Any failure here,
        // including a missing method, is swallowed so that the getParameter(String) route below is
        // tried instead.
        Method m = ((signatureClass==null) ? (signatureClass = loadClass("java.security.Signature")) : signatureClass).getDeclaredMethod("getParameters", null);
        result = (AlgorithmParameters) m.invoke(sig, new Object[0]);
        success = true;
      } catch (Throwable ex) {
      }
    } catch (Throwable e) {}
    if (!success) {
      // getParameters() failed: try direct method getParameter(String)
      Object algParams = null;
      try {
        // This is the fallback route. A result is kept only if the provider returns an
        // AlgorithmParameters object; any other value or exception leaves the result null.
        algParams = sig.getParameter("");
      } catch (Throwable ex) {
      }
      if (algParams instanceof AlgorithmParameters) {
        result = (AlgorithmParameters) algParams;
      }
    }
    return result;
  }

  /**
   * Get a <code>KeyAgreement</code> instance for the specified key
   * agreement algorithm and init it with the given key and parameters.
   *
   * @param algorithm  The algorithm.
   * @param key        The key.
   * @param params     The algorithm parameters.
   * @return A KeyAgreement instance for the specified algorithm.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public KeyAgreement getKeyAgreement(AlgorithmID algorithm, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    KeyAgreement agreement = null;
    if (provider_ != null) {
      try {
        agreement = algorithm.getKeyAgreementInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (agreement == null) {
      if (providerName_ != null) {
        try {
          agreement = algorithm.getKeyAgreementInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (agreement == null) {
        agreement = algorithm.getKeyAgreementInstance();
      }
    }
    if (params != null) {
      // The agreement is always initialised with this provider's SecureRandom.
      agreement.init(key, params, getSecureRandom());
    }
    else {
      agreement.init(key, getSecureRandom());
    }
    return agreement;
  }

  /**
   * Calculate the shared secret for the given key agreement algorithm.
   *
   * @param algorithm  The algorithm.
   * @param ownKey     The own key.
   * @param peerKey    The key of the other party.
   * @param params     The algorithm parameters.
   * @return The calculated shared secret value (Z).
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public byte[] calculateSharedSecret(AlgorithmID algorithm, Key ownKey, Key peerKey,
                                      AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // A single doPhase marked as last means exactly one peer key, so this is a two-party agreement
    // only.
    KeyAgreement agreement = getKeyAgreement(algorithm, ownKey, params);
    agreement.doPhase(peerKey, true);
    return agreement.generateSecret();
  }

  /**
   * Calculate a signature value from a given algorithm and signed attributes byte[].
   *
   * @param sigAlgorithm    The signature algorithm.
   * @param digestAlgorithm The digestAlgorithm to calculate a hash of the byte[].
   * @param key             The private key to sign the hash.
   * @param signedAttrs     The signed attributes
   * @return The calculated signature value.
   * @exception NoSuchAlgorithmException      If the specified Algorithm is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception SignatureException            If the signing operation fails.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID sigAlgorithm,
                                                       AlgorithmID digestAlgorithm, PrivateKey key, byte[] signedAttrs)
          throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // RSA: hash the attributes and sign the hash as DigestInfo
    if (isRsaAlgorithm(sigAlgorithm.getImplementationName(), true)) {
      // RSA PKCS#1 v1.5 is never signed through Signature here. The attributes are hashed and
      // signed as a DigestInfo by calculateSignatureFromHash.
      return calculateSignatureFromHash(sigAlgorithm, digestAlgorithm, key, getHash(digestAlgorithm, signedAttrs));
    }
    Signature signer = getSignature(sigAlgorithm, SIGNATURE_SIGN, key);
    AlgorithmParameterSpec parameterSpec = null;
    try {
      // Parameters encoded in the AlgorithmID win. The base class returns null from
      // getAlgorithmParameterSpec, so only subclasses supply them.
      parameterSpec = getAlgorithmParameterSpec(sigAlgorithm);
      if (parameterSpec != null) {
        setSignatureParameters(signer, parameterSpec);
      }
    }
    catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException("Error getting parameters from algorithm ID: " + ex.toString());
    }
    // With no parameters given, the defaults the provider chose (for example for PSS) are read
    // back and written into sigAlgorithm. The caller's AlgorithmID is therefore mutated, so that
    // the encoded signature algorithm matches what was used. Failures are ignored and reported
    // only in debug mode.
    if (parameterSpec == null) {
      // get parameters from created signature (e.g. PSS)
      try {
        AlgorithmParameters params = getSignatureParameters(signer);
        if (params != null) {
          sigAlgorithm.setAlgorithmParameters(params);
        }
      }
      catch (Exception e) {
        if (debugMode) {
          System.out.println("Error getting and setting signature algorithm parameters: ");
          e.printStackTrace();
        }
      }
    }
    signer.update(signedAttrs);
    return signer.sign();
  }


  /**
   * Calculate a signature value from a given algorithm, digestAlgorithm and hash byte[].
   * For RSA the hash is wrapped into a DigestInfo according to PKCS#1.
   *
   * @param sigAlgorithm    The signature algorithm.
   * @param digestAlgorithm The digestAlgorithm used to calculate the hash.
   * @param key             The private key to sign the hash.
   * @param hash            The hash value to calculate the signature over.
   * @return The calculated signature value.
   * @exception NoSuchAlgorithmException      If the specified Algorithm is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception SignatureException            If the signing operation fails.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID sigAlgorithm,
                                           AlgorithmID digestAlgorithm, PrivateKey key, byte[] hash)
          throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    byte[] result = null;
    Signature sig;
    AlgorithmParameterSpec parameterSpec = null;
    String sigName = sigAlgorithm.getImplementationName();
    if (isRsaAlgorithm(sigName, true)) {
      // PKCS#1 v1.5 signature over a precomputed hash. The hash is wrapped in a DigestInfo that
      // names digestAlgorithm, and the encoding is run through the raw RSA PKCS#1 cipher with the
      // private key.
      DigestInfo di = new DigestInfo(digestAlgorithm, hash);
      byte[] encodedDI = di.toByteArray();
      try {
        Cipher cipher = getCipher(ALG_CIPHER_RSA_SIGN, CIPHER_ENCRYPT, key, (AlgorithmParameters) null);
        result = cipher.doFinal(encodedDI);
      }
      catch (Exception e) {
        // Any cipher failure, including key problems, is surfaced as SignatureException.
        throw new SignatureException("Cannot calculate RSA siganture: " + e.toString());

      }
    } else if (sigName.equals(SecurityProvider.IMPLEMENTATION_NAME_RSA_PSS)) {
      // PSS over a precomputed hash uses the raw PSS engine, so the hash is not hashed again.
      // Parameter handling follows the same rule as the signed-attributes path.
      sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_SIGN, key);
      try {
        parameterSpec = getAlgorithmParameterSpec(sigAlgorithm);
        if (parameterSpec != null) {
          setSignatureParameters(sig, parameterSpec);
        }
      }
      catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
      }
      if (parameterSpec == null) {
        // get parameters from created signature (e.g. PSS)
        try {
          AlgorithmParameters params = getSignatureParameters(sig);
          if (params != null) {
            sigAlgorithm.setAlgorithmParameters(params);
          }
        }
        catch (Exception e) {
          if (debugMode) {
            System.out.println("Error getting and setting PSS algorithm parameters: ");
            e.printStackTrace();
          }
        }
      }
      sig.update(hash);
      result = sig.sign();
    } else if (sigName.equals(IMPLEMENTATION_NAME_DSA) ||
            sigName.equals("SHA/DSA") ||
            sigName.equals("SHA224withDSA") ||
            sigName.equals("SHA256withDSA") ||
            sigName.equals("SHA384withDSA") ||
            sigName.equals("SHA512withDSA") ||
            sigName.equals("DSA")) {

      // Raw DSA signs the supplied hash directly. The digest named in sigName is not applied
      // again.
      sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_SIGN, key);
      sig.update(hash);
      result = sig.sign();
    } else if (sigName.indexOf("ECDSA") != -1) {
      if (sigName.indexOf("ECDSAPlain") == -1)
        sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_SIGN, key);
      else
        sig = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_SIGN, key);
      sig.update(hash);
      result = sig.sign();
    }
    else {
      throw new NoSuchAlgorithmException("Algorithm " + sigAlgorithm.getAlgorithm().getName() + " not supported!");
    }
    return result;
  }

  /**
   * Check if the signature is valid for the given algorithm and signed attributes.
   *
   * @param sigAlgorithm    The signature algorithm.
   * @param digestAlgorithm The digestAlgorithm to calculate a hash of the byte[].
   * @param key             The public key to verify the signature.
   * @param signedAttrs     The signed attributes
   * @param signature       The signature to verify
   * @return <code>true</code>, if the signature is valid.
   * @exception NoSuchAlgorithmException      If the specified Algorithm is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception SignatureException            If the verification fails.
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID sigAlgorithm,
                                                     AlgorithmID digestAlgorithm, PublicKey key, byte[] signedAttrs, byte[] signature)
          throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // RSA: hash the attributes and verify the hash against the DigestInfo
    if (isRsaAlgorithm(sigAlgorithm.getImplementationName(), true)) {
      // RSA verification is delegated to the hash path, mirroring the signing side.
      return verifySignatureFromHash(sigAlgorithm, digestAlgorithm, key, getHash(digestAlgorithm, signedAttrs), signature);
    }
    Signature sig = getSignature(sigAlgorithm, SIGNATURE_VERIFY, key);
    try {
      AlgorithmParameterSpec parameterSpec = getAlgorithmParameterSpec(sigAlgorithm);
      if (parameterSpec != null) {
        setSignatureParameters(sig, parameterSpec);
      }
    }
    catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException("Error getting parameters from algorithm ID: " + ex.toString());
    }
    sig.update(signedAttrs);
    return sig.verify(signature);
  }

  /**
   * Check if the signature is valid for the given algorithm and hash.
   * For RSA the hash is compared against the DigestInfo according to PKCS#1.
   *
   * @param sigAlgorithm    The signature algorithm.
   * @param digestAlgorithm The digestAlgorithm used to calculate the hash.
   * @param key             The public key to verify the signature.
   * @param hash            The hash value to verify the signature for.
   * @param signature       The signature to verify
   * @return <code>true</code>, if the signature is valid.
   * @exception NoSuchAlgorithmException      If the specified Algorithm is not available.
   * @exception InvalidKeyException           If the key is invalid.
   * @exception SignatureException            If the verification fails.
   */
  public boolean verifySignatureFromHash(AlgorithmID sigAlgorithm,
                                         AlgorithmID digestAlgorithm, PublicKey key, byte[] hash, byte[] signature)
          throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature sig;
    boolean result = false;
    String sigName = sigAlgorithm.getImplementationName();
    if (isRsaAlgorithm(sigName, true)) {
      byte[] plainData = null;
      try {
        Cipher cipher = getCipher(ALG_CIPHER_RSA_VERIFY, CIPHER_DECRYPT, key, (AlgorithmParameters) null);
        // Recovers the DigestInfo by running the signature through the PKCS#1 cipher with the
        // public key. Any failure, including bad padding, is reported as SignatureException.
        plainData = cipher.doFinal(signature);
      }
      catch (Exception e) {
        throw new SignatureException("Cannot verify RSA signature: " + e.toString());
      }
      DigestInfo decodedDI = null;
      try {
        decodedDI = new DigestInfo(plainData);
      }
      catch (CodingException ex) {
        throw new SignatureException("Error decoding DigestInfo: " + ex.toString());
      }
      // compare DigestAlgorithm of plainData
      if (!decodedDI.checkDigestAlgorithm(digestAlgorithm)) {
        throw new SignatureException("Digest algorithm mismatch!");
      }
      // Compares the byte content of the supplied hash with the hash embedded in the DigestInfo.
      result = CryptoUtils.equalsBlock(hash, decodedDI.getDigest());
    } else if (sigName.equals(SecurityProvider.IMPLEMENTATION_NAME_RSA_PSS)) {
      sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_VERIFY, key);
      try {
        AlgorithmParameterSpec parameterSpec = getAlgorithmParameterSpec(sigAlgorithm);
        if (parameterSpec != null) {
          setSignatureParameters(sig, parameterSpec);
        }
      }
      catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
      }
      sig.update(hash);
      result = sig.verify(signature);
    }
    else if (sigName.equals(IMPLEMENTATION_NAME_DSA) ||
            sigName.equals("SHA/DSA") ||
            sigName.equals("SHA224withDSA") ||
            sigName.equals("SHA256withDSA") ||
            sigName.equals("SHA384withDSA") ||
            sigName.equals("SHA512withDSA") ||
            sigName.equals("DSA")) {

      sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, key);
      sig.update(hash);
      result = sig.verify(signature);
    } else if (sigName.indexOf("ECDSA") != -1) {
      if (sigName.indexOf("ECDSAPlain") == -1)
        sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, key);
      else
        sig = getSignature(ALG_SIGNATURE_RAWECDSA_PLAIN, SIGNATURE_VERIFY, key);
      sig.update(hash);
      result = sig.verify(signature);
    }
    else {
      throw new NoSuchAlgorithmException("Algorithm " + sigAlgorithm.getAlgorithm().getName() + " not supported!");
    }
    return result;
  }

  /**
   * Encrypt the given secret key with the given encryption algorithm and public key.
   *
   * @param keyInfo The key to encrypt.
   * @param encAlg  The encryption algorithm.
   * @param encKey  The key to encrypt with.
   * @return The encrypted key.
   * @exception InvalidKeyException If the key is invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception NoSuchPaddingException If the padding scheme is not available.
   * @exception BadPaddingException If encryption failed due to bad padding.
   */
  public byte[] encryptKey(SecretKey keyInfo, AlgorithmID encAlg, PublicKey encKey)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
    byte[] key = null;
    String algName = encAlg.getImplementationName();
    try {
      Cipher cipher;
      // useSigMode is false, so only the exact implementation name "RSA" selects PKCS#1
      // encryption. Other algorithms go through the AlgorithmID cipher lookup.
      if (isRsaAlgorithm(algName, false)) {
        cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_ENCRYPT,
            CIPHER_ENCRYPT, encKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(encAlg, CIPHER_ENCRYPT, encKey, (AlgorithmParameters) null);
      }
      // The raw encoding of the secret key is encrypted. Parameter and block-size failures are
      // rethrown as InvalidKeyException.
      key = cipher.doFinal(keyInfo.getEncoded());
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Invalid parameters: " + e.getMessage());
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException("Illegal block size: " + e.getMessage());
    }
    return key;
  }

  /**
   * Decrypt the given encrypted secret key with the given encryption algorithm and private key.
   *
   * @param encryptedKey The key to decrypt.
   * @param encAlg       The encryption algorithm.
   * @param decKey       The key to decrypt with.
   * @return The decrypted key.
   * @exception InvalidKeyException If the key is invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception NoSuchPaddingException If the padding scheme is not available.
   * @exception BadPaddingException If decryption failed due to bad padding.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID encAlg, PrivateKey decKey)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
    // "RAW" is used as the algorithm name of the returned SecretKeySpec when the caller does not
    // name one.
    return decryptKey(encryptedKey, encAlg, decKey, "RAW");
  }

  /**
   * Decrypt the given encrypted secret key with the given encryption algorithm and private key.
   *
   * @param encryptedKey The key to decrypt.
   * @param encAlg       The encryption algorithm.
   * @param decKey       The key to decrypt with.
   * @param keyAlgorithm The algorithm of the key
   * @return The decrypted key.
   * @exception InvalidKeyException If the key is invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception NoSuchPaddingException If the padding scheme is not available.
   * @exception BadPaddingException If decryption failed due to bad padding.
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID encAlg, PrivateKey decKey, String keyAlgorithm)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
    byte[] plainKey = null;
    String algName = encAlg.getImplementationName();
    try {
      Cipher cipher;
      if (isRsaAlgorithm(algName, false)) {
        cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_DECRYPT,
            CIPHER_DECRYPT, decKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(encAlg, CIPHER_DECRYPT, decKey, (AlgorithmParameters) null);
      }
      plainKey = cipher.doFinal(encryptedKey);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Invalid parameters: " + e.getMessage());
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException("Illegal block size: " + e.getMessage());
    }
    // The decrypted bytes are wrapped without any length or algorithm check.
    return new SecretKeySpec(plainKey, keyAlgorithm);
  }

  /**
   * Get a <code>Cipher</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @param cipherMode The cipher mode (SecurityProvider.CIPHER_ENCRYPT or SecurityProvider.CIPHER_DECRYPT).
   * @param key The key to init the cipher.
   * @param params The algorithm parameters to init the cipher.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public Cipher getCipher(String algorithm, int cipherMode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher ret;
    // the Sign/Verify/Encrypt/Decrypt variants all map to the plain RSA PKCS#1 cipher
    if (algorithm.startsWith("RSA/ECB/PKCS1Padding")) {
      algorithm = "RSA/ECB/PKCS1Padding";
    }
    ret = createCipherFromProvider(algorithm, providerName_);

    // CIPHER_NONE returns the cipher uninitialised. Every other mode initialises it with this
    // provider's SecureRandom.
    if (cipherMode != CIPHER_NONE) {
      int cipherModeCode = convertCipherMode(cipherMode);
      if (params == null) {
        ret.init(cipherModeCode, key, getSecureRandom());
      }
      else {
        ret.init(cipherModeCode, key, params, getSecureRandom());
      }
    }
    return ret;
  }

  /**
   * Get a <code>Cipher</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @param cipherMode The cipher mode (SecurityProvider.CIPHER_ENCRYPT or SecurityProvider.CIPHER_DECRYPT).
   * @param key The key to init the cipher.
   * @param params The algorithm parameters to init the cipher.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public Cipher getCipher(String algorithm, int cipherMode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // the Sign/Verify/Encrypt/Decrypt variants all map to the plain RSA PKCS#1 cipher
    if (algorithm.startsWith("RSA/ECB/PKCS1Padding")) {
      algorithm =  "RSA/ECB/PKCS1Padding";
    }
    Cipher ret = createCipherFromProvider(algorithm, providerName_);

    if (cipherMode != CIPHER_NONE) {
      int cipherModeCode = convertCipherMode(cipherMode);
      if (params == null) {
        ret.init(cipherModeCode, key, getSecureRandom());
      }
      else {
        ret.init(cipherModeCode, key, params, getSecureRandom());
      }
    }
    return ret;
  }

  /**
   * Get a <code>Cipher</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @param cipherMode The cipher mode (SecurityProvider.CIPHER_ENCRYPT or SecurityProvider.CIPHER_DECRYPT).
   * @param key The key to init the cipher.
   * @param params The algorithm parameters to init the cipher.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidKeyException If the key is invalid.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public Cipher getCipher(AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameters params)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher cipher = null;
    // Without explicit parameters, they are built from the AlgorithmID. If that also yields none,
    // the AlgorithmParameterSpec overload takes over and can still derive an IV from an OCTET
    // STRING parameter.
    if (params == null) {
      // retrieve params from algorithm id
      params = getAlgorithmParameters(algorithm);
    }
    if (params == null) {
      cipher = getCipher(algorithm, cipherMode, key, (AlgorithmParameterSpec) null);
    }
    else {
      if (provider_ != null) {
        try {
          cipher = algorithm.getCipherInstance(provider_);
        }
        catch (Exception e) {}
      }
      if (cipher == null) {
        if (providerName_ != null) {
          try {
            cipher = algorithm.getCipherInstance(providerName_);
          }
          catch (Exception e) {}
        }
        if (cipher == null) {
          cipher = algorithm.getCipherInstance();
        }
      }
      if (cipherMode != CIPHER_NONE) {
        int cipherModeCode = convertCipherMode(cipherMode);
        cipher.init(cipherModeCode, key, params, getSecureRandom());
        if (cipherMode == CIPHER_ENCRYPT ||
            cipherMode == CIPHER_WRAP) {
          // The parameters the provider actually used overwrite those in the AlgorithmID. The
          // caller-supplied params are stored only when the cipher reports none and the
          // AlgorithmID is still empty.
          AlgorithmParameters cipherParams = cipher.getParameters();
          if (cipherParams != null) {
            algorithm.setAlgorithmParameters(cipherParams);
          }
          else {
            if (algorithm.getParameter() == null) {
              if (params != null) {
                algorithm.setAlgorithmParameters(params);
              }
              else {
                // set the IV as parameter of the AlgorithmID
                byte[] iv = cipher.getIV();
                if (iv != null) {
                  algorithm.setParameter(new OCTET_STRING(iv));
                }
              }
            }
          }
        }
      }
    }
    return cipher;
  }

    /**
     * Get a <code>Cipher</code> instance for the specified algorithm.
     *
     * @param algorithm The algorithm.
     * @param cipherMode The cipher mode (SecurityProvider.CIPHER_ENCRYPT or SecurityProvider.CIPHER_DECRYPT).
     * @param key The key to init the cipher.
     * @param params The algorithm parameters to init the cipher.
     * @exception NoSuchAlgorithmException If the specified algorithm is not available.
     * @exception InvalidKeyException If the key is invalid.
     * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
     */
  public Cipher getCipher(AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // Computed before the mode check. For CIPHER_NONE the -1 result is never passed to init.
    int cipherModeCode = convertCipherMode(cipherMode);
    Cipher cipher = null;
    if (provider_ != null) {
      try {
        cipher = algorithm.getCipherInstance(provider_);
      } catch (Exception e) {}
    }
    if (cipher == null) {
      if (providerName_ != null) {
        try {
          cipher = algorithm.getCipherInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (cipher == null) {
        cipher = algorithm.getCipherInstance();
      }
    }
    if (cipherMode != CIPHER_NONE) {
      if (params == null) {
        try {
          params = getAlgorithmParameterSpec(algorithm);
        }
        catch (InvalidParameterSpecException ex) {
          throw new InvalidAlgorithmParameterException("Error getting parameters from AlgorithmID: " + ex.getMessage());
        }
      }
      // For decrypt or unwrap with no spec, a bare OCTET STRING parameter is taken as the IV, and
      // an ASN.1 NULL means no parameters. Any other parameter structure is rejected, since it
      // cannot be interpreted without a provider-specific spec.
      if (((cipherMode == CIPHER_DECRYPT) || (cipherMode == CIPHER_UNWRAP)) && (params == null)) {
        ASN1Object parameter = algorithm.getParameter();
        if (parameter != null) {
          if (parameter.isA(ASN.OCTET_STRING)) {
            params = new IvParameterSpec((byte[])parameter.getValue());
          } else if (!parameter.isA(ASN.NULL)) {
            throw new InvalidAlgorithmParameterException("Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
          // else assume null parameter
        }
      }

      // params may still be null here. The 4-argument init then lets the cipher choose or require
      // its own parameters.
      cipher.init(cipherModeCode, key, params, getSecureRandom());
      if ((cipherMode == CIPHER_ENCRYPT) ||
          (cipherMode == CIPHER_WRAP)) {
        AlgorithmParameters cipherParams = cipher.getParameters();
        if (cipherParams != null) {
          algorithm.setAlgorithmParameters(cipherParams);
        }
        else {
          // If the cipher exposes no AlgorithmParameters, only the IV is recorded, as an OCTET
          // STRING. That is the form the decrypt branch above reads back.
          if (algorithm.getParameter() == null) {
            // set the IV as parameter of the AlgorithmID
            byte[] iv = cipher.getIV();
            if (iv != null) {
              algorithm.setParameter(new OCTET_STRING(iv));
            }
          }
        }
      }
    }
    return cipher;
  }

  /**
   * Creates a cipher for the given transformation from the configured provider,
   * falling back to the default provider.
   */
  Cipher createCipherFromProvider(String algorithm, String providerName) throws NoSuchAlgorithmException {
    boolean bNSAExists = true;
    Cipher cipher = null;
    if (provider_ != null) {
      try {
        cipher = (Cipher) createProviderInstance(algorithm, "Cipher",
          (cipherClass==null) ? (cipherClass = loadClass("javax.crypto.Cipher")) : cipherClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (cipher == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          cipher = Cipher.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (cipher == null) {
        try {
          cipher = Cipher.getInstance(algorithm);
        }
        catch (NoSuchPaddingException ex) {
          throw new NoSuchAlgorithmException(ex.toString());
        }
      }
    }
    return cipher;
  }

  /**
   * Create a key pair generator for the given algorithm.
   *
   * @param algorithm The algorithm to create the key pair generator for.
   * @exception NoSuchAlgorithmException If the given algorithm is not available.
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    KeyPairGenerator ret = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        ret = algorithm.getKeyPairGeneratorInstance(provider_);
      }
      catch (Exception e) {
        // no provider support
      }
    }
    if (ret == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          ret = algorithm.getKeyPairGeneratorInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (ret == null) {
        ret = algorithm.getKeyPairGeneratorInstance();
      }
    }
    return ret;
  }

  /**
   * Create a key generator for the given algorithm.
   *
   * @param algorithm The algorithm to create the key generator for.
   * @exception NoSuchAlgorithmException If the given algorithm is not available.
   */
  private KeyGenerator createKeyGenerator(AlgorithmID algorithm)
          throws NoSuchAlgorithmException {
    KeyGenerator ret = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        ret = algorithm.getKeyGeneratorInstance(provider_);
      }
      catch (Exception e) {
        // no provider support
      }
    }
    if (ret == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          ret = algorithm.getKeyGeneratorInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (ret == null) {
        ret = algorithm.getKeyGeneratorInstance();
      }
    }
    return ret;
  }

  /**
   * Create a key generator for the given algorithm and keysize.
   *
   * @param algorithm The algorithm to create the key generator for.
   * @param keySize   The key size; -1 for the default key size.
   * @exception NoSuchAlgorithmException If the given algorithm is not available.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm, int keySize)
      throws NoSuchAlgorithmException {
    KeyGenerator ret = createKeyGenerator(algorithm);
    // -1 asks for the default size. For the three AES-CBC identifiers it is taken from the
    // identifier, so aes256_CBC gets 256 and aes128_CBC gets 128. Any other algorithm keeps -1 and
    // the generator's own default.
    if (keySize == -1) {
      // default keysize for AES-CBC
      if (algorithm.equals(AlgorithmID.aes256_CBC)) {
        keySize = 256;
      }
      else if (algorithm.equals(AlgorithmID.aes192_CBC)) {
        keySize = 192;
      }
      else if (algorithm.equals(AlgorithmID.aes128_CBC)) {
        keySize = 128;
      }
    }
    if (keySize == -1) {
      ret.init(getSecureRandom());
    }
    else {
      ret.init(keySize, getSecureRandom());
    }
    return ret;
  }

  /**
   * Create a key generator for the given algorithm and parameters.
   *
   * @param algorithm The algorithm to create the key generator for.
   * @param params The algorithm parameter spec used to init the generator.
   * @exception NoSuchAlgorithmException If the given algorithm is not available.
   * @exception InvalidAlgorithmParameterException If the given parameters are invalid.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    KeyGenerator ret = createKeyGenerator(algorithm);
    ret.init(params, getSecureRandom());
    return ret;
  }

  /**
   * Create a key generator for the given algorithm.
   *
   * @param algorithm     The algorithm to create the key generator for.
   * @param keySize       The key size of the key to generate.
   * @exception NoSuchAlgorithmException If the given algorithm is not available.
   */
  public KeyGenerator getKeyGenerator(String algorithm, int keySize)
      throws NoSuchAlgorithmException {
    KeyGenerator ret = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        ret = (KeyGenerator)createProviderInstance(algorithm, "KeyGenerator",
            (keyGeneratorClass==null) ? (keyGeneratorClass = loadClass("javax.crypto.KeyGenerator")) : keyGeneratorClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (ret == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          ret = KeyGenerator.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (ret == null) {
        ret = KeyGenerator.getInstance(algorithm);
      }
    }
    // Unlike the AlgorithmID overload, this one always passes keySize to init, so a -1 reaches the
    // provider unchanged.
    ret.init(keySize, getSecureRandom());
    return ret;
  }

  /**
   * Generate a random secret key for the provided encryption algorithm and parameters.
   *
   * @param algorithm The algorithm the key is used for.
   * @param params The algorithm parameter spec used to init the generator.
   * @return The generated key.
   * @exception NoSuchAlgorithmException If the algorithm is not available.
   * @exception InvalidAlgorithmParameterException If the given parameters are invalid.
   */
  public SecretKey generateKey(AlgorithmID algorithm, AlgorithmParameterSpec params)
          throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return getKeyGenerator(algorithm, params).generateKey();
  }

  /**
   * Generate a random secret key for the provided encryption algorithm and keysize.
   *
   * @param algorithm The algorithm the key is used for.
   * @param keySize   The key size of the key to generate.
   * @return The generated key.
   * @exception NoSuchAlgorithmException If the algorithm is not available.
   */
  public SecretKey generateKey(AlgorithmID algorithm, int keySize)
          throws NoSuchAlgorithmException {
    return getKeyGenerator(algorithm, keySize).generateKey();
  }

  /**
   * Create a secret key factory for the specified algorithm
   *
   * @param algorithm The algorithm to create the secret key factory for.
   * @return The secret key factory.
   * @exception NoSuchAlgorithmException If no provider supports the specified algorithm.
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm)
          throws NoSuchAlgorithmException {
    SecretKeyFactory ret = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        ret = (SecretKeyFactory) createProviderInstance(algorithm, "SecretKeyFactory",
          (secretKeyFactoryClass==null) ? (secretKeyFactoryClass = loadClass("javax.crypto.SecretKeyFactory")) : secretKeyFactoryClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (ret == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          ret = SecretKeyFactory.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (ret == null) {
        ret = SecretKeyFactory.getInstance(algorithm);
      }
    }
    return ret;
  }

  /**
   * Create a secret key factory instance for the specified algorithm
   *
   * @param algorithm The algorithm to create the key factory for.
   * @return The secret key factory.
   * @exception NoSuchAlgorithmException If no provider supports the specified algorithm.
   */
  public SecretKeyFactory getSecretKeyFactory(AlgorithmID algorithm)
          throws NoSuchAlgorithmException {
    SecretKeyFactory keyFactory = null;
    if (provider_ != null) {
      try {
        keyFactory = algorithm.getSecretKeyFactoryInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (keyFactory == null) {
      if (providerName_ != null) {
        try {
          keyFactory = algorithm.getSecretKeyFactoryInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (keyFactory == null) {
        keyFactory = algorithm.getSecretKeyFactoryInstance();
      }
    }
    return keyFactory;
  }

  /**
   * Create a key factory instance for the specified algorithm
   *
   * @param algorithm The algorithm to create the key factory for.
   * @return The key factory.
   * @exception NoSuchAlgorithmException If no provider supports the specified algorithm.
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithm)
          throws NoSuchAlgorithmException {
    KeyFactory keyFactory = null;
    if (provider_ != null) {
      try {
        keyFactory = algorithm.getKeyFactoryInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (keyFactory == null) {
      if (providerName_ != null) {
        try {
          keyFactory = algorithm.getKeyFactoryInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (keyFactory == null) {
        keyFactory = algorithm.getKeyFactoryInstance();
      }
    }
    return keyFactory;
  }

  /**
   * Wraps a key.
   *
   * @param keyToWrap   The key to wrap.
   * @param wrapAlg     The encryption algorithm.
   * @param wrapKey     The key to wrap with.
   * @param wrapAlgParams The algorithm parameters to wrap with.
   * @return The wrapped key.
   * @exception InvalidKeyException If the key is invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   * @exception IllegalBlockSizeException If the key cannot be wrapped due to its size.
   * @exception BadPaddingException If wrapping failed due to bad padding.
   */
  public byte[] wrapKey(SecretKey keyToWrap, AlgorithmID wrapAlg, Key wrapKey, AlgorithmParameters wrapAlgParams)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    Cipher cipher = null;
    cipher = getCipher(wrapAlg, CIPHER_WRAP, wrapKey, wrapAlgParams);
    // The wrap cipher comes from the AlgorithmID overload in CIPHER_WRAP mode. Generated
    // parameters therefore end up in wrapAlg as a side effect.
    return cipher.wrap(keyToWrap);
  }

  /**
   * Unwrap a key.
   *
   * @param wrappedKey      The key to unwrap.
   * @param wrapAlg         The encryption algorithm.
   * @param unwrapKey       The key to unwrap with.
   * @param wrapAlgParams   The algorithm parameters to unwrap with.
   * @param wrappedKeyAlg   The algorithm of the wrapped key.
   * @return The unwrapped key.
   * @exception InvalidKeyException If the key is invalid.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   * @exception InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   */
  public SecretKey unwrapKey(byte[] wrappedKey,
                             AlgorithmID wrapAlg, Key unwrapKey,
                             AlgorithmParameters wrapAlgParams, String wrappedKeyAlg)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher cipher = null;
    cipher = getCipher(wrapAlg, CIPHER_UNWRAP, unwrapKey, wrapAlgParams);
    // The result is always requested as a secret key, with wrappedKeyAlg as its algorithm name.
    return (SecretKey) cipher.unwrap(wrappedKey, wrappedKeyAlg, Cipher.SECRET_KEY);
  }

  /**
   * Create a shared key encryption key from the given parameters.
   * Not supported provider independently; always throws a NoSuchAlgorithmException.
   *
   * @param kdAlg    Key derivation algorithm to be used.
   * @param originatorKey Originator private key
   * @param recipientKey  Recipient public key.
   * @param wrapAlg       The wrap algorithm for which the key is used.
   * @param keySize       The size of the secret key value to be used for the wrap algorithm
   * @param partyAInfo    Optional key derivation parameter.
   * @param tableIdentifier Optional identifier used for key derivation.
   * @return The shared key encryption key.
   * @exception NoSuchAlgorithmException If the specified kd algorithm is not available.
   * @exception InvalidKeyException If one of the keys is invalid.
   * @exception InvalidAlgorithmParameterException If a parameter is missing or invalid.
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID kdAlg,
                                                PrivateKey originatorKey, PublicKey recipientKey,
                                                AlgorithmID wrapAlg, int keySize,
                                                byte[] partyAInfo, String tableIdentifier)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // The base class performs no key derivation. Every call ends in NoSuchAlgorithmException, and
    // ESDH only gets a more specific message.
    if (kdAlg.equals(AlgorithmID.esdhKeyAgreement)) {
      throw new NoSuchAlgorithmException("Cannot provider independently init ESDH key agreement " +
          "ESDHKEKParameterSpec! You may use the IaikProvider");
    }
    throw new NoSuchAlgorithmException("Key Agreement method " + kdAlg.getAlgorithm().getName() + " not supported!");
  }
  
  /**
   * Check the given public and private key for correct (compatible) domain parameter.
   *
   * @param privateKey Private key from originator/sender.
   * @param publicKey  Public key from recipient.
   * @exception InvalidParameterException If both keys use incompatible parameter.
   */
  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) throws InvalidParameterException {
    // For DH both p and g must match. The check is skipped when either key has no parameters.
    if ((privateKey.getAlgorithm()).equalsIgnoreCase(ALG_KEYEX_DH)) {
      DHPrivateKey originatorDHKey = (DHPrivateKey)privateKey;
      DHPublicKey recipientDHKey = (DHPublicKey)publicKey;
      DHParameterSpec originatorDHParams = originatorDHKey.getParams();
      DHParameterSpec recipientDHParams = recipientDHKey.getParams();
      if ((originatorDHParams != null) && (recipientDHParams != null)
          && ((!originatorDHParams.getP().equals(recipientDHParams.getP()))
          || (!originatorDHParams.getG().equals(recipientDHParams.getG())))) {
        throw new InvalidParameterException("Different domain parameters for DH!");
      }
    } else {
      try {
        // Other key types compare DER-encoded AlgorithmIdentifier parameters. In PKCS#8 the
        // identifier is component 1 (after the version). In SubjectPublicKeyInfo it is component
        // 0. No check is made when the private key carries no parameters, or the public key
        // carries none.
        ASN1Object encodedPrivateKey = DerCoder.decode(privateKey.getEncoded());
        // get Algorithm ID
        AlgorithmID algorithmID =
            new AlgorithmID((ASN1Object) encodedPrivateKey.getComponentAt(1));
        ASN1Object privateDomainParams = algorithmID.getParameter();
        if (privateDomainParams != null) {
          ASN1Object encodedPublicKey = DerCoder.decode(publicKey.getEncoded());
          algorithmID =
              new AlgorithmID((ASN1Object) encodedPublicKey.getComponentAt(0));
          ASN1Object publicDomainParams = algorithmID.getParameter();
          if ((publicDomainParams != null)
              && (!CryptoUtils.equalsBlock(DerCoder.encode(privateDomainParams),
              DerCoder.encode(publicDomainParams)))) {
            throw new InvalidParameterException("Different domain parameters for " + privateKey.getAlgorithm());
          }
        }
      } catch (Exception e) {
        throw new InvalidParameterException("Different domain parameters for " + privateKey.getAlgorithm());
      }
    }
  }

  /**
   * Create a key agreement key pair for the given public key.
   * Not supported provider independently; always throws a NoSuchAlgorithmException.
   *
   * @param kdAlg    Key derivation algorithm to be used.
   * @param publicKey  Publickey from recipient/originator.
   * @return  The generated originator key pair.
   * @exception NoSuchAlgorithmException      If the specified kd algorithm is not available.
   * @exception InvalidKeyException           If the public key is invalid.
   * @exception InvalidAlgorithmParameterException If the public key is invalid or an unsupported algorithm is detected.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID kdAlg, PublicKey publicKey)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // The base class cannot derive generator parameters from a public key. Every call throws.
    throw new NoSuchAlgorithmException("Cannot provider independently init key agreement key pair generator " +
        "with parameters from public key!");
  }

  /**
   * Validate a key agreement compatible key.
   *
   * @param pb  The key (e.g. DHPublicKey).
   * @throws InvalidKeyException If validation failed.
   */
  protected void validateKeyAgreementKey(PublicKey pb) throws InvalidKeyException {
    if (pb instanceof DHPublicKey) {
      validateDHPublicKey((DHPublicKey)pb);
    }
  }

  /**
   * Validate a DHPublicKey.
   *
   * @param pb  The DHPublicKey.
   * @throws InvalidKeyException If validation fails.
   */
  protected void validateDHPublicKey(DHPublicKey pb) throws InvalidKeyException {
    BigInteger y = pb.getY();
    DHParameterSpec kakey = pb.getParams();
    if (kakey == null) {
      // Missing parameters raise the unchecked InvalidParameterException, not the declared
      // InvalidKeyException.
      throw new InvalidParameterException("Cannot get parameters from DHPublicKey!");
    }
    BigInteger p = kakey.getP();
    BigInteger g = kakey.getG();

    BigInteger pMinus2 = p.subtract(TWO);
    // The public value y must lie in [2, p-2]. With p = 23, the allowed values are 2 through 21.
    // This excludes 0, 1 and p-1.
    if ((y.compareTo(TWO) < 0) || (y.compareTo(pMinus2) > 0)) {
      throw new InvalidKeyException("DH public key value out of range!");
    }
    // The same range applies to g when present. A null g is not checked.
    if (g != null) {
      if ((g.compareTo(TWO) < 0) || (g.compareTo(pMinus2) > 0)) {
        throw new InvalidKeyException("DH base generator out of range!");
      }
    }
  }

  /**
   * Returns the ASN1 representation of the originators public key.
   * SubjectPublicKeyInfo Syntax = (AlgorithmIdentifier, PublicKey):
   * <pre>
   * AlgorithmIdentifier  ::=  SEQUENCE {
   *       algorithm               OBJECT IDENTIFIER,
   *       parameters              ANY DEFINED BY algorithm OPTIONAL  }
   *
   * PublicKey ::= BIT STRING
   * </pre>
   *
   * @param publicKey The PublicKey.
   * @return The ASN1 representation of the originators public key.
   * @exception CMSException If creating the ASN1 representation of the originators public key failed.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    try {
      // The DER encoding of the key is returned as parsed ASN.1, in SubjectPublicKeyInfo form.
      return DerCoder.decode(publicKey.getEncoded());
    }
    catch (CodingException e) {
      throw new CMSException(e.toString());
    }
  }

  /**
   * Create the originators public key from its ASN1 representation.
   *
   * @param originatorPublicKey The ASN1 representation of the originators public key.
   * @return The originators public key.
   * @exception CMSException If creating the originators public key failed.
   */
  public PublicKey getOriginatorPublicKey(ASN1Object originatorPublicKey) throws CMSException {
    try {
      // The ASN.1 is re-encoded for X509EncodedKeySpec. The key factory is chosen from the
      // embedded AlgorithmIdentifier, which is component 0.
      X509EncodedKeySpec encodedKeySpec =
          new X509EncodedKeySpec(DerCoder.encode(originatorPublicKey));
      KeyFactory keyFactory =
          getKeyFactory(new AlgorithmID((ASN1Object) originatorPublicKey.getComponentAt(0)));
      return keyFactory.generatePublic(encodedKeySpec);
    }
    catch (CodingException e) {
      throw new CMSException("Cannot create originator public key: " + e.toString());
    }
    catch (NoSuchAlgorithmException e) {
      throw new CMSException("Cannot get KeyFactory: " + e.toString());
    }
    catch (InvalidKeySpecException e) {
      throw new CMSException("Invalid key encoding: " + e.toString());
    }
  }

  /**
   * Returns an AlgorithmParameters object for the given algorithm.
   *
   * @param algorithm The algorithm.
   * @return The AlgorithmParameters object for the given algorithm.
   * @exception NoSuchAlgorithmException If the given parameter is invalid.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;
    if (provider_ != null) {
      try {
        // The null name lets the AlgorithmID pick the parameter type from its own algorithm.
        parameters = algorithm.getAlgorithmParameters(null, provider_);
      } catch (Exception e) {}
    }
    if (parameters == null) {
      if (providerName_ != null) {
        try {
          parameters = algorithm.getAlgorithmParameters(null, providerName_);
        } catch (Exception e) {}
      }
      if (parameters == null) {
        parameters = algorithm.getAlgorithmParameters();
      }
    }
    return parameters;
  }

  /**
   * Returns an AlgorithmParameters object that implements the specified algorithm.
   *
   * @param algorithmID        The ID of the algorithm.
   * @param algorithmParameter The name of the algorithm.
   * @return The AlgorithmParameters object for the given algorithm and parameter.
   * @exception NoSuchAlgorithmException If the given parameter is invalid.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmID, String algorithmParameter) throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;
    if (provider_ != null) {
      try {
        parameters = algorithmID.getAlgorithmParameters(algorithmParameter, provider_);
      } catch (Exception e) {}
    }
    if (parameters == null) {
      if (providerName_ != null) {
        try {
          parameters = algorithmID.getAlgorithmParameters(algorithmParameter, providerName_);
        } catch (Exception e) {}
      }
      if (parameters == null) {
        parameters = algorithmID.getAlgorithmParameters(algorithmParameter);
      }
    }
    return parameters;
  }

  /**
   * Returns an AlgorithmParameters object for the give algorithm name.
   *
   * @param algorithm The name of the algorithm.
   * @return The AlgorithmParameters object for the given algorithm.
   * @exception NoSuchAlgorithmException If the given algorithm is invalid.
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
    AlgorithmParameters parameters = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        parameters = (AlgorithmParameters)createProviderInstance(algorithm, "AlgorithmParameters",
            (algorithmParametersClass==null) ? (algorithmParametersClass = loadClass("java.security.AlgorithmParameters")) : algorithmParametersClass, provider_);
      } catch (NoSuchMethodException e) {
        // no provider support
      } catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (parameters == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          parameters = AlgorithmParameters.getInstance(algorithm, providerName_);
        }
        catch (Exception e) {}
      }
      if (parameters == null) {
        parameters = AlgorithmParameters.getInstance(algorithm);
      }
    }
    return parameters;
  }

  /**
   * Create a parameter specification for algorithms that have parameters encoded in an AlgorithmID.
   * The default implementation returns null.
   *
   * @param algorithmID The AlgorithmID with the algorithm name and the parameter value.
   * @return The corresponding AlgorithmParameterSpec or null if not defined.
   * @exception InvalidParameterSpecException If the parameter value contained in the given AlgorithmID is invalid/missing.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algorithmID) throws InvalidParameterSpecException {
    // Callers treat null as "no parameters in the AlgorithmID" and fall back to provider defaults.
    // Subclasses override this to decode PSS and similar parameters.
    return null;
  }

  /**
   * Get a password based secret key for the given algorithm and the password.
   *
   * @param password  The user provided password.
   * @param algorithm The algorithm to derive the key for.
   * @return The generated secret key.
   * @exception InvalidKeySpecException If the password or the algorithm is invalid.
   * @exception NoSuchAlgorithmException If the key factory required for the PBE algorithm cannot be found.
   */
  public Key getPBEKey(char[] password, AlgorithmID algorithm)
          throws NoSuchAlgorithmException, InvalidKeySpecException {
    // Only the password goes into the spec. Salt and iteration count must come from the
    // algorithm's key factory or the AlgorithmID.
    PBEKeySpec keySpec = new PBEKeySpec(password);
    return getSecretKeyFactory(algorithm).generateSecret(keySpec);
  }

  /**
   * This methods is used for deriving secret keys, e.g. for use in password based
   * encryption (PBE). The key derivation function is initialized with the given
   * parameters and the key is created by the key generator of the given algorithm.
   *
   * @param password       The base password/secret for deriving.
   * @param breedingAlg    The algorithm identifier of the key derivation function.
   * @param breedingParams The key derivation function parameters.
   * @return The generated secret key.
   * @throws NoSuchAlgorithmException           if no Provider supports the specified algorithm.
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameter specification is invalid.
   */
  public Key deriveKey(char[] password, AlgorithmID breedingAlg,
                       AlgorithmParameterSpec breedingParams)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (breedingAlg == null) {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    }
    KeyGenerator keyGenerator = getKeyGenerator(breedingAlg, breedingParams);
    return keyGenerator.generateKey();
  }

  /**
   * Derives a key as {@link #deriveKey(char[], AlgorithmID, AlgorithmParameterSpec)} does, of
   * keyLength bytes where the parameters leave the length open (here the parameters decide).
   *
   * @param keyLength The length in bytes the algorithm of the derived key needs.
   */
  public Key deriveKey(char[] password, AlgorithmID breedingAlg,
                       AlgorithmParameterSpec breedingParams, int keyLength)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return deriveKey(password, breedingAlg, breedingParams);
  }

  /**
   * Returns the key size for the given key; in bits for public and private keys,
   * the length of the encoding in bytes for secret keys.
   *
   * @param key The key to get the size for.
   * @return The size of the key.
   * @exception IllegalArgumentException If the given key is not a supported type.
   */
  public int getKeyLength(Key key) {
    int keySize;
    if (key instanceof PublicKey) {
      keySize = getKeyLength((PublicKey) key);
    } else if (key instanceof PrivateKey) {
      keySize = getKeyLength((PrivateKey) key);
    } else if (key instanceof SecretKey) {
      // Unlike the public and private overloads, this counts bytes, not bits. A 128-bit AES key
      // gives 16.
      keySize = ((SecretKey)key).getEncoded().length;
    } else {
      throw new IllegalArgumentException("Unsupported key: " + key.getAlgorithm() + "(" + key.getFormat() + ")");
    }
    return keySize;
  }

  /**
   * Returns the key size in bits for the given public key.
   *
   * @param publicKey The key to get the size for.
   * @return The size of supported keys in bits.
   * @exception IllegalArgumentException If the given key is not a supported type.
   */
  public int getKeyLength(PublicKey publicKey) {
    int keySize;

    if (publicKey instanceof RSAPublicKey) {
      keySize = ((RSAPublicKey)publicKey).getModulus().bitLength();
    } else if (publicKey instanceof DHPublicKey) {
      // For DH and DSA the size is that of the prime p. Keys without parameters fail with a
      // NullPointerException. EC and other types are rejected as unsupported.
      keySize = ((DHPublicKey)publicKey).getParams().getP().bitLength();
    } else if (publicKey instanceof DSAPublicKey) {
      keySize = ((DSAPublicKey)publicKey).getParams().getP().bitLength();
    } else {
      throw new IllegalArgumentException("Unsupported public key type: " + publicKey.getAlgorithm());
    }

    return keySize;
  }

  /**
   * Returns the key size in bits for the given private key.
   *
   * @param privateKey The key to get the size for.
   * @return The size of supported keys in bits.
   * @exception IllegalArgumentException If the given key is not a supported type.
   */
  public int getKeyLength(PrivateKey privateKey) {
    int keySize;

    if (privateKey instanceof RSAPrivateKey) {
      keySize = ((RSAPrivateKey)privateKey).getModulus().bitLength();
    } else if (privateKey instanceof DHPrivateKey) {
      keySize = ((DHPrivateKey)privateKey).getParams().getP().bitLength();
    } else if (privateKey instanceof DSAPrivateKey) {
      keySize = ((DSAPrivateKey)privateKey).getParams().getP().bitLength();
    } else {
      throw new IllegalArgumentException("Unsupported private key type: " + privateKey.getAlgorithm());
    }

    return keySize;
  }

  /**
   * Get the SecureRandom to use for random generation. Defaults to
   * constructing a new SecureRandom object.
   *
   * @return The SecureRandom used for random generation.
   */
  public SecureRandom getSecureRandom() {
    SecureRandom ret = random_;
    // With no SecureRandom set, every call creates a fresh SecureRandom instance.
    if (ret == null) {
      ret = new SecureRandom();
    }
    return ret;
  }

  /**
   * Set a specific SecureRandom to use for random generation. Defaults to
   * constructing a new SecureRandom object each time if none is set.
   *
   * @param random The SecureRandom to use for random generation. If null a new
   * SecureRandom is created for each random operation.
   */
  public void setSecureRandom(SecureRandom random) {
    random_ = random;
  }

  /**
   * Convert SecurityProvider's cipher modes to javax.crypto.Cipher's mode codes.
   *
   * @param cipherMode The SecurityProvider cipher mode.
   * @return The corresponding Cipher mode code, or -1 for an unknown mode.
   */
  public static int convertCipherMode(int cipherMode) {
    switch (cipherMode) {
      case CIPHER_NONE:
        // -1 is not a valid Cipher mode. Callers must skip init for CIPHER_NONE and any unknown
        // value.
        return -1;
      case CIPHER_ENCRYPT:
        return Cipher.ENCRYPT_MODE;
      case CIPHER_DECRYPT:
        return Cipher.DECRYPT_MODE;
      case CIPHER_WRAP:
        return Cipher.WRAP_MODE;
      case CIPHER_UNWRAP:
        return Cipher.UNWRAP_MODE;
    }
    return -1;
  }

  /**
   * Get a <code>MaskGenerationAlgorithm</code> instance for the specified algorithm.
   *
   * @param algorithm The algorithm.
   * @exception NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public MaskGenerationAlgorithm getMaskGenerationAlgorithm(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    MaskGenerationAlgorithm result = null;
    if (provider_ != null) {
      try {
        result = algorithm.getMaskGenerationAlgorithmInstance(provider_);
      }
      catch (Exception e) {}
    }
    if (result == null) {
      if (providerName_ != null) {
        try {
          result = algorithm.getMaskGenerationAlgorithmInstance(providerName_);
        }
        catch (Exception e) {}
      }
      if (result == null) {
        result = algorithm.getMaskGenerationAlgorithmInstance();
      }
    }
    return result;
  }

  /**
   * Get a <code>KeyStore</code> instance for the specified type.
   *
   * @param type The keystore type to create.
   * @exception NoSuchAlgorithmException If the specified type is not available.
   * @exception KeyStoreException If the specified keystore is not available in the given provider.
   */
  public KeyStore getKeyStore(String type)
          throws NoSuchAlgorithmException, KeyStoreException {
    KeyStore keyStore = null;
    boolean bNSAExists = true;
    if (provider_ != null) {
      try {
        keyStore = (KeyStore)createProviderInstance(type, "KeyStore",
            (keyStoreClass==null) ? (keyStoreClass = loadClass("java.security.KeyStore")) : keyStoreClass, provider_);
      }
      catch (NoSuchMethodException e) {
        // no provider support
      }
      catch (Exception e) {
        bNSAExists = false;
      }
    }
    if (keyStore == null) {
      if (bNSAExists && providerName_ != null) {
        try {
          keyStore = KeyStore.getInstance(type, providerName_);
        }
        catch (Exception e) {}
      }
      if (keyStore == null) {
        keyStore = KeyStore.getInstance(type);
      }
    }
    return keyStore;
  }

  /**
   * Create MIC algs from the given string containing a comma seperated list of MIC algorithm names.
   *
   * @param micAlgs The string containing the MIC algorithms. May be null, in which case an empty array is returned.
   * @return The AlgorithmID array representing the MIC algorithms. May be empty, if the algs string did not contain a single valid algorithm name.
   */
  public AlgorithmID[] getMicAlgs(String micAlgs) {
    Vector result = new Vector();
    if (micAlgs != null) {
      // Tokens are split on commas and trimmed. Unknown names are dropped, so "SHA-256, FOO" gives
      // an array of length one.
      StringTokenizer tok = new StringTokenizer(micAlgs, ",");
      while (tok.hasMoreTokens()) {
        String name = tok.nextToken().trim();
        AlgorithmID algorithm = toAlgorithmID(name);
        if (algorithm != null) {
          result.addElement(algorithm);
        }
        //else ignore invalid micalg
      }
    }
    AlgorithmID[] micAlgArray = new AlgorithmID[result.size()];
    result.copyInto(micAlgArray);
    return micAlgArray;
  }

  /**
   * Determine the key AlgorithmID from a given PKCS#8 private key.
   *
   * @param privateKey The private key to get the algorithm for.
   * @return The key AlgorithmID for the given key.
   * @exception InvalidKeyException If the private key is invalid.
   */
  public AlgorithmID getKeyAlgorithmID(PrivateKey privateKey) throws InvalidKeyException {
    AlgorithmID algorithm = null;
    if (privateKey instanceof PrivateKeyInfo) {
      algorithm = ((PrivateKeyInfo)privateKey).getAlgorithmID();
    }
    else {
      // assume PKCS#8 encoding
      try {
        ASN1Object asn1 = new ASN1(privateKey.getEncoded()).toASN1Object();
        int numComponents = asn1.countComponents();
        // A PKCS#8 private key has three mandatory components (version, algorithm, key) plus up to
        // two optional ones. Any other count is rejected before component 1 is read as the
        // AlgorithmID.
        if (!((numComponents >= 3) && (numComponents <= 5))) {
          throw new InvalidKeyException("Key not a PKCS#8 private key. ASN.1 representation contains invalid number of components.");
        }
        algorithm = new AlgorithmID((ASN1Object)asn1.getComponentAt(1));
      }
      catch (CodingException e) {
        throw new InvalidKeyException("Cannot parse private key: " + e.getMessage());
      }
    }
    return algorithm;
  }

  /**
   * Create an AEAD AlgorithmParameterSpec according to the given algorithm and providing IV and MAC length to be used.
   * Not supported provider independently; always throws an InvalidAlgorithmParameterException.
   *
   * @param aeadAlgorithm AEAD algorithm to be used.
   * @param iv The initialization vector to be used.
   * @param macLength Length of MAC.
   * @return The spec object to be used for init of AuthCipherEngines.
   * @throws InvalidAlgorithmParameterException Always.
   */
  public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID aeadAlgorithm, byte[] iv, long macLength)
      throws InvalidAlgorithmParameterException {
    // The base class has no AEAD spec type. Both overloads always throw.
    throw new InvalidAlgorithmParameterException("Provider independent creation of AEAD parameters not supported!");
  }

  /**
   * Create an AEAD AlgorithmParameterSpec according to the given algorithm and providing IV and MAC length to be used.
   * Not supported provider independently; always throws an InvalidAlgorithmParameterException.
   *
   * @param aeadAlgorithm AEAD algorithm to be used.
   * @param iv The initialization vector to be used.
   * @param aad The additional authenticated data to be used.
   * @param macLength Length of MAC.
   * @return The spec object to be used for init of AuthCipherEngines.
   * @throws InvalidAlgorithmParameterException Always.
   */
  public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID aeadAlgorithm, byte[] iv, byte[] aad, long macLength)
          throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Provider independent creation of AEAD parameters not supported!");
  }

  /**
   * Create a GCM (Galois Counter Mode of Operation) algorithm parameter specification for the given algorithm identifier.
   *
   * @return The created AEAD algorithm parameters suitable to be used with GCM based algorithms.
   * @throws InvalidAlgorithmParameterException If the given parameters or algorithm is invalid, or if no GCM
   * parameter specification class could be found.
   */
  public AlgorithmParameterSpec generateGCMParamSpec(AlgorithmID aeadAlgorithm) throws InvalidAlgorithmParameterException {
    if (isGcmAlgorithm(aeadAlgorithm)) {
      // GCMParameterSpec is resolved by name at run time. If it is missing, the failure surfaces
      // as InvalidAlgorithmParameterException instead of a link error.
      String gcmSpecClass = "javax.crypto.spec.GCMParameterSpec";
      ASN1Object aeadParams = aeadAlgorithm.getParameter();
      try {
        AlgorithmParameterSpec params;
        if (aeadParams != null) {
          // parameters present
          AlgorithmParameters algParams = getAlgorithmParameters(aeadAlgorithm);
          // Existing parameters are decoded through AlgorithmParameters into a GCMParameterSpec.
          // Parameters are not generated here.
          params = algParams.getParameterSpec(Class.forName(gcmSpecClass).asSubclass(AlgorithmParameterSpec.class));
        } else {
          // create default parameters: 96 bit tag, random 12 byte nonce
          SecureRandom random = getSecureRandom();
          // Without parameters, a 96-bit tag and a fresh random 12-byte nonce are used. Each call
          // therefore yields a new nonce.
          byte[] nonce = new byte[12];
          random.nextBytes(nonce);
          Class[] argClasses = new Class[]{int.class,(byteArrayClass == null) ? (byteArrayClass = loadClass("[B")) : byteArrayClass};
          Constructor con = Class.forName(gcmSpecClass).getConstructor(argClasses);
          params = (AlgorithmParameterSpec) con.newInstance(new Object[]{new Integer(96), nonce});
        }
        return params;
      } catch (Exception e) {
        throw new InvalidAlgorithmParameterException("Cannot create GCM algorithm parameters: " + e.toString());
      }
    } else {
      throw new InvalidAlgorithmParameterException("No AES-GCM algorithm!");
    }
  }

  /**
   * Get an algorithm parameter specification for the given ellipticCurve.
   * The default implementation returns null.
   *
   * @param curveName The name of the curve.
   * @return The corresponding AlgorithmParameterSpec (ECParameterSpec) or null if not available.
   * @throws InvalidParameterSpecException If the parameters cannot be created.
   */
  public AlgorithmParameterSpec getEllipticCurveParameterSpec(String curveName) throws InvalidParameterSpecException {
    return null;
  }

  /**
   * Set the given authentication mac value to the given algorithm parameter spec, if it is an
   * AEADParameterSpec.
   *
   * @param params The AlgorithmParameterSpec as created from generateAEADParamSpec(...)
   * @param mac    the authentication tag value
   * @throws InvalidAlgorithmParameterException Always.
   */
  public void setAEADMac(AlgorithmParameterSpec params, byte[] mac) throws InvalidAlgorithmParameterException {
    // Always throws in the base class. Only subclasses that build AEAD specs can attach the tag.
    throw new InvalidAlgorithmParameterException("Cannot set mac value!");
  }

  /**
   * Get a copy of the AlgorithmID with the given name.
   *
   * @param algorithmName The name of the Algorithm.
   * @return The corresponding algorithm identifier, or null if unknown.
   */
  private static AlgorithmID toAlgorithmID(String algorithmName) {
    AlgorithmID result = null;
    if (algorithmName != null) {
      // Table keys are stored upper-case, so lookups are case-insensitive. Locale.US keeps the
      // mapping stable in locales with special case rules.
      String name = algorithmName.toUpperCase(Locale.US);
      result = (AlgorithmID) algorithmIds.get(name);
      if (result == null) {
        // check the registered AlgorithmIDs
        result = AlgorithmID.getAlgorithmID(name);
      }
      if (result != null) {
        // clone due to parameters
        result = (AlgorithmID) result.clone();
        if (result.equals(AlgorithmID.shake256Len)) {
          result.setParameter(new INTEGER(512)); // set default output length
        }
        else if  (result.equals(AlgorithmID.shake128Len)) {
          result.setParameter(new INTEGER(512)); // set default output length
        }
      }
    }
    return result;
  }

  /**
   * Checks, if the given algorithm implementation name is an RSA based
   *
   * @param implementationName implementation name of the algorithm
   * @param useSigMode         Specifies, if implementation names ending with "/RSA" are accepted, too.
   * @return <code>true</code>, if it is an RSA based algorithm
   */
  static boolean isRsaAlgorithm(String implementationName, boolean useSigMode) {
    boolean isRSA = implementationName.equals(SecurityProvider.IMPLEMENTATION_NAME_RSA);
    if (useSigMode && !isRSA) {
      // In signature mode, composite names ending in "/RSA" also count as RSA. For example,
      // "SHA-256/RSA" is true here but false for key transport.
      isRSA = implementationName.endsWith("/RSA");
    }
    return isRSA;
  }

  /**
   * Loads a class from class path.
   *
   * @param className the name of the class to load.
   * @return the class object
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The checked exception becomes an Error, so the lazy class fields can be filled inside
      // expressions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // Debug output is enabled only if DebugCMS reports debug mode and the field already holds true
    // at this point.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  static {
    // map the used MDs to AlgorithmIDs
    algorithmIds.put("MD5", AlgorithmID.md5);
    // All keys are upper-case to match toAlgorithmID. Names, RSA-prefixed aliases and dotted OID
    // strings all map to the same identifier.
    algorithmIds.put("RSA-MD5", AlgorithmID.md5);
    algorithmIds.put("1.2.840.113549.2.5", AlgorithmID.md5);
    algorithmIds.put("SHA", AlgorithmID.sha1);
    algorithmIds.put("SHA-1", AlgorithmID.sha1);
    algorithmIds.put("SHA1", AlgorithmID.sha1);
    algorithmIds.put("RSA-SHA1", AlgorithmID.sha1);
    algorithmIds.put("1.3.14.3.2.26", AlgorithmID.sha1);
    algorithmIds.put("1.3.14.3.2.18", AlgorithmID.sha1); // return SHA1 for this case
    algorithmIds.put("SHA-224", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("RSA-SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("2.16.840.1.101.3.4.2.4", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA-256", AlgorithmID.sha256);
    algorithmIds.put("SHA256", AlgorithmID.sha256);
    algorithmIds.put("RSA-SHA256", AlgorithmID.sha256);
    algorithmIds.put("2.16.840.1.101.3.4.2.1", AlgorithmID.sha256);
    algorithmIds.put("SHA-384", AlgorithmID.sha384);
    algorithmIds.put("SHA384", AlgorithmID.sha384);
    algorithmIds.put("RSA-SHA384", AlgorithmID.sha384);
    algorithmIds.put("2.16.840.1.101.3.4.2.2", AlgorithmID.sha384);
    algorithmIds.put("SHA-512", AlgorithmID.sha512);
    algorithmIds.put("SHA512", AlgorithmID.sha512);
    algorithmIds.put("RSA-SHA512", AlgorithmID.sha512);
    algorithmIds.put("2.16.840.1.101.3.4.2.3", AlgorithmID.sha512);
    algorithmIds.put("RIPEMD128", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD-128", AlgorithmID.ripeMd128);
    algorithmIds.put("1.3.36.3.2.2", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD160", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD-160", AlgorithmID.ripeMd160);
    algorithmIds.put("1.3.36.3.2.1", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("RIPEMD-256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("1.3.36.3.2.3", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("WHIRLPOOL", CMSAlgorithmID.whirlpool);
    algorithmIds.put("1.0.10118.3.0.55", CMSAlgorithmID.whirlpool);
    algorithmIds.put("SHAKE128", AlgorithmID.shake128);
    algorithmIds.put("SHAKE-128", AlgorithmID.shake128);
    algorithmIds.put("2.16.840.1.101.3.4.2.11", AlgorithmID.shake128);

    algorithmIds.put("SHAKE256", AlgorithmID.shake256);
    algorithmIds.put("SHAKE-256", AlgorithmID.shake256);
    algorithmIds.put("2.16.840.1.101.3.4.2.12", AlgorithmID.shake256);

    algorithmIds.put("SHAKE128-LEN", AlgorithmID.shake128Len);
    algorithmIds.put("2.16.840.1.101.3.4.2.17", AlgorithmID.shake128Len);

    algorithmIds.put("SHAKE256-LEN", AlgorithmID.shake256Len);
    algorithmIds.put("2.16.840.1.101.3.4.2.18", AlgorithmID.shake256Len);
    
  }
  
  /** 
   * The value 2, used for the DH public key range checks.
   */
  private static final BigInteger TWO = BigInteger.valueOf(2L);

}
