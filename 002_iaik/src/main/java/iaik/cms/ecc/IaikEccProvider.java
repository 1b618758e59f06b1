package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.provider.ECCProvider;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.x509.RawPublicKey;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a provider for Cryptographic Message Syntax with
 * Elliptic Curve Cryptography algorithms, using the IAIK-ECC provider.
 * 
 * The algorithms supported are ECDSA (signature) and DHSinglePass
 * (stdDH|cofactorDH, sha1kdf/sha256kdf/sha384kdf) as well as ECKA-EG
 * (ANSI-x9.63-KDF) (key agreement).
 * 
 */
public class IaikEccProvider extends IaikProvider
{

  /**
   * Diffie-Hellman Single Pass (ANSI-x9.63-KDF) (SHA-256)
   */
  public final static AlgorithmID ecka_eg_X963KDF_SHA256 = new CMSAlgorithmID(
    "0.4.0.127.0.7.1.1.5.1.1.3", "ECKA-EG", "ECDH");

  /**
   * Diffie-Hellman Single Pass (ANSI-x9.63-KDF) (SHA-384)
   */
  public final static AlgorithmID ecka_eg_X963KDF_SHA384 = new CMSAlgorithmID(
    "0.4.0.127.0.7.1.1.5.1.1.4", "ECKA-EG", "ECDH");

  /**
   * Diffie-Hellman Single Pass (ANSI-x9.63-KDF) (SHA-512)
   */
  public final static AlgorithmID ecka_eg_X963KDF_SHA512 = new CMSAlgorithmID(
    "0.4.0.127.0.7.1.1.5.1.1.5", "ECKA-EG", "ECDH");

  /**
   * Flag indicating whether the parameters of the key encryption algorithm's
   * AlgorithmIdentifier in the SharedInfo structure shall be encoded as a NULL
   * object. Default is false, which leaves the AlgorithmIdentifier as it is.
   */
  private static boolean encodeNullParameters = false;

  /**
   * Use this method to set if the parameter field of the key encryption
   * algorithm's AlgorithmIdentifier shall be encoded as DER encoded NULL
   * object. The default behavior (flag = false) is to leave the
   * AlgorithmIdentifier unchanged.
   * <p>
   * This will influence the content of the SharedInfo info structure (used for
   * createSharedKeyEncryptionKey).
   * <p>
   * 
   * @param encodeNullParameters
   *          true to encode the parameters as NULL
   */
  final public static void encodeX963KdfKeyEncryptionAlgorithmParametersAsNull(
    boolean encodeNullParameters)
  {
    // Global static setting that affects every instance and thread; it changes the SharedInfo
    // bytes, so both peers must agree on it.
    IaikEccProvider.encodeNullParameters = encodeNullParameters;
  }

  /**
   * This code tries to find a occurrence of a method in a class and invokes it,
   * simulating the behaviour of e.g. Signature.getInstance(String, Provider)
   * 
   * @param algo
   *          The algorithm name passed to the getInstance method
   * @param serviceName
   *          The name of the service to be search, e.g. "Signature"
   * @param serviceClass
   *          The service class to be involved
   * @param provider
   *          The provider passed to the getInstance method
   * @return the service generated
   * @throws NoSuchMethodException
   *           if no appropriate invocation facility could be found
   * @throws NoSuchAlgorithmException
   *           if the service could not be created
   */
  private static Object invokeGetInstance(String algo, String serviceName,
                                          Class serviceClass, Provider provider)
    throws NoSuchMethodException, NoSuchAlgorithmException
  {
    Method getInstance = null;
    Object service = null;

    try {
      getInstance = serviceClass.getDeclaredMethod("getInstance",
        new Class[] { 
          stringClass2 == null 
            ? (stringClass2 = classForName("java.lang.String"))
            : stringClass2, 
          providerClass2 == null 
            ? (providerClass2 = classForName("java.security.Provider")) 
            : providerClass2 });
    }
    catch (NoSuchMethodException e) {
      // Rethrown unchanged so that callers can tell "no such factory method" apart from an engine
      // that could not be created.
      throw e;
    }
    catch (SecurityException e) {
      throw new NoSuchMethodException(e.getMessage());
    }

    try {
      // getInstance is static, so the target passed to invoke is ignored; every failure, including
      // the algorithm missing from the provider, is reported as NoSuchAlgorithmException.
      service = getInstance.invoke(serviceClass, new Object[] { algo, provider });
    }
    catch (Exception e) {
      throw new NoSuchAlgorithmException("No " + serviceName + " available for "
        + algo + ": " + e.toString());
    }

    return service;
  }

  private Provider eccProvider = new ECCProvider();

  private String providerName;

  /**
   * Constructor
   */
  public IaikEccProvider()
  {
    this(true);
  }

  /**
   * Constructor to decide if the IAIK-ECC provider shall be added to the list
   * of security providers.
   * 
   * @param registerProvider
   *          if true the IAIK-ECC provider is registered by this constructor
   *          (like normal code) - if false it's not registered here (if code
   *          with reflections is used)
   */
  public IaikEccProvider(boolean registerProvider)
  {
    super(registerProvider);

    if (registerProvider) {
      // add the IAIK-ECC provider to the provider list (if not already
      // present)
      if (Security.getProvider("IAIK_ECC") == null) {
        // register elliptic curve crypto provider only if no such crypto
        // provider is installed
        Security.insertProviderAt(eccProvider, 1);
      }

      // Rechecked after insertion because insertProviderAt can fail silently, for example when a
      // provider of the same name already exists; construction then fails.
      if (Security.getProvider("IAIK_ECC") == null) {
        String message = "Could not add ECC provider! IAIK-ECC crypto provider not installed!";
        System.err.println(message);
        throw new RuntimeException(message);
      }

      // providerName stays null when registerProvider is false, which turns off the name-based
      // lookups that test for it.
      providerName = "IAIK_ECC";
    }
  }

  /**
   * @see iaik.cms.IaikProvider#getProviderName()
   */
  public String getProviderName()
  {
    return providerName;
  }

  /**
   * @param sigAlg
   *          Signature algorithm.
   * @param mode
   *          1 for signing, 2 for verifying
   * @param key
   *          The ECPrivateKey or the ECPublicKey to be used.
   * @return The signature engine, or null, if no such algorithm could be found
   *         by this provider.
   * @exception InvalidKeyException
   *              if the key is not known by this ECDSA provider
   * @exception NoSuchAlgorithmException
   *              if the signature is not supported
   */
  public Signature getSignature(AlgorithmID sigAlg, int mode, Key key,
                                AlgorithmParameterSpec spec)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Signature signature = null;
    // EC engines are tried first, the held provider instance and then by registered name, with
    // errors swallowed; only if both give nothing does the superclass get the request, even for EC
    // keys.
    if (isEcKey(key)) {
      if (eccProvider != null) {
        try {
          signature = sigAlg.getSignatureInstance(eccProvider);
        }
        catch (Exception ignore) {
        }
      }

      if (signature == null && providerName != null) {
        try {
          signature = sigAlg.getSignatureInstance(providerName);
        }
        catch (Exception ignore) {
        }
      }

      if (signature != null) {
        // signature engine found => initialize it
        if (mode == SIGNATURE_SIGN) {
          signature.initSign((PrivateKey) key, getSecureRandom());
        }
        else if (mode == SIGNATURE_VERIFY) {
          signature.initVerify((PublicKey) key);
        }

        if (spec != null) {
          setSignatureParameters(signature, spec);
        }
      }
    }

    if (signature == null) {
      signature = super.getSignature(sigAlg, mode, key, spec);
    }

    return signature;
  }

  /**
   * @param signatureAlgorithm
   *          The name of the signature algorithm to be performed
   * @param mode
   *          1 for signing, 2 for verifying
   * @param key
   *          The asymmetric key to be used - either an ECCPrivateKey or an
   *          ECCPublicKey, according to the mode
   * @exception InvalidKeyException
   *              if the key is not known by this provider
   * @exception NoSuchAlgorithmException
   *              if the signature algorithm is not known by this provider, or
   *              not supported by the ECDSA provider
   */
  public Signature getSignature(String signatureAlgorithm, int mode, Key key,
                                AlgorithmParameterSpec spec)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Signature signature = null;
    if (isEcKey(key)) {
      if (eccProvider != null) {
        try {
          // Reflection reaches Signature.getInstance(String, Provider); a missing algorithm shows
          // as NoSuchAlgorithmException and is not caught here, unlike NoSuchMethodException.
          signature = (Signature) invokeGetInstance(signatureAlgorithm,
            "Signature", signatureClass2 == null 
              ? (signatureClass2 = classForName("java.security.Signature"))
              : signatureClass2, eccProvider);
        }
        catch (NoSuchMethodException ignore) {
        }
      }

      if (signature == null && providerName != null) {
        try {
          signature = Signature.getInstance(signatureAlgorithm, providerName);
        }
        catch (Exception ignore) {
        }
      }

      if (signature != null) {
        // signature engine found => initialize it
        if (mode == SIGNATURE_SIGN) {
          signature.initSign((PrivateKey) key, getSecureRandom());
        }
        else if (mode == SIGNATURE_VERIFY) {
          signature.initVerify((PublicKey) key);
        }

        if (spec != null) {
          setSignatureParameters(signature, spec);
        }
      }
    }

    if (signature == null) {
      signature = super.getSignature(signatureAlgorithm, mode, key, spec);
    }

    return signature;
  }

  /**
   * Return the length of the public key parameter in bits. In case of ECC the
   * length of the public key is the length of r of the domain parameters.
   * 
   * @param key
   *          the public key
   * 
   * @return the length of the key in bits
   */
  public int getKeyLength(PublicKey key)
  {
    int keyLen;

    if (key instanceof ECPublicKey) {
      // The bit length of R in the domain parameters is reported as the key length, not the
      // encoded key size.
      keyLen = ((ECPublicKey) key).getParameter().getR().bitLength();
    }
    else {
      keyLen = super.getKeyLength(key);
    }

    return keyLen;
  }

  /**
   * Return the length of the private key parameter in bits. In case of ECC the
   * length of the private key is the length of r of the domain parameters.
   * 
   * @param key
   *          the private key
   * 
   * @return the length of the key in bits
   */
  public int getKeyLength(PrivateKey key)
  {
    int keyLen;

    if (key instanceof ECPrivateKey) {
      keyLen = ((ECPrivateKey) key).getParameter().getR().bitLength();
    }
    else {
      keyLen = super.getKeyLength(key);
    }

    return keyLen;
  }

  /**
   * Generates a ECC key pair using the domain parameters of the passed key
   * based on the Diffie-Hellman algorithm.
   * 
   * @param keyAgreementAlgorithm
   *          the AlgorithmID for the DH algorithm to use
   * @param key
   *          the public EC key that the new key pair's domain parameters shall
   *          be taken from
   * @return the created key pair
   * @exception NoSuchAlgorithmException
   *              if the requested algorithms are not supported
   * @exception InvalidKeyException
   *              if the passed key is meant for a different algorithm
   * @exception InvalidAlgorithmParameterException
   *              if the key pair generator cannot be initialized with the
   *              domain parameters
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlgorithm,
                                             PublicKey key)
    throws NoSuchAlgorithmException, InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // Convert peer's key if it's a raw key.
    PublicKey peerKey = convertPublicKey(key);
    if (peerKey instanceof ECPublicKey) {
      // create a ECDH key pair if we have a compatible ECDSA key
      ECDSAKeyPairGeneratorImpl keyPairGenerator = null;
      if (this.eccProvider != null) {
        try {
          keyPairGenerator = (ECDSAKeyPairGeneratorImpl) invokeGetInstance(
            "ECDSA", "KeyPairGenerator", keyPairGeneratorClass == null 
              ? (keyPairGeneratorClass = classForName(
                  "java.security.KeyPairGenerator")) 
              : keyPairGeneratorClass, this.eccProvider);
        }
        catch (NoSuchMethodException ignore) { }
      }

      if (keyPairGenerator == null) {
        try {
          // The cast assumes the IAIK_ECC generator class; an engine of another type fails with
          // ClassCastException.
          keyPairGenerator = (ECDSAKeyPairGeneratorImpl) (Object) KeyPairGenerator
              .getInstance("ECDSA", "IAIK_ECC");
        }
        catch (NoSuchProviderException e) {
          throw new NoSuchAlgorithmException(
            "Cannot get ECDH KeyPairGenerator: No such provider: IAIK_ECC");
        }
      }

      // Initialize with the peer's EC domain parameters.
      keyPairGenerator.initialize(((ECPublicKey) peerKey).getParameter(), 
        getSecureRandom());
      return keyPairGenerator.generateKeyPair();
    }

    return super.generateKeyAgreementKeyPair(keyAgreementAlgorithm, peerKey);
  }

  /**
   * 
   * @see iaik.cms.IaikProvider#getASN1OriginatorPublicKey(java.security.PublicKey)
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey)
    throws CMSException
  {
    ASN1Object originatorKey = null;

    if (publicKey instanceof ECPublicKey) {
      originatorKey = new ECCPublicKey(((ECPublicKey) publicKey).getW())
          .toASN1Object();
    }
    else {
      originatorKey = super.getASN1OriginatorPublicKey(publicKey);
    }

    return originatorKey;
  }

  /**
   * Get the originator public key from the ASN1Object.
   * 
   * @param originatorKeyObject
   *          The DER encodable representation of the originator public key.
   * @return The PublicKey
   * @exception CMSException
   */
  public PublicKey getOriginatorPublicKey(ASN1Object originatorKeyObject)
    throws CMSException
  {
    PublicKey pubKey = null;

    try {
      // Any failure while parsing as an EC point, including Errors, sends the object to the
      // superclass parser instead.
      pubKey = new ECCPublicKey(originatorKeyObject);
    }
    catch (Throwable t) {
      pubKey = super.getOriginatorPublicKey(originatorKeyObject);
    }

    return pubKey;
  }

  /**
   * Checks if the domain parameters of the passed EC keys are the same. For
   * any other keys the check is delegated to the default implementation.
   * 
   * @param keyEncryptionKey
   *          the key encryption key
   * @param originatorKey
   *          the originator's key
   * @exception InvalidParameterException
   *              if the parameters are different
   */
  public void checkDomainParameters(PrivateKey keyEncryptionKey,
                                    PublicKey originatorKey)
    throws InvalidParameterException
  {
    boolean compatible = (keyEncryptionKey instanceof ECPrivateKey)
      && (originatorKey instanceof ECPublicKey);

    if (compatible) {
      // compare domain parameters of peer's and our EC key
      ECDSAParameter ourParam = (ECDSAParameter) (((ECPrivateKey) keyEncryptionKey)
          .getParameter());
      ECDSAParameter peerParam = (ECDSAParameter) (((ECPublicKey) originatorKey)
          .getParameter());
      // Parameters are compared only when both sides have them; a missing set on either side
      // passes without error.
      if (ourParam != null && peerParam != null && !ourParam.equals(peerParam)) {
        throw new InvalidParameterException("Different domain parameters for ECDH!");
      }
    }
    else {
      super.checkDomainParameters(keyEncryptionKey, originatorKey);
    }
  }

  /**
   * Gets a key agreement engine initialized with the given key.
   * 
   * @param keyAgreementAlgorithm
   *          the key agreement algorithm
   * @param key
   *          the key to initialize the key agreement with
   * @param algParameterSpec
   *          optional parameters, may be null
   * @return the initialized key agreement
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  public KeyAgreement getKeyAgreement(AlgorithmID keyAgreementAlgorithm,
                                      Key key,
                                      AlgorithmParameterSpec algParameterSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException,
    NoSuchAlgorithmException
  {
    // Check if we should use the elliptic curve crypto provider.
    KeyAgreement keyAgreement = null;
    String keyAlgorithm = key.getAlgorithm();
    // The prefix test is case-sensitive here, while convertPrivateKey upper-cases with Locale.US
    // first.
    if (keyAlgorithm != null && keyAlgorithm.startsWith("EC")) {
      if (this.eccProvider != null) {
        try {
          keyAgreement = keyAgreementAlgorithm
              .getKeyAgreementInstance(this.eccProvider);
        }
        catch (Exception ignore) {
        }
      }

      if (keyAgreement == null) {
        try {
          keyAgreement = keyAgreementAlgorithm
              .getKeyAgreementInstance("IAIK_ECC");
        }
        catch (Exception ignore) {
        }
        // Last fallback to any provider with no catch, so a missing algorithm becomes the caller's
        // exception.
        if (keyAgreement == null) {
          keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance();
        }
      }

      // Initialize, with the parameters if given.
      if (algParameterSpec != null) {
        keyAgreement.init(key, algParameterSpec, getSecureRandom());
      }
      else {
        keyAgreement.init(key, getSecureRandom());
      }
    }
    else {
      keyAgreement = super.getKeyAgreement(keyAgreementAlgorithm, key, 
        algParameterSpec);
    }

    return keyAgreement;
  }

  /**
   * Common method for computing of the shared secret using the private key
   * keyEncryptionKey and the public key originatorKey using Diffie-Hellman
   * algorithm. The key agreement algorithm itself is determined by the
   * KeyAgreement algorithm (encryptionScheme).
   * 
   * @param keyAgreementAlgorithm
   *          the key agreement algorithm to be used
   * @param keyEncryptionKey
   *          the private key used for encryption
   * @param originatorKey
   *          the public key of the originator
   * @param keyEncAlgAlgorithmSpec
   *          the algorithm parameter spec from the key encryption algorithm
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   */
  public byte[] calculateSharedSecret(AlgorithmID keyAgreementAlgorithm,
                                      Key keyEncryptionKey, Key originatorKey,
                                      AlgorithmParameterSpec keyEncAlgAlgorithmSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException,
    NoSuchAlgorithmException
  {
    byte[] zz = null;

    // An originator key given as ECCPublicKey is converted to an EC public key
    if (originatorKey instanceof ECCPublicKey) {
      // The domain parameters are taken from our EC private key
      if (!(keyEncryptionKey instanceof ECPrivateKey)) {
        throw new InvalidKeyException("Private key not an ECPrivateKey!");
      }

      ECPublicKey peersPublicECDSAKey;
      try {
        ECDSAParams params = ((ECPrivateKey) keyEncryptionKey).getParameter();
        // Without domain parameters there is no curve to decode the peer point on.
        if(params == null){
          throw new InvalidKeyException("Missing parameters in Private!");
        }
        // The peer's encoded point carries no curve, so it is decoded on the curve of our own
        // private key's parameters; a point belonging to another curve surfaces as ECCException,
        // rethrown as InvalidKeyException.
        ECPoint w = new ECPoint(((ECCPublicKey) originatorKey).getEncodedPoint(), 
          params.getG().getCurve());
        peersPublicECDSAKey = new ECPublicKey(params, w);
      }
      catch (ECCException ex) {
        throw new InvalidKeyException(ex.toString());
      }

      KeyAgreement keyAgreement = null;
      if (this.eccProvider != null) {
        try {
          keyAgreement = keyAgreementAlgorithm
              .getKeyAgreementInstance(this.eccProvider);
        }
        catch (NoSuchAlgorithmException ignore) {
        }
      }

      // Lookup order is the held provider instance, then the registered "IAIK_ECC" name, then any
      // provider. The last call is not caught, so its failure reaches the caller.
      if (keyAgreement == null) {
        try {
          keyAgreement = keyAgreementAlgorithm
              .getKeyAgreementInstance("IAIK_ECC");
        }
        catch (NoSuchAlgorithmException ignore) {
        }
        if (keyAgreement == null) {
          keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance();
        }
      }

      // Initialize, with the parameters if given.
      if (keyEncAlgAlgorithmSpec != null) {
        keyAgreement.init(keyEncryptionKey, keyEncAlgAlgorithmSpec, 
          getSecureRandom());
      }
      else {
        keyAgreement.init(keyEncryptionKey, getSecureRandom());
      }

      // Single pass: one doPhase with lastPhase true, after init with our private key, so the
      // secret is ready right away.
      keyAgreement.doPhase(peersPublicECDSAKey, true);
      zz = keyAgreement.generateSecret();
    }
    else {
      zz = super.calculateSharedSecret(keyAgreementAlgorithm, keyEncryptionKey,
        originatorKey, keyEncAlgAlgorithmSpec);
    }

    return zz;
  }

  /**
   * Create the key encryption key using the key agreement algorithm.
   * 
   * @param keyAgreementAlgorithm
   * @param keyEncryptionKey
   * @param originatorKey
   * @param keyEncryptionAlgorithm
   * @param keyEncAlgKeySize
   * @param entityUserKeyingMaterial
   * @param keyEncKeySpecAlg
   *          the name of the associated key material algorithm
   * 
   * @return the created Secret Key
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   */
  public SecretKey createSharedKeyEncryptionKey(
    AlgorithmID keyAgreementAlgorithm, PrivateKey keyEncryptionKey,
    PublicKey originatorKey, AlgorithmID keyEncryptionAlgorithm,
    int keyEncAlgKeySize, byte[] entityUserKeyingMaterial, String keyEncKeySpecAlg)
    throws NoSuchAlgorithmException, InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // Try to create the EC KEK according to ANSI x9.63
    SecretKey keyEncryptionKeyObject;
    if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme)
      || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)
      || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)
      || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)
      || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)
      || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
      || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {

      // Determine message digest to use.
      String messageDigestName = "SHA-1";
      int messageDigestSize = 20;
      // SHA-1 with 20 bytes stays the default, so both sha1kdf schemes, std and cofactor, fall
      // through every branch here. Name and size must be changed together.
      if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
        messageDigestName = "SHA-256";
        messageDigestSize = 32;
      }
      else if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
        messageDigestName = "SHA-384";
        messageDigestSize = 48;
      }
      else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
        messageDigestName = "SHA-256";
        messageDigestSize = 32;
      }
      else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)) {
        messageDigestName = "SHA-384";
        messageDigestSize = 48;
      }
      else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
        messageDigestName = "SHA-512";
        messageDigestSize = 64;
      }

      // this method will also handle & convert raw ECC keys
      byte[] zz = calculateSharedSecret(keyAgreementAlgorithm,
        convertPrivateKey(keyEncryptionKey), convertPublicKey(originatorKey), 
        null);

      byte[] sharedInfo = null;
      // ECKA-EG schemes run the KDF without SharedInfo, so neither the key encryption algorithm
      // nor the user keying material affects their derived key.
      if(!(keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)) 
      && !(keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)) 
      && !(keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512))) 
      {
        sharedInfo = createSharedInfo(keyEncryptionAlgorithm, 
          entityUserKeyingMaterial, keyEncAlgKeySize);
      }

      // keyEncAlgKeySize is in bits and is divided by 8 for the KDF, so a 128-bit wrap key gives
      // 16 bytes; sizes not a multiple of 8 lose the remainder.
      byte[] keyEncryPtionKeyBytes = deriveKeyMaterial(zz, keyEncAlgKeySize / 8,
        sharedInfo, messageDigestName, messageDigestSize);

      SecretKeySpec keySpec = null;
      try {
        // A factory rejecting the raw bytes, for example because of a length rule, is not fatal;
        // the plain SecretKeySpec is then used as the key encryption key.
        keySpec = new SecretKeySpec(keyEncryPtionKeyBytes, keyEncKeySpecAlg);
        keyEncryptionKeyObject = getSecretKeyFactory(keyEncKeySpecAlg)
            .generateSecret(keySpec);
      }
      catch (InvalidKeySpecException ex) {
        // Might be raised by secret key factory because e.g. the
        // AES/RC2/RC5/... symmetric keys must have a certain length
        // ==> the KEK shall be the SecretKeySpec object
        keyEncryptionKeyObject = keySpec;
      }
    }
    else {
      // For anything else use default implementation.
      keyEncryptionKeyObject = super.createSharedKeyEncryptionKey(
        keyAgreementAlgorithm, keyEncryptionKey, originatorKey, 
        keyEncryptionAlgorithm, keyEncAlgKeySize, entityUserKeyingMaterial, 
        keyEncKeySpecAlg);
    }
    return keyEncryptionKeyObject;
  }
  
  /**
   * Get the ECParameterSpec according to the Elliptic curve name.
   * 
   * @param curveName the name of the elliptic curve
   * @return curveParam the domain parameter of the given name
   * @exception InvalidParameterSpecException
   */
  public AlgorithmParameterSpec getEllipticCurveParameterSpec(String curveName)
    throws InvalidParameterSpecException
  {
    AlgorithmParameterSpec spec;

    try {
      Class<?> factoryClass = Class
          .forName("iaik.security.ecc.parameter.ECCParameterFactory");
      // Reflection keeps the parameter factory optional at class-load time; any lookup or
      // invocation failure, including an unknown curve name, becomes
      // InvalidParameterSpecException.
      Object factory = factoryClass.getDeclaredMethod("getInstance")
          .invoke(factoryClass, null);
      spec = (AlgorithmParameterSpec) factoryClass.getDeclaredMethod(
        "getParameterByName", new Class[] { 
          stringClass2 == null
            ? (stringClass2 = classForName("java.lang.String"))
            : stringClass2 })
          .invoke(factory, new String[] { curveName });
    } catch (Exception ex) {
      throw new InvalidParameterSpecException(ex.toString());
    }

    return spec;
  }

  /**
   * Convert a Public ECC Key from RawPublicKey to ECPublicKey.
   * 
   * @param publicKey
   *          The public key.
   * @return The PublicKey.
   */
  private static PublicKey convertPublicKey(PublicKey publicKey)
  {
    try {
      if (publicKey instanceof RawPublicKey) {
        String algorithm = publicKey.getAlgorithm();
        if (algorithm != null && algorithm.startsWith("EC")) {
          // Re-parsed from the encoding; on failure the original key is returned unchanged.
          publicKey = new ECPublicKey(publicKey.getEncoded());
        }
      }
    }
    catch (Exception e) {
      // No elliptic curve public key. Do nothing
    }
    return publicKey;
  }

  /**
   * Convert a private EC Key from a general PrivateKey
   * to an ECPrivateKey.
   * 
   * @param privateKey
   *          The private key.
   * @return The PrivateKey.
   */
  private static PrivateKey convertPrivateKey(PrivateKey privateKey)
  {
    try {
      // Key is converted to an ECPrivateKey instance for the EC key agreement
      String algorithm = privateKey.getAlgorithm();
      if ((algorithm != null) && 
          (algorithm.toUpperCase(Locale.US).startsWith("EC"))
         ) 
      {
        // Any key whose algorithm begins with "EC", in any case, is re-parsed from its encoding,
        // even one that is already an ECPrivateKey.
        privateKey = new ECPrivateKey(privateKey.getEncoded());
      }
    }
    catch (Exception ignore) {
      // Conversion did not work, just go on: No elliptic curve private key
    }
    return privateKey;
  }

  /**
   * Creates a DER encoded SharedInfo structure as defined in ANSI x9.63 using
   * the keyAlgorithm, the entityUInfo and the keyDataLength. SharedInfo is
   * encoded as follows:
   * 
   * <pre>
   * ANSI-x9.63-KDF-AlgId ::= AlgorithmId
   *  SharedInfo ::= SEQUENCE {
   *  keyInfo			ANSI-x9.63-KDF-AlgId,
   *  entityUInfo 	[0] 	OCTET STRING OPTIONAL,
   *  suppPubInfo 	[2] 	OCTET STRING }
   * </pre>
   * 
   * Where the keyInfo field is the AlgorithmId for the algorithm securely
   * associated with the EC KEK key. The entityUInfo (optional) represents
   * random bits. If present, this field consists of at least 6 octets. The
   * suppPubInfo field contains the length of EC KEK.
   * 
   * @param keyAlgorithm
   *          the AlgorithmID for AES key wrap algorithm
   * @param entityUInfo
   *          Apply entityUInfo according to ANSI x9.63-KDF.
   * @param kekLength
   *          Apply the number of bits of the EC KEK key.
   * @return the SharedInfo structure in DER encoding
   * @exception NullPointerException
   */
  private static byte[] createSharedInfo(AlgorithmID keyAlgorithm,
                                         byte[] entityUInfo, int kekLength)
  {
    if (keyAlgorithm == null) {
      throw new NullPointerException(
          "Cannot create SharedInfo. Key encryption algorithm must not be null.");
    }
    if (kekLength < 0) {
      throw new IllegalArgumentException(
          "Cannot create SharedInfo. Kek length must not be negative.");
    }

    /*
     * Create the shared info field and apply keyInfo, entityUserInfo,
     * suppPubInfo
     */
    SEQUENCE sharedInfo = new SEQUENCE();

    // optionally encode the key encryption algorithm's parameters as NULL
    if (encodeNullParameters) {
      ASN1Object alg_id_param = keyAlgorithm.getParameter();
      // Only replaces parameters that are absent or not already NULL, and changes a clone, so the
      // caller's AlgorithmID keeps its own parameters.
      if (alg_id_param == null || !alg_id_param.isA(ASN.NULL)) {
        keyAlgorithm = (AlgorithmID) keyAlgorithm.clone();
        keyAlgorithm.setParameter(new NULL());
      }
    }
    
    // Component order keyInfo, [0] entityUInfo, [2] suppPubInfo follows the SharedInfo layout
    // above; both peers must encode it byte-identically or they derive different keys.
    sharedInfo.addComponent(keyAlgorithm.toASN1Object());

    // entityUserInfo
    if (entityUInfo != null) {
      // entityUInfo is added only when non-null; an empty array still yields an empty [0] OCTET
      // STRING, which changes the encoding.
      sharedInfo
        .addComponent(new CON_SPEC(0, new OCTET_STRING(entityUInfo)));
    }

    // suppPubInfo
    byte[] kekLengthInfo = new byte[4];
    // suppPubInfo holds the KEK length in bits as a 4-byte int via spreadIntsToBytes; for example
    // 128 is written from that int. This is why a negative length is refused above.
    CryptoUtils.spreadIntsToBytes(new int[] { kekLength }, 0, kekLengthInfo, 0, 1);
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(kekLengthInfo)));

    // Return the constructed octet encoding
    return DerCoder.encode(sharedInfo);
  }

  /**
   * The ANSI X9.63-KDF, shared secret (big-endian byte representation): Z,
   * Counter (32-bit big-endian representation): counter shared info:
   * SharedInfo.
   * <p>
   * For j := 1 to n do Hj := Hash (Z || Counter || [SharedInfo])
   * increment Counter End K := Truncate (H1 || ... || Hn), K=(len / 8)
   * 
   * @param z
   *          The shared secret from the DH key agreement
   * @param keydataLength
   *          The byte length of the desired key
   * @param sharedInfo
   *          The SharedInfo DER encoding, or null if private, auxiliary or
   *          additional shared data is not used (optional)
   * @param kdfAlgorithmName
   *          The KDF digest algorithm name
   * @param digestLength
   *          The KDF digest algorithm length
   * @return the derived key material of keydataLength bytes
   * @exception NoSuchAlgorithmException
   *              the required KDF algorithm is not supported by this provider
   * @exception NullPointerException
   */
  private byte[] deriveKeyMaterial(byte[] z, int keydataLength,
                                   byte[] sharedInfo, String kdfAlgorithmName,
                                   int digestLength)
    throws NoSuchAlgorithmException
  {
    if (z == null) {
      throw new NullPointerException("Shared secret (Z) must not be null.");
    }
    if (keydataLength < 0) {
      throw new IllegalArgumentException("Keydatalen must not be negative.");
    }

    int zLength = z.length;
    int sharedInfoLength = 0;
    if (sharedInfo != null) {
      sharedInfoLength = sharedInfo.length;
    }

    // get the number (n) of digest blocks needed
    int n = (keydataLength + digestLength - 1) / digestLength;
    // Sized to whole digest blocks, n = ceil(keydataLength / digestLength). Example: 16 key bytes
    // with SHA-256 (32) gives n = 1 and a 32-byte buffer; 40 key bytes with SHA-1 (20) gives n = 2
    // and 40 bytes. A keydataLength of 0 gives n = 0, no hashing and an empty key.
    byte[] tmpResult = new byte[n * digestLength];

    // Input layout is Z || 4-byte big-endian counter || SharedInfo, hashed once per block;
    // SharedInfo is left out entirely when null, as for the ECKA-EG schemes.
    byte[] input = new byte[zLength + 4 + sharedInfoLength];
    System.arraycopy(z, 0, input, 0, zLength);
    // The counter starts at 1, not 0: the three bytes before it stay zero from array creation, so
    // the counter field reads 00 00 00 01.
    input[zLength + 3] = 1;
    if (sharedInfo != null) {
      System.arraycopy(sharedInfo, 0, input, zLength + 4,
        sharedInfo.length);
    }

    /*
     * For j := 1 to n do Hj := Hash (Z || Counter || [SharedInfo]) Append Hj to
     * Temp Increment Counter End
     */
    // Result is stored in tmpResult
    MessageDigest m = getMessageDigest(kdfAlgorithmName);
    // Each pass rehashes the whole input after bumping the counter in place, so the block order
    // and the counter value per block must stay in step.
    for (int j = 0; j < n; j++) {
      byte[] r = m.digest(input);
      // Copies a full digest per block, which needs digestLength to match what the named digest
      // really returns; a larger value would overrun r.
      System.arraycopy(r, 0, tmpResult, j * digestLength, digestLength);
      // Increment the four byte counter
      incrementCounter(input, zLength, 4);
    }

    // Z and the counter buffer are wiped as soon as hashing ends, and the untruncated output after
    // the copy, so that only keyData keeps derived material.
    CriticalObject.destroy(input);

    byte[] keyData = new byte[keydataLength];
    // Truncates to the first keydataLength bytes; any tail of the last block is discarded.
    System.arraycopy(tmpResult, 0, keyData, 0, keydataLength);
    CriticalObject.destroy(tmpResult);

    return keyData;
  }

  /**
   * Increment given byte array with counter.
   * 
   * @param data
   *          The data the counter is added to.
   * @param offset
   *          The offset in data where the counter is to be added.
   * @param counterLength
   *          The length of the counter in data.
   * 
   */
  private static void incrementCounter(byte[] data, int offset, int counterLength)
  {
    // Big-endian increment from the last byte toward offset; the carry stops at the first byte
    // that does not wrap to zero. Example: 00 00 00 FF becomes 00 00 01 00. A full wrap of all
    // four bytes leaves 00 00 00 00.
    for (int j = offset + counterLength - 1; j >= offset; j--) {
      if (++data[j] != 0) {
        break;
      }
    }
  }

  /**
   * Checks if the given key is an EC key.
   * 
   * @param key
   *          The key to check or null.
   * @return true if the key algorithm starts with "EC" or "ED", or if the key
   *         is null; false otherwise.
   */
  private static boolean isEcKey(Key key)
  {
    boolean isEc = false;
    if (key != null) {
      String algorithm = key.getAlgorithm();
      if (algorithm != null
        && (algorithm.startsWith("EC") || algorithm.startsWith("ED"))) {
        isEc = true;
      }
    }
    else {
      // A null key counts as EC so that engines can be looked up before any key is known.
      isEc = true; // null is neutral
    }
    return isEc;
  }

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Reflective class lookups are expected to succeed for core classes; a failure is turned
      // into an Error, not a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // cached Class objects for the reflective lookups
  static Class stringClass2;
  static Class providerClass2;
  static Class signatureClass2;
  static Class keyPairGeneratorClass;

}
