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
import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.ECKey;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.HKDFParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.X963KDFParameterSpec;
import iaik.security.ec.ecdh.ECDHParameterSpec;
import iaik.security.ec.ecdh.EdDHParameterSpec;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.provider.ECCelerate;
import iaik.utils.CryptoUtils;
import iaik.x509.RawPublicKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

/**
 * <p>
 * This is the interface to the ECCelerate provider (ECC provider)
 * 
 */
public class ECCelerateProvider extends IaikProvider {

  /**
   * ECKA-EG ANSI X9.63 KDF SHA-256.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA256 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.5.1.1.3", "ECKA-EG", "ECDH");

  /**
   * ECKA-EG ANSI X9.63 KDF SHA-384.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA384 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.5.1.1.4", "ECKA-EG", "ECDH");

  /**
   * ECKA-EG ANSI X9.63 KDF SHA-512.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA512 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.5.1.1.5", "ECKA-EG", "ECDH");

  /**
   * Whether the parameters of the key encryption algorithm in the shared info of the key
   * agreement shall be encoded as NULL.
   */
  private static boolean x963KdfNullParams = false;

  /**
   * Switch whether the parameters of the key encryption algorithm in the key agreement
   * are encoded as NULL or absent.
   * <p>
   * By default they are absent. If an implementation requires them to be encoded as NULL,
   * this switch can be turned on.
   * 
   * @param encodeAsNull
   *          If {@code true}, the key encryption algorithm parameters will be encoded as
   *          NULL in key agreement
   */
  public static final void encodeX963KdfKeyEncryptionAlgorithmParametersAsNull(
      boolean encodeAsNull) {
    // This is a static flag, so it changes the SharedInfo encoding for every instance and every
    // thread from the next key agreement on.
    x963KdfNullParams = encodeAsNull;
  }

  /**
   * Create a new ECCelerateProvider.
   */
  public ECCelerateProvider() {
    this(true);
  }

  /**
   * Create a new ECCelerateProvider and optionally ensure that the ECCelerate provider is
   * registered.
   * 
   * @param addCryptoProvider
   *          If {@code true}, make sure that the IAIK ECCelerate crypto provider is
   *          registered.
   */
  public ECCelerateProvider(boolean addCryptoProvider) {
    if (addCryptoProvider) {
      // Registration is attempted only when the provider is missing, so an existing registration
      // is not duplicated.
      if (Security.getProvider("IAIK ECCelerate") == null) {
        ECCelerate.addAsProvider();
      }
      // This is checked again because addAsProvider may not register the provider, and later calls
      // look it up by this name.
      if (Security.getProvider("IAIK ECCelerate") == null) {
        System.err
            .println("Could not add ECC provider! IAIK ECCelerate crypto provider not installed!");
        throw new RuntimeException(
            "Could not add ECC provider! IAIK ECCelerate crypto provider not installed!");
      }
    }
  }

  /**
   * Return the name of the underlying provider.
   * 
   * @return the name of this crypto provider.
   */
  @Override
  public String getProviderName() {
    return "IAIK ECCelerate";
  }

  /**
   * Return a Signature engine for the designated algorithm and mode.
   * 
   * @param signatureAlgorithm
   *          the algorithm ID.
   * @param mode
   *          the cipher mode, i.e. sign or verify.
   * @param key
   *          the key.
   * @param parameterSpec
   *          optional parameters.
   * @return the signature engine.
   */
  @Override
  public Signature getSignature(AlgorithmID signatureAlgorithm, int mode, Key key,
      AlgorithmParameterSpec parameterSpec) throws InvalidKeyException,
      NoSuchAlgorithmException {
    Signature result = null;

    // A null key also takes this path, because isEcKey returns true for null.
    if (isEcKey(key)) {
      // try ECCelerate first...
      try {
        // Lookup failures are swallowed so that a null result falls back to the superclass below.
        result = signatureAlgorithm.getSignatureInstance(ECCelerate
            .getInstance());
      } catch (Exception e) {
        // do nothing
      }

      if (result != null) {
        // Cipher mode constants are reused to mean sign (ENCRYPT_MODE) or verify (DECRYPT_MODE);
        // any other mode leaves the engine uninitialized.
        if (mode == Cipher.ENCRYPT_MODE) {
          result.initSign((PrivateKey) key, getSecureRandom());
        } else if (mode == Cipher.DECRYPT_MODE) {
          result.initVerify((PublicKey) key);
        }

        // Parameters are applied after init, so an engine that needs them must accept them at this
        // point.
        if (parameterSpec != null) {
          setSignatureParameters(result, parameterSpec);
        }
      }
    }

    // This is reached for non-EC keys and also when ECCelerate has no engine for the algorithm.
    if (result == null) {
      // let the superclass handle this...
      result = super.getSignature(signatureAlgorithm, mode, key, parameterSpec);
    }

    return result;
  }

  /**
   * Returns a <code>Signature</code> object that implements the specified signature
   * algorithm.
   * 
   * @param algorithm
   *          the standard name of the requested algorithm.
   * @param mode
   *          the cipher mode, i.e. sign or verify.
   * @param key
   *          the signers key.
   * @param parameterSpec
   *          the algorithm parameters, may be {@code null}.
   * @return the signature engine.
   */
  @Override
  public Signature getSignature(String algorithm, int mode, Key key,
      AlgorithmParameterSpec parameterSpec) throws InvalidKeyException,
      NoSuchAlgorithmException {
    Signature result = null;

    if (isEcKey(key)) {
      // try ECCelerate first...
      try {
        // This does the same as the AlgorithmID overload, but looks the algorithm up by its
        // standard name.
        result = Signature.getInstance(algorithm, ECCelerate.getInstance());
      } catch (Exception e) {
        // do nothing
      }

      if (result != null) {
        if (mode == Cipher.ENCRYPT_MODE) {
          result.initSign((PrivateKey) key, getSecureRandom());
        } else if (mode == Cipher.DECRYPT_MODE) {
          result.initVerify((PublicKey) key);
        }

        if (parameterSpec != null) {
          setSignatureParameters(result, parameterSpec);
        }
      }
    }

    if (result == null) {
      // let the superclass handle this...
      result = super.getSignature(algorithm, mode, key, parameterSpec);
    }

    return result;
  }

  /**
   * Get the key length resp. the key size in bit.
   * 
   * @param key
   *          the key.
   * @return the key length in bit.
   */
  @Override
  public int getKeyLength(PublicKey key) {
    return computeKeyLength(key);
  }

  /**
   * Get the key length resp. the key size in bit.
   * 
   * @param key
   *          the key.
   * @return the key length in bit.
   */
  @Override
  public int getKeyLength(PrivateKey key) {
    return computeKeyLength(key);
  }

  /**
   * Compute the key length resp. the key size in bit.
   * 
   * @param key
   *          the key. EC key.
   * @return the key length in bit or the value return from the super class.
   */
  private int computeKeyLength(Key key) {
    int keyLength;
    try {
      // Names starting with ED or X (for example Ed25519 or X448) are Edwards or Montgomery keys
      // and need the Ed factory.
      String algorithm = key.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
        keyLength = EdKeyFactory.translateKey(key).getKeyLength();
      } else {
        keyLength = ECKeyFactory.translateKey(key).getKeyLength();
      }
    } catch (InvalidKeyException e) {
      // use cipher provider as fallback
      if (key instanceof PrivateKey) {
        keyLength = super.getKeyLength((PrivateKey) key);
      } else {
        keyLength = super.getKeyLength((PublicKey) key);
      }
    }
    return keyLength;
  }

  /**
   * Transform possibly a RawPublicKey to an EC public key.
   * 
   * @param publicKey
   *          the Public key either EC or RawPublicKey.
   * @return the EC public key or the passed public key, i.e. not a valid EC public key.
   */
  private static PublicKey toEcPublicKey(PublicKey publicKey) {
    PublicKey keyToUse = publicKey;
    // Only RawPublicKey is converted; any failure returns the key unchanged, so callers must still
    // check its type.
    if (publicKey instanceof RawPublicKey) {
      try {
        String algorithm = publicKey.getAlgorithm();
        if (algorithm != null) {
          // Names are matched case-sensitively here, unlike computeKeyLength, which upper-cases
          // them first.
          if (algorithm.startsWith("EC")) {
            keyToUse = new iaik.security.ec.common.ECPublicKey(publicKey.getEncoded());
          } else if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
            keyToUse = new EdPublicKey(publicKey.getEncoded());
          }
        }
      } catch (Exception e) {
        // keep the public key
      }
    }
    return keyToUse;
  }

  /**
   * Generate a key pair for the key agreement operation. The key pair has same EC domain
   * parameters as the passed public key, i.e. the passed key can either be a RawPublicKey
   * or the real key.
   * 
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   * @param publicKey
   *          the other party's public key.
   * @return the generated key-pair.
   */
  @Override
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyEncryptionAlgorithm,
      PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {

    publicKey = toEcPublicKey(publicKey);
    // A key that is still not an EC key after conversion is passed to the superclass.
    if (!(publicKey instanceof java.security.interfaces.ECPublicKey)) {
      return super.generateKeyAgreementKeyPair(keyEncryptionAlgorithm, publicKey);
    }

    Object ecParams = null;
    String ecAlgorithm = "EC";
    if (publicKey instanceof EdPublicKey) {
      // Ed and X keys need a generator named after their own algorithm; Weierstrass keys use "EC".
      ecAlgorithm = publicKey.getAlgorithm();
      ecParams = EdKeyFactory.translateKey(publicKey);
    } else {
      ecParams = ECKeyFactory.translateKey(publicKey);
    }

    KeyPairGenerator generator = null;
    try {
      // try to get an instance from ECCelerate
      generator = KeyPairGenerator.getInstance(ecAlgorithm, ECCelerate.getInstance());
    } catch (NoSuchAlgorithmException e1) {
      // try the registered provider below
    }

    // The provider-name lookup is a second try, for when the ECCelerate instance has no generator
    // for the algorithm.
    if (generator == null) {
      try {
        // try to get an instance by provider name
        generator = KeyPairGenerator.getInstance(ecAlgorithm, "IAIK ECCelerate");
      } catch (NoSuchProviderException e) {
        throw new NoSuchAlgorithmException(
            "Cannot get EC KeyPairGenerator. Provider ECCelerate not available!");
      }
    }
    // get parameters of public key to initialize the key pair generator with the same
    // parameters
    ECParameterSpec parameterSpec = ((ECKey) ecParams).getParams();
    // The generator takes the peer's domain parameters so both keys are on the same curve, and its
    // random source is sized to the security strength of the group order.
    generator.initialize(parameterSpec, secureRandomFor(parameterSpec.getOrder()));
    return generator.generateKeyPair();
  }

  /**
   * Validate the other party's key agreement public key.
   * 
   * @param staticPublicKey
   *          the static public key.
   * @throws InvalidKeyException
   *           if the public key is not a valid key.
   */
  @Override
  protected void validateKeyAgreementKey(PublicKey staticPublicKey) throws InvalidKeyException {
    double version = ECCelerate.getInstance().getVersion();
    if (staticPublicKey instanceof iaik.security.ec.common.ECPublicKey) {
      // Only older ECCelerate versions validate here; from 6.2 on, the key is not checked in this
      // method.
      if (version < 6.2) {
        iaik.security.ec.common.ECPublicKey ecPublicKey = (iaik.security.ec.common.ECPublicKey) staticPublicKey;
        if (!ecPublicKey.isValid()) {
          // check the key here for ECCelerate versions before 6.2
          throw new InvalidKeyException("Invalid public EC key!");
        }
      }
    } else if (staticPublicKey instanceof EdPublicKey) {
      if (version < 6.2) {
        EdPublicKey edPublicKey = (EdPublicKey) staticPublicKey;
        if (!edPublicKey.isValid()) {
          // check the key here for ECCelerate versions before 6.2
          throw new InvalidKeyException("Invalid public Ed key!");
        }
      }
    } else {
      // Only keys that are neither EC nor Ed are passed to the superclass for validation.
      super.validateKeyAgreementKey(staticPublicKey);
    }
  }

  /**
   * Get a secure random providing an appropriate seed based on the given order.
   * 
   * @param order
   *          the order of the ordered group of the {@code ECPrivateKey} scalar.
   * @return a new secure random instance satisfying the required security strength.
   */
  private static SecureRandom secureRandomFor(BigInteger order) {
    return SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(order));
  }

  /**
   * Get an ASN.1 representation of the originator's public key (usually an ephemeral
   * value) as required for generating the CMS ASN.1 structures.
   * 
   * @param ephemeralPublicKey
   *          the ephemeral public key
   * @return an ASN.1 representation of the ephemeral public key
   * @throws CMSException
   *           if creating the ASN.1 representation fails.
   */
  @Override
  public ASN1Object getASN1OriginatorPublicKey(PublicKey ephemeralPublicKey) throws CMSException {
    try {
      // If translation fails (for example a non-EC key), the superclass encoding is used instead.
      iaik.security.ec.common.ECPublicKey ecPublicKey = (iaik.security.ec.common.ECPublicKey) ECKeyFactory
          .translateKey(ephemeralPublicKey);
      return new ECPublicKey(ecPublicKey).toASN1Object();
    } catch (Exception ex) {
      return super.getASN1OriginatorPublicKey(ephemeralPublicKey);
    }
  }

  /**
   * Create the originator's PublicKey (usually an ephemeral public key) from its ASN.1
   * representation used in the CMS ASN.1 structures.
   * 
   * @param originatorPublicKey
   *          The originator's public key ASN.1 object
   * @return the originator's public key
   * @throws CMSException
   *           if creating the key fails
   */
  @Override
  public PublicKey getOriginatorPublicKey(ASN1Object originatorPublicKey)
      throws CMSException {
    PublicKey ephemeralPublicKey = null;
    try {
      // try to decode an EC key
      ephemeralPublicKey = new ECPublicKey(originatorPublicKey);
    } catch (Throwable ex) {
      // let the superclass handle this...
      ephemeralPublicKey = super.getOriginatorPublicKey(originatorPublicKey);
    }
    return ephemeralPublicKey;
  }

  /**
   * Check whether the domain parameters of the static keys as well as of the ephemeral
   * ones match.
   * 
   * @param encryptKey
   *          the encryption key
   * @param decryptKey
   *          the decryption key
   * @throws IllegalArgumentException
   *           if the parameters do not match.
   */
  @Override
  public void checkDomainParameters(PrivateKey encryptKey, PublicKey decryptKey)
      throws IllegalArgumentException {
    try {

      Object encryptKeyTranslated;
      String algorithm = encryptKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
        encryptKeyTranslated = EdKeyFactory.translateKey(encryptKey);
      } else {
        encryptKeyTranslated = ECKeyFactory.translateKey(encryptKey);
      }
      Object decryptKeyTranslated;
      algorithm = decryptKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
        decryptKeyTranslated = EdKeyFactory.translateKey(decryptKey);
      } else {
        decryptKeyTranslated = ECKeyFactory.translateKey(decryptKey);
      }
      ECParameterSpec encryptParams = ((ECKey) encryptKeyTranslated).getParams();
      ECParameterSpec decryptParams = ((ECKey) decryptKeyTranslated).getParams();
      // A missing parameter on either side is not treated as a mismatch.
      if (encryptParams != null && decryptParams != null && !encryptParams.equals(decryptParams)) {
        throw new IllegalArgumentException("Different domain parameters for ECDH!");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      super.checkDomainParameters(encryptKey, decryptKey);
    }
  }

  /**
   * Create a shared key-encryption key agreed upon between the originator and the
   * recipient.
   * <p>
   * This key-encryption key is used for the encryption of the content-encryption key for
   * the recipient.
   * 
   * @param keyAgreementAlgorithm
   *          the key-agreement algorithm used in this key transport
   * @param ephemeralPrivateKey
   *          the originator's ephemeral private key to be used during key agreement
   * @param recipientKey
   *          the recipient's public key
   * @param keyEncryptionAlgorithm
   *          the key-encryption algorithm for which the shared-key is generated.
   * @param kekLength
   *          the length of the KEK in bits
   * @param rawUkm
   *          the raw ASN.1 encoded User Keying Material contents
   * @param oid
   *          the object identifier of the key encryption algorithm in dotted notation
   * @return the KEK used to encrypt the content-encryption-key.
   * @throws NoSuchAlgorithmException
   *           If no implementation of the requested KeyAgreement is available.
   * @throws InvalidKeyException
   *           if a key is not a valid EC key.
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this key agreement.
   */
  @Override
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlgorithm,
      PrivateKey ephemeralPrivateKey, PublicKey recipientKey,
      AlgorithmID keyEncryptionAlgorithm, int kekLength, byte[] rawUkm, String oid)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {

    // Only the listed ECDH and ECKA-EG schemes are handled here; any other OID goes to the
    // superclass.
    if (!keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha224kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha512kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha256_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha384_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha512_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)
        && !keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha224kdf_scheme)
        && !keyAgreementAlgorithm
            .equals(AlgorithmID.dhSinglePass_cofactorDH_sha256kdf_scheme)
        && !keyAgreementAlgorithm
            .equals(AlgorithmID.dhSinglePass_cofactorDH_sha384kdf_scheme)
        && !keyAgreementAlgorithm
            .equals(AlgorithmID.dhSinglePass_cofactorDH_sha512kdf_scheme)
        && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)
        && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
        && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
      // algorithm not supported by this method, use the one provided by the super class
      return super.createSharedKeyEncryptionKey(keyAgreementAlgorithm,
          ephemeralPrivateKey, recipientKey, keyEncryptionAlgorithm, kekLength, rawUkm,
          oid);
    }

    AbstractECPrivateKey privateKey = null;
    String ecAlgorithm = null;
    String algorithm = ephemeralPrivateKey.getAlgorithm().toUpperCase(Locale.US);
    if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
      privateKey = (EdPrivateKey) EdKeyFactory //
          .translateKey(ephemeralPrivateKey);
      // A non-null ecAlgorithm marks the Edwards or Montgomery path later on; it holds the
      // upper-cased key algorithm name.
      ecAlgorithm = algorithm;
    } else {
      privateKey = (ECPrivateKey) ECKeyFactory //
          .translateKey(ephemeralPrivateKey);
    }
    ECParameterSpec parameterSpec = privateKey.getParams();

    AbstractECPublicKey publicKey = null;
    recipientKey = toEcPublicKey(recipientKey);
    // The package's own ECPublicKey carries only an encoded point, so the point is decoded on the
    // ephemeral key's curve to give both keys the same parameters.
    if (recipientKey instanceof ECPublicKey) {
      try {
        // decode point
        ECPoint w = parameterSpec.getCurve().decodePoint(
            ((ECPublicKey) recipientKey).getEncodedPoint());
        publicKey = new iaik.security.ec.common.ECPublicKey(parameterSpec, w);
      } catch (DecodingException e) {
        throw new InvalidKeyException("Error decoding ECPoint: " + e.toString(), e);
      }
    } else if (recipientKey instanceof java.security.interfaces.ECPublicKey) {
      algorithm = recipientKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.startsWith("ED") || algorithm.startsWith("X")) {
        publicKey = (AbstractECPublicKey) EdKeyFactory //
            .translateKey(recipientKey);
        // An Ed ephemeral key takes the recipient's algorithm name; an X ephemeral name is kept.
        if (ecAlgorithm != null && ecAlgorithm.startsWith("ED")) {
          ecAlgorithm = algorithm;
        }
      } else {
        publicKey = (AbstractECPublicKey) ECKeyFactory //
            .translateKey(recipientKey);
      }
    } else {
      throw new InvalidKeyException("Not an ECPublicKey!");
    }

    AlgorithmID digestAlgorithm = null;
    boolean hmac = false;

    if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha384;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha256;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha512kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha512;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha224kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha224;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha224kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha224;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha256kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha256;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha384kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha384;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha512kdf_scheme)) {
      digestAlgorithm = AlgorithmID.sha512;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha256_scheme)) {
      digestAlgorithm = AlgorithmID.sha256;
      hmac = true;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha384_scheme)) {
      digestAlgorithm = AlgorithmID.sha384;
      hmac = true;
    } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha512_scheme)) {
      digestAlgorithm = AlgorithmID.sha512;
      hmac = true;
    } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
      digestAlgorithm = AlgorithmID.sha256;
    } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)) {
      digestAlgorithm = AlgorithmID.sha384;
    } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
      digestAlgorithm = AlgorithmID.sha512;
    } else {
      // This branch is reached only by the SHA-1 schemes (std and cofactor), since the earlier
      // check rejects every other OID.
      digestAlgorithm = AlgorithmID.sha1;
    }

    byte[] sharedInfo = null;
    // For ECKA-EG the KDF gets no SharedInfo; for the other schemes it is the DER
    // ECC-CMS-SharedInfo.
    if (!keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)
        && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
        && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
      sharedInfo = buildSharedInfo(keyEncryptionAlgorithm, rawUkm, kekLength);
    }
    KDFParameterSpec kdfSpec = null;
    if (hmac) {
      // Only HKDF receives the raw UKM as a separate input; X9.63 uses it only inside SharedInfo.
      kdfSpec = new HKDFParameterSpec(digestAlgorithm, kekLength, sharedInfo, rawUkm);
    } else {
      kdfSpec = new X963KDFParameterSpec(digestAlgorithm, kekLength, sharedInfo);
    }

    KeyAgreement keyAgreement = null;
    AlgorithmParameterSpec ecParameterSpec = null;

    if (ecAlgorithm == null) {
      try {
        // try to get an instance from ECCelerate
        keyAgreement = keyAgreementAlgorithm
            .getKeyAgreementInstance(ECCelerate.getInstance());
      } catch (NoSuchAlgorithmException e) {
        // This is always true here, because the failed call did not assign keyAgreement.
        if (keyAgreement == null) {
          // try to get an instance by provider name
          keyAgreement = keyAgreementAlgorithm
              .getKeyAgreementInstance("IAIK ECCelerate");

          // try any available provider
          if (keyAgreement == null) {
            keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance();
          }
        }
      }
      ecParameterSpec = new ECDHParameterSpec(parameterSpec, kdfSpec);
    } else {
      // Edwards and Montgomery agreement is looked up only from ECCelerate, by the key's algorithm
      // name, with no fallback.
      keyAgreement = KeyAgreement.getInstance(ecAlgorithm, ECCelerate.getInstance());
      // The cast through Object is needed because the declared ECParameterSpec type is not
      // statically convertible to EdParameterSpec.
      ecParameterSpec = new EdDHParameterSpec((EdParameterSpec) (Object) parameterSpec, kdfSpec);
    }

    // initialize the key agreement
    keyAgreement.init(privateKey, ecParameterSpec);
    // This is a single phase: one doPhase with the recipient key completes the agreement.
    keyAgreement.doPhase(publicKey, true);

    SecretKey kek = //
        keyAgreement.generateSecret(oid);
    return kek;
  }

  @Override
  public AlgorithmParameterSpec getEllipticCurveParameterSpec(String curve)
      throws InvalidParameterSpecException {
    try {
      // Every lookup failure is reported as InvalidParameterSpecException, keeping only the
      // cause's text.
      return ECStandardizedParameterFactory.getParametersByName(curve);
    } catch (Exception e) {
      throw new InvalidParameterSpecException(e.toString());
    }
  }

  /**
   * Build DER encoding of {@code ECC-CMS-SharedInfo}.
   * <p>
   * The AlgorithmID for the keyEncryptionAlgorithm parameters is encoded as NULL or absent
   * as defined by {@link #x963KdfNullParams}
   * 
   * @param keyEncryptionOID
   *          the key encryption algorithm
   * @param entityUInfo
   *          the optional entity User Keying Material content (raw ASN.1 encoded
   *          UserKeyingMaterial)
   * @param keySize
   *          the bit length of the derived keying material
   * @return the DER-encoded {@code ECC-CMS-SharedInfo}.
   */
  private static byte[] buildSharedInfo(AlgorithmID keyEncryptionOID, byte[] entityUInfo,
      int keySize) {
    if (keyEncryptionOID == null) {
      throw new NullPointerException(
          "Cannot create SharedInfo. Key encryption algorithm must not be null.");
    }
    // Zero is accepted; only negative lengths are rejected.
    if (keySize < 0) {
      throw new IllegalArgumentException(
          "Cannot create SharedInfo. Kek length must not be negative.");
    }

    SEQUENCE sharedInfo = new SEQUENCE();
    AlgorithmID rfc3565Wrap = keyEncryptionOID;
    if (x963KdfNullParams) {
      ASN1Object parameterObject = keyEncryptionOID.getParameter();
      // The AlgorithmID is cloned before its parameter is set to NULL, so the caller's AlgorithmID
      // is not changed.
      if (parameterObject == null || !parameterObject.isA(ASN.NULL)) {
        rfc3565Wrap = (AlgorithmID) keyEncryptionOID.clone();
        rfc3565Wrap.setParameter(new NULL());
      }
    }
    sharedInfo.addComponent(rfc3565Wrap.toASN1Object());

    // The UKM is tagged [0] and present only when given; a null UKM omits the field.
    if (entityUInfo != null) {
      sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(entityUInfo)));
    }
    byte[] keyLength = new byte[4];
    // The KEK length in bits goes into 4 bytes; for example 256 becomes 00 00 01 00 if the
    // spreading is big-endian.
    CryptoUtils.spreadIntsToBytes(new int[] { keySize }, 0, keyLength, 0, 1);
    // The length is the mandatory [2] field.
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(keyLength)));

    return DerCoder.encode(sharedInfo);
  }

  /**
   * Check whether the passed key is an EC key.
   * 
   * @param key
   *          the key to check for.
   * @return {@code true} if the key is an instance of EC or EdDSA key or {@code null}.
   */
  private static boolean isEcKey(Key key) {
    boolean isEcKey = false;
    if (key != null) {
      // The name is upper-cased before the null check, so a key with a null algorithm throws
      // NullPointerException there.
      String algorithm = key.getAlgorithm().toUpperCase(Locale.US);
      // X25519 and X448 names are not matched, so those keys count as non-EC for signatures.
      if (algorithm != null && (algorithm.startsWith("EC") || algorithm.startsWith("ED"))) {
        isEcKey = true;
      }
    } else {
      // A null key counts as EC, so ECCelerate is tried first.
      isEcKey = true;
    }
    return isEcKey;
  }

}
