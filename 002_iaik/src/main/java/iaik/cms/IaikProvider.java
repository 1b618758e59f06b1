/*
 * Specializes the generic CMS security provider for the IAIK JCE provider, handling a set of
 * algorithm cases itself and passing every other case to the superclass. It signs and verifies
 * precomputed hashes with raw RSA engines, fills in default RSASSA-PSS parameters, and decrypts
 * RSA-transported keys. It runs ESDH and SSDH key agreement, derives PBKDF2 keys, wraps and
 * unwraps PWRI-KEK keys, and builds parameter specs for CCM, GCM, CBC-CMAC and ChaCha20-Poly1305.
 * Instances share the inherited provider name, provider object and random source, along with
 * static state: the version-check switch, the cipher factory and lazily cached Class objects. The
 * constructor registers the provider and must run before any engine lookup by name.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.CBCCMacParameterSpec;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec;
import iaik.security.cipher.GCMCMSParameterSpec;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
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
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IaikProvider extends SecurityProvider {

  /**
   * Engine names passed to getSignature. The first signs an already encoded DigestInfo, and the
   * second verifies a bare hash against a digest algorithm spec.
   */
  public static final String ALG_SIGNATURE_RAWRSA = "RawRSA";
  public static final String ALG_SIGNATURE_RAWRSASSA_PKCS1_V15 = "RawRSASSA-PKCS1-v1_5";

  /**
   * Three 0xFF bytes. XOR with them gives the complemented PWRI-KEK check value, and the first
   * byte also serves as the mask that reads the wrap length byte as unsigned.
   */
  private static final byte[] keyCheckMask = { (byte)0xFF, (byte)0xFF, (byte)0xFF };

  /**
   * Static, so one call to turnOffIAIKProviderVersionCheck affects every instance constructed
   * afterwards.
   */
  private static boolean versionCheckEnabled = true;
  /**
   * Set only when the version check runs and a provider object exists; otherwise it stays 0.0,
   * which makes verifySignatureFromHash take the superclass path for RSA.
   */
  private double providerVersion;
  private static CipherFactory cipherFactory = CipherFactory.create();

  /**
   * Class objects loaded by name on first use and then reused by every instance; classByteArray
   * ends up holding byte[].class.
   */
  static Class classRsaPssParameterSpec, classCast128ParameterSpec, classRc2ParameterSpec,
      classRc5ParameterSpec,classByteArray;

  /**
   * Constructor. Add own security provider to JVM. If the IAIK provider is not already
   * registered, it will be added. 
   */
  public IaikProvider() {
    // Registers the IAIK provider by default; pass false when registration is done elsewhere.
    this(true);
  }

  /**
   * The name and provider object are set before registration, so later engine lookups can go by
   * object or by name. If the provider is still absent after IAIK.addAsProvider, construction
   * fails with a RuntimeException. The threshold 5.4999 lets 5.5 and above pass without a warning,
   * while 5.4 gets one.
   */
  public IaikProvider(boolean addProvider) {
    providerName_ = "IAIK";
    provider_ = IAIK.getInstance();
    // add IAIK JCE security provider to security system
    if (addProvider) {
      if (Security.getProvider(providerName_) == null) {
        IAIK.addAsProvider();
      }
      if (Security.getProvider(providerName_) == null) {
        String message = "Could not add IAIK provider!"; 
        System.err.println(message);
        throw new RuntimeException(message);
      }
    }
    
    if (versionCheckEnabled && provider_ != null) {
      providerVersion = provider_.getVersion();
      if (providerVersion < 5.4999) {
        System.err.println();
        System.err
            .println("WARNING: This version of IAIK-CMS should only be used with IAIK JCE");
        System.err.println("WARNING: version 5.5 and later! You are using IAIK JCE " + 
            providerVersion + ".");
        System.err.println();
      }
    }
  }

  /**
   * An rsassaPss AlgorithmID without parameters receives defaults built from digAlg before
   * signing. The caller's object is changed in place, so it carries those parameters afterwards.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID sigAlg, AlgorithmID digAlg,
      PrivateKey sigKey, byte[] signedAttrsEncoded) throws NoSuchAlgorithmException,
      InvalidKeyException, SignatureException {
    
    if (sigAlg.equals(CMSAlgorithmID.rsassaPss) && sigAlg.getParameter() == null) {
      // set parameters
      sigAlg.setAlgorithmParameters(createPssParameters(digAlg));
    }
    return super.calculateSignatureFromSignedAttributes(sigAlg, digAlg, sigKey, signedAttrsEncoded);
  }

  /**
   * For plain RSA, the digest is wrapped in a DER DigestInfo and signed with the RawRSA engine, so
   * the given hash is not hashed a second time. PSS without parameters gets defaults from digAlg,
   * as in the signed-attributes case, and all other algorithms go to the superclass.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID sigAlg, AlgorithmID digAlg, PrivateKey sigKey,
      byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature signature = null;
    byte[] bSig;
    String sigAlgName = sigAlg.getImplementationName();
    if (isRsaAlgorithm(sigAlgName, true)) {
      DigestInfo diDigestInfo = new DigestInfo(digAlg, digest);
      byte[] diDigestInfoBytes = diDigestInfo.toByteArray();
      signature = getSignature(ALG_SIGNATURE_RAWRSA, Cipher.ENCRYPT_MODE, sigKey);
      signature.update(diDigestInfoBytes);
      bSig = signature.sign();
    }
    else {
      if (sigAlgName.equals("RSASSA-PSS") && sigAlg.getParameter() == null) {
        // set parameters
        sigAlg.setAlgorithmParameters(createPssParameters(digAlg));
      }
      bSig = super.calculateSignatureFromHash(sigAlg, digAlg, sigKey, digest);
    }
    return bSig;
  }

  /**
   * The AlgorithmID is cloned before the default PSS parameters are set, so the received signer's
   * AlgorithmID is left unchanged.
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID sigAlg, AlgorithmID digAlg,
      PublicKey sigKey, byte[] signedAttributes, byte[] signature)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    
    if (sigAlg.equals(CMSAlgorithmID.rsassaPss) && sigAlg.getParameter() == null) {
      // set parameters
      sigAlg = (AlgorithmID) sigAlg.clone();
      AlgorithmParameters param = createPssParameters(digAlg);
      sigAlg.setAlgorithmParameters(param);
    }
    return super.verifySignatureFromSignedAttributes(sigAlg, digAlg, sigKey, signedAttributes,
        signature);
  }

  public boolean verifySignatureFromHash(AlgorithmID sigAlg, AlgorithmID digAlg, PublicKey sigKey,
      byte[] digest, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException,
      SignatureException {
    boolean verified; 
    String sigAlgName = sigAlg.getImplementationName();
    if (isRsaAlgorithm(sigAlgName, true)) {
      // Only providers reporting version 4.0 or higher get the RawRSASSA-PKCS1-v1_5 engine. The
      // digest algorithm spec lets that engine check the DigestInfo around the bare hash.
      if (providerVersion >= 4.0) {
        Signature sig = getSignature(ALG_SIGNATURE_RAWRSASSA_PKCS1_V15, 
            Cipher.DECRYPT_MODE, sigKey, new RSASSAPkcs1v15ParameterSpec(digAlg));
        sig.update(digest);
        try {
          // A SignatureException from the engine, for example a malformed signature value, is
          // rethrown as InvalidSignatureValueException rather than reported as a false result.
          verified = sig.verify(signature);
        }
        catch (SignatureException e) {
          throw new InvalidSignatureValueException(e.getMessage());
        }
      }
      else {
        verified = super.verifySignatureFromHash(sigAlg, digAlg, sigKey, digest, signature);
      }
    }
    else {
      if (sigAlgName.equals("RSASSA-PSS") && sigAlg.getParameter() == null) {
        // set parameters
        sigAlg = (AlgorithmID) sigAlg.clone();
        AlgorithmParameters param = createPssParameters(digAlg);
        sigAlg.setAlgorithmParameters(param);
      }
      verified = super.verifySignatureFromHash(sigAlg, digAlg, sigKey, digest, signature);
    }
    return verified;
  }

  /**
   * Tries three lookups in turn: the provider object, then the provider name, then any installed
   * provider. Failures in the first two are ignored. In the last one, a NoSuchPaddingException
   * becomes NoSuchAlgorithmException and a NoSuchProviderException leaves the result null.
   */
  Cipher createCipherFromProvider(String keyEncAlgName, String keyEncAlgImplName)
      throws NoSuchAlgorithmException {

    Cipher cipher = null;
    if (provider_ != null) {
      try {
        cipher = cipherFactory.getCipher(keyEncAlgName, provider_);
      }
      catch (Exception ex) {
        // ignore - go on with name
      }
    }
    if (cipher == null) {
      if (providerName_ != null) {
        try {
          cipher = cipherFactory.getCipher(keyEncAlgName, providerName_);
        }
        catch (Exception ex) {
          // ignore
        }
      }
      if (cipher == null) {
        try {
          cipher = cipherFactory.getCipher(keyEncAlgName, (String) null);
        }
        catch (NoSuchPaddingException nspe) {
          throw new NoSuchAlgorithmException(nspe.toString());
        }
        catch (NoSuchProviderException nspe) {
        }
      }
    }
    return cipher;
  }

  /**
   * RSA key transport is decrypted with PKCS#1 v1.5 padding. The raw bytes are wrapped as an IAIK
   * SecretKey named keyAlgName. Parameter and block-size errors are reported as
   * InvalidKeyException, and non-RSA algorithms go to the superclass.
   */
  public SecretKey decryptKey(byte[] encnk, AlgorithmID keyEncAlg,
      PrivateKey receiverKey, String keyAlgName) 
  throws NoSuchAlgorithmException, InvalidKeyException, 
  NoSuchPaddingException, BadPaddingException {
    
    SecretKey cek;
    String keyEncAlgImplName = keyEncAlg.getImplementationName();
    if (isRsaAlgorithm(keyEncAlgImplName, false)) {
      byte[] cekBytes;
      try {
        Cipher keyCipher = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, receiverKey,
            (AlgorithmParameters) null);
        cekBytes = keyCipher.doFinal(encnk);
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
      }
      cek = new iaik.security.cipher.SecretKey(cekBytes, keyAlgName);
    }
    else {
      cek = super.decryptKey(encnk, keyEncAlg, receiverKey, keyAlgName);
    }
    return cek;
  }

  /**
   * Only ESDH and SSDH are accepted. The KEK spec carries the key encryption algorithm OID, the
   * KEK length and the user keying material (rukm) as party A info. A negative length is rejected
   * before the spec is built.
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreeAlgID, PrivateKey senderKey,
      PublicKey receiverKey, AlgorithmID keyEncAlgID, int keyEncAlgKeyLen, byte[] rukm,
      String shareKeyAlgName) throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    
    if (!keyAgreeAlgID.equals(AlgorithmID.esdhKeyAgreement)
        && !keyAgreeAlgID.equals(AlgorithmID.ssdhKeyAgreement)) {
      throw new NoSuchAlgorithmException("Key Agreement method "
          + keyAgreeAlgID.getAlgorithm().getName() + " not supported!");
    }

    if (keyEncAlgKeyLen < 0) {
      throw new InvalidKeyException(
          "Cannot create ESDHKEKParameterSpec. Kek length must not be negative.");
    }

    ESDHKEKParameterSpec kekParamSpec = new ESDHKEKParameterSpec(
        keyEncAlgID.getAlgorithm(), keyEncAlgKeyLen);
    kekParamSpec.setPartyAInfo(rukm);

    KeyAgreement keyAgreement = null;
    // SSDH is run on a clone of the ESDH identifier carrying the SSDH parameters. Any parameters
    // the engine fills in are copied back into keyAgreeAlgID, so the caller's identifier ends up
    // complete.
    if (keyAgreeAlgID.equals(AlgorithmID.ssdhKeyAgreement)) {
      // use ESDH engine
      AlgorithmID esdhAlgID = (AlgorithmID) AlgorithmID.esdhKeyAgreement.clone();
      esdhAlgID.setParameter(keyAgreeAlgID.getParameter());
      keyAgreement = getKeyAgreement(esdhAlgID, senderKey, kekParamSpec);

      if (esdhAlgID.getParameter() != null) {
        // take over parameters set by the ESDH engine
        keyAgreeAlgID.setParameter(esdhAlgID.getParameter());
      }
    }
    else {
      // use ESDH
      keyAgreement = getKeyAgreement(keyAgreeAlgID, senderKey, kekParamSpec);
    }
    // A single phase with the other party's public key, marked as the last phase, followed by
    // generating the secret under the requested algorithm name.
    keyAgreement.doPhase(receiverKey, true);
    SecretKey skek = keyAgreement.generateSecret(shareKeyAlgName);
    return skek;
  }

  /**
   * For ESDH keys, both parameter sets must be equal. If either key has no parameters, the check
   * is skipped. Other key types are checked by the superclass.
   */
  public void checkDomainParameters(PrivateKey senderKey, PublicKey receiverKey)
      throws InvalidParameterException {
    
    if (senderKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      ESDHParameterSpec senderParams = (ESDHParameterSpec) ((ESDHPrivateKey) senderKey).getParams();
      ESDHParameterSpec receiverParams = (ESDHParameterSpec) ((ESDHPublicKey) receiverKey).getParams();
      if (senderParams == null || receiverParams == null) {
        // nothing to compare
        return;
      }
      if (!senderParams.equals(receiverParams)) {
        throw new InvalidParameterException("Different domain parameters for ESDH!");
      }
    }
    else {
      super.checkDomainParameters(senderKey, receiverKey);
    }
  }

  /**
   * Generates an ephemeral pair in the same domain as the receiver's key by initializing the
   * generator with the receiver's parameters. A generator whose algorithm differs from the
   * receiver key's algorithm is rejected.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreeAlgID,
      PublicKey receiverPublicKey) throws NoSuchAlgorithmException,
      InvalidKeyException, InvalidAlgorithmParameterException {
    
    String keyAlg = receiverPublicKey.getAlgorithm();

    KeyPairGenerator keyPairGen = null;
    if (receiverPublicKey instanceof ESDHPublicKey) {

      try {
        // The InvalidKeyException for an algorithm mismatch is not caught by the handler below,
        // which catches only NoSuchAlgorithmException.
        keyPairGen = getKeyPairGenerator(keyAgreeAlgID);
        if (!keyAlg.equalsIgnoreCase(keyPairGen.getAlgorithm())) {
          throw new InvalidKeyException(
              "Public key of other party does not match do key agreement algorithm!");
        }
      }
      catch (NoSuchAlgorithmException nsae) {
        // only use ESDH if SSDH with given params not available
        if (keyAgreeAlgID.equals(AlgorithmID.ssdhKeyAgreement)) {
          try {
            // Fallback for SSDH only: if no SSDH generator exists, the ESDH generator is used. If
            // that lookup also fails, the original exception is thrown.
            keyPairGen = getKeyPairGenerator(AlgorithmID.esdhKeyAgreement);
          }
          catch (Exception ex) {
            throw nsae;
          }
        }
      }
      // we need to init the ESDH generator
      ESDHKeyPairGenerator kpg = (ESDHKeyPairGenerator) keyPairGen;
      kpg.initialize(((ESDHPublicKey) receiverPublicKey).getParams(), getSecureRandom());
      return kpg.generateKeyPair();
    }
    else if (receiverPublicKey instanceof DHPublicKey) {
      keyPairGen = getKeyPairGenerator(keyAgreeAlgID);

      if (!keyAlg.equalsIgnoreCase(keyPairGen.getAlgorithm())) {
        throw new InvalidKeyException(
            "Public key of other party does not match do key agreement algorithm!");
      }

      DHKeyPairGenerator kpg = (DHKeyPairGenerator) keyPairGen;
      kpg.initialize(((DHPublicKey) receiverPublicKey).getParams(), getSecureRandom());
      return kpg.generateKeyPair();
    }
    else {     
      throw new NoSuchAlgorithmException("No implementation for algorithm " + 
          keyAgreeAlgID.getAlgorithm().getName());
    }
  }

  /**
   * For ESDH keys, builds SEQUENCE { esdh AlgorithmID, BIT STRING } where the bit string holds the
   * DER-encoded INTEGER y. Other key types are encoded by the superclass.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    ASN1Object opk = null;
    if (publicKey instanceof ESDHPublicKey) {
      try {
        opk = new SEQUENCE();
        opk.addComponent(((AlgorithmID) AlgorithmID.esdh.clone()).toASN1Object(false));
        ASN1 pok = new ASN1(new INTEGER(((ESDHPublicKey)publicKey).getY()));
        opk.addComponent(new BIT_STRING(pok.toByteArray()));
      }
      catch (CodingException ex) {
        throw new CMSException(ex.toString());
      }      
    }
    else {
      opk = super.getASN1OriginatorPublicKey(publicKey);
    }
    return opk;
  }

  /**
   * Returns null when the identifier has no parameters or only ASN.1 NULL. PSS parameters are
   * decoded through the provider's RSASSA-PSS AlgorithmParameters, and every other identifier
   * decodes its own spec.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algID)
      throws InvalidParameterSpecException {
    AlgorithmParameterSpec params = null;
    ASN1Object algParams = algID.getParameter();
    if (algParams != null && !algParams.isA(ASN.NULL)) {
      if (algID.equals(CMSAlgorithmID.rsassaPss)) {
        try {
          params = (AlgorithmParameterSpec) getAlgorithmParameters(algID, "RSASSA-PSS")
              .getParameterSpec(classRsaPssParameterSpec == null ? 
                  (classRsaPssParameterSpec = 
                      loadClass("iaik.pkcs.pkcs1.RSAPssParameterSpec")) : classRsaPssParameterSpec);
        }
        catch (NoSuchAlgorithmException e) {
          throw new InvalidParameterSpecException(
              "No AlgorithmParameters implementation available for RSASSA-PSS");
        }
      }
      else {
        try {
          params = (AlgorithmParameterSpec) algID.getAlgorithmParameterSpec();
        }
        catch (InvalidAlgorithmParameterException e) {
          throw new InvalidParameterSpecException(e.toString());
        }
      }
    }
    return params;
  }

  /**
   * The MD5-DES PBE identifier gets a PBEKey. The two SHA-based 3DES and RC2 identifiers get a
   * PBEKeyBMP. Any other identifier goes to the superclass.
   */
  public Key getPBEKey(char[] password, AlgorithmID prfAlgID)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    if (prfAlgID.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
      return new PBEKey(password);
    }
    if (prfAlgID.equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC) ||
        prfAlgID.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
      return new PBEKeyBMP(password);
    }
    return super.getPBEKey(password, prfAlgID);
  }

  public Key deriveKey(char[] password, AlgorithmID keyDerivationFunction,
      AlgorithmParameterSpec parameterSpec) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // Convenience overload that requests a 32-byte derived key.
    return deriveKey(password, keyDerivationFunction, parameterSpec, 32);
  }

  /**
   * Only PBKDF2 is handled here. The key spec comes from one of four sources: the encoded
   * parameters, a random salt, a given PBEKeyAndParameterSpec, or a given PBEParameterSpec. Any
   * other spec type leaves pbkdf2Key null, and the work falls to the superclass's three-argument
   * deriveKey, which does not receive keyLength.
   */
  public Key deriveKey(char[] password, AlgorithmID keyDerivationFunction,
      AlgorithmParameterSpec parameterSpec, int keyLength) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    
    Key kek = null;
      
    // check key derivation algorithm
    if (keyDerivationFunction == null) {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    }

    String keyDerivationFunctionImplName = keyDerivationFunction.getImplementationName();
    if (keyDerivationFunctionImplName != null &&
        keyDerivationFunctionImplName.equalsIgnoreCase("PBKDF2")) {
      PBEKeyAndParameterSpec pbkdf2Key = null;
      ASN1Object kdfParams = keyDerivationFunction.getParameter();

      // default derived key length (the one asked for), iteration count and salt length
      int dkl = keyLength;
      // Defaults used when nothing overrides them: 1000 iterations and a 16-byte salt. The key
      // length defaults to the requested keyLength.
      int ic = 1000;
      int sl = 16;
      if (parameterSpec == null) {
        if (kdfParams != null) {
          // parse kdfParams and init spec
          try {
            // Expected layout: salt, iteration count, then up to two optional components. An
            // INTEGER among the optional ones replaces the key length, and a SEQUENCE is read as
            // the PRF AlgorithmID, which must be HMAC-SHA1.
            int ii = 0;
            int kdpc = kdfParams.countComponents();

            // first component is salt
            byte[] slt = (byte[]) kdfParams.getComponentAt(ii++).getValue();

            // next comp = iteration count
            ic = ((BigInteger) kdfParams.getComponentAt(ii++).getValue()).intValue();

            // next optional components are key length or prf 
            if (kdpc > 4) {
              // The component count is checked only after salt and iteration count are read. This
              // exception is also caught by the handler below and rewrapped with the "Invalid
              // PBKDF2 parameter encoding" prefix.
              throw new InvalidAlgorithmParameterException(
                  "Invalid PBKDF2 parameter encoding: Too many (" + kdpc + 
                  ") components. Maximum 4 allowed!");
            }
            while (ii < kdpc) {
              ASN1Object param = kdfParams.getComponentAt(ii++);
              if (param.isA(ASN.INTEGER)) {
                dkl = ((BigInteger) param.getValue()).intValue();
              }
              else if (param.isA(ASN.SEQUENCE)) {
                AlgorithmID prf = new AlgorithmID(param);
                ObjectID prfOID = prf.getAlgorithm();
                if (!prfOID.equals(AlgorithmID.hMAC_SHA1.getAlgorithm()) &&
                    !prfOID.equals(AlgorithmID.hMAC_SHA1.getAlgorithm())) {
                  throw new InvalidAlgorithmParameterException(
                      "Prf algorithm " + prfOID.getName() + " not supported for PBKDF2!");
                }
              }
            }
            // The password chars are encoded as UTF-8 bytes for the PBKDF2 key spec.
            pbkdf2Key = new PBEKeyAndParameterSpec(UTF8String
                .getUTF8EncodingFromCharArray(password), slt, ic, dkl);
          }
          catch (Exception ex) {
            throw new InvalidAlgorithmParameterException(
                "Invalid PBKDF2 parameter encoding: " + ex.toString());
          }
        }
        else {
          // create random salt
          try {
            // Example: with no spec, no encoded parameters and keyLength 32, the block below
            // encodes SEQUENCE { 16 random bytes, 1000, 32 }.
            byte[] s = new byte[sl];
            getSecureRandom().nextBytes(s);
            pbkdf2Key = new PBEKeyAndParameterSpec(UTF8String
                .getUTF8EncodingFromCharArray(password), s, ic, dkl);
          }
          catch (Exception ex) {
            throw new InvalidAlgorithmParameterException("Error encoding password: " +
                ex.toString());
          }
        }
      }
      else {
        // check type of given parameter spec
        if (parameterSpec instanceof PBEKeyAndParameterSpec) {
          // take spec as it is
          pbkdf2Key = (PBEKeyAndParameterSpec) parameterSpec;
        }
        else if (parameterSpec instanceof PBEParameterSpec) {
          // create PBEKeyAndParameterSpec from PBEParameterSpec
          PBEParameterSpec pps = (PBEParameterSpec) parameterSpec;
          // Only the salt and iteration count come from the PBEParameterSpec; the key length stays
          // at keyLength.
          byte[] s = pps.getSalt();
          ic = pps.getIterationCount();
          try {
            pbkdf2Key = new PBEKeyAndParameterSpec(
                UTF8String.getUTF8EncodingFromCharArray(password), s, ic, dkl);
          }
          catch (Exception ex) {
            throw new InvalidAlgorithmParameterException(
                "Error encoding password: " + ex.toString());
          }
        }
      }
      // When no encoded parameters exist yet, they are built from the key spec (given or with
      // random salt) and written into keyDerivationFunction, so that the recipient can repeat the
      // derivation. The PRF is not encoded, so the default applies.
      if (kdfParams == null && pbkdf2Key != null) {
        // build and set kdfParams from generated keyspec
        try {
          // When both a spec and encoded parameters are given, the spec is used for derivation and
          // the existing encoding is kept unchanged.
          kdfParams = new SEQUENCE();
          kdfParams.addComponent(new OCTET_STRING(pbkdf2Key.getSalt()));
          kdfParams.addComponent(new INTEGER(pbkdf2Key.getIterationCount()));
          kdfParams.addComponent(new INTEGER(pbkdf2Key.getDerivedKeyLength()));
          keyDerivationFunction.setParameter(kdfParams);
        }
        catch (Exception ex) {
          throw new InvalidAlgorithmParameterException("Cannot build ASN.1 parameters: "
              + ex.toString());
        }
      }
      // now create PB-KEK

      if (pbkdf2Key != null) {
        // Runs the PBKDF2 generator for keyDerivationFunction, now carrying parameters, with the
        // assembled key spec.
        kek = getKeyGenerator(keyDerivationFunction, pbkdf2Key).generateKey();
      }
    } 

    if (kek == null) {
      // ask super class
      kek = super.deriveKey(password, keyDerivationFunction, parameterSpec);
    }
    return kek;
  }

  /**
   * PWRI-KEK wrapping: builds a padded block of length byte, check value, key and random padding,
   * then encrypts it twice with the same cipher. Any other algorithm goes to the superclass. The
   * inner KEK AlgorithmID must be the parameter of keyEncAlgID.
   */
  public byte[] wrapKey(SecretKey cek, AlgorithmID keyEncAlgID, Key kek, AlgorithmParameters kekParms)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
      IllegalBlockSizeException, BadPaddingException {
    
    byte[] wrappedKey = null;
    Cipher cipher = (Cipher) null;

    if (keyEncAlgID == null) {
      throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
    }

    String keyAlgImpl = keyEncAlgID.getImplementationName();
    if (keyAlgImpl != null && keyAlgImpl.equalsIgnoreCase("PWRI-KEK")) {
      // PWRI-KEK mode
      ASN1Object kekParam = keyEncAlgID.getParameter();
      if (kekParam == null) {
        throw new InvalidAlgorithmParameterException(
         "Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
      }

      // now determine keyEncAlgoIDimplname from algid in kekParams
      AlgorithmID kekAlg = null;
      String kekCipherImplName = null;
      AlgorithmParameters kekAlgParams = null;
      try {
        // The inner identifier names the KEK cipher. Its name is forced to NoPadding, and a RAW
        // key is given the cipher's algorithm name before the cipher is initialized for
        // encryption.
        kekAlg = new AlgorithmID(kekParam);
        // get cipher implementation name
        kekCipherImplName = toKekCipherName(kekAlg);
        kekAlgParams = getAlgorithmParameters(kekAlg);
        // set algo name 
        if (kek != null) {
          applyRawAlgorithm(kek, kekAlg);
        }
        cipher = getCipher(kekCipherImplName, Cipher.ENCRYPT_MODE, kek, kekAlgParams);
      }
      catch (CodingException ex) {
        throw new InvalidAlgorithmParameterException(
            "Invalid parameter encoding: " + ex.getMessage());
      }
      catch (NoSuchAlgorithmException ex) {
        throw new NoSuchAlgorithmException(	
            "No implementation available for kek encryption algorithm "
            + kekAlg.getAlgorithm().getName() + ". " + ex.getMessage());
      }

      // Example: a 16-byte key with 8-byte blocks gives 16 + 4 = 20, rounded up to 24. When the
      // sum is already a multiple of the block size, a whole extra block is added: 12 + 4 = 16
      // with 16-byte blocks gives 32.
      int blockSize = cipher.getBlockSize();
      byte[] cekBytes = cek.getEncoded();
      int keyLenCount = cekBytes.length;

      // length byte | check value (3 bytes) | key value | padding, at least two blocks
      int wrapLen = keyLenCount + 4;
      wrapLen += blockSize - (wrapLen % blockSize);

      // Unwrapping needs at least two ciphertext blocks, because the second-to-last block serves
      // as the IV for the last one.
      if (wrapLen < 2 * blockSize) {
        wrapLen = 2 * blockSize;
      }

      // create wrap object
      byte[] toEncrypt = new byte[wrapLen];
      // Only the low eight bits of the key length fit into the length byte.
      toEncrypt[0] = (byte) keyLenCount;
      // Bytes 1 to 3 hold the complements of the first three key bytes, so the key must be at
      // least three bytes long. For example, a key starting with 0x12 gives a check byte of 0xED.
      CryptoUtils.xorBlock(keyCheckMask, 0, cekBytes, 0, toEncrypt, 1, 3);
      System.arraycopy(cekBytes, 0, toEncrypt, 4, keyLenCount);

      // zero out plain key
      CryptoUtils.zeroBlock(cekBytes);

      SecureRandom rand = getSecureRandom();
      // create padding array
      byte[] padding = new byte[wrapLen - keyLenCount - 4];
      // The remaining wrapLen - keyLen - 4 bytes are filled with random data; in the 16-byte
      // example that is 4 bytes.
      rand.nextBytes(padding);
      System.arraycopy(padding, 0, toEncrypt, 4 + keyLenCount, padding.length);

      // zero out padding
      CryptoUtils.zeroBlock(padding);

      // first encryption pass
      byte[] tMin1 = cipher.update(toEncrypt);

      // test here if IV algParams have been created
      if (kekAlgParams == null) {
        // return encoded AlgParam if some have been generated
        kekAlgParams = cipher.getParameters();
        // If the KEK identifier had no IV, the IV the cipher generated during init is written into
        // kekAlg and then into keyEncAlgID. Without this, the recipient could not decrypt.
        // Generated AlgorithmParameters are preferred, with a bare IV as an OCTET STRING as the
        // fallback.
        if (kekAlgParams != null) {
          // set parameters
          kekAlg.setAlgorithmParameters(kekAlgParams);
          keyEncAlgID.setParameter(kekAlg.toASN1Object());
        }
        else {
          // Fallback when the cipher returns no AlgorithmParameters: the bare IV is stored as an
          // OCTET STRING parameter of kekAlg.
          byte[] gAlgParams = cipher.getIV();
          if (gAlgParams != null) {
            OCTET_STRING aa = new OCTET_STRING(gAlgParams);
            kekAlg.setParameter(aa);
            keyEncAlgID.setParameter(kekAlg.toASN1Object());
          }
        }
      }

      // second encryption pass
      wrappedKey = cipher.doFinal(tMin1);
      // clear temp vars
      CryptoUtils.zeroBlock(tMin1);
    }
    else {
      wrappedKey = super.wrapKey(cek, keyEncAlgID, kek,kekParms);
    }
    return wrappedKey;
  }

  /**
   * Reverses wrapKey for PWRI-KEK. The outer layer is undone starting from the last block, the
   * inner layer is then decrypted with the KEK parameters, and the length byte and check value are
   * verified before the key is returned.
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID keyEncAlgID,
      Key kek, AlgorithmParameters kekParams, String cekAlgorithm)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    
    SecretKey cek = null;

    // check for encAlgID
    if (keyEncAlgID == null) {
      throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
    }

    String keyAlgImpl = keyEncAlgID.getImplementationName();
    if (keyAlgImpl != null && keyAlgImpl.equalsIgnoreCase("PWRI-KEK")) {
      // PWRI-KEK mode
      ASN1Object kekParam = keyEncAlgID.getParameter();
      if (kekParam == null) {
        throw new InvalidAlgorithmParameterException(
         "Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
      }

      // now determine keyEncAlgoIDimplname from algid in kekParams
      AlgorithmID kekAlg = null;
      String kekCipherImplName = null;
      AlgorithmParameters kekAlgParams = null;
      Cipher cipher = null;

      try {
        kekAlg = new AlgorithmID(kekParam);

        // get cipher implementation name
        kekCipherImplName = toKekCipherName(kekAlg);
        // The cipher is fetched uninitialized, with mode 0 and no key, because it is initialized
        // three times below with different IVs.
        if (kek != null) {
          applyRawAlgorithm(kek, kekAlg);
        }
        // get ASN.1 parameters
        kekAlgParams = getAlgorithmParameters(kekAlg);
        // cipher is initialized below
        cipher = getCipher(kekCipherImplName, 0, (Key)null,
            (AlgorithmParameters) null);
      }
      catch (CodingException ex) {
        throw new InvalidAlgorithmParameterException("Invalid parameter encoding: " +
            ex.getMessage());
      }
      catch (NoSuchAlgorithmException ex) {
        throw new NoSuchAlgorithmException("No implementation available for kek encryption algorithm " +
            kekAlg.getAlgorithm().getName() + ". " + ex.getMessage());
      }

      int blockSize = cipher.getBlockSize();
      byte[] prevBlock = new byte[blockSize];
      // Example: with 8-byte blocks, anything under 16 bytes is rejected before any decryption.
      if (wrappedKey.length < 2 * blockSize) {
        throw new InvalidKeyException("Wrapped key too short!");
      }

      // second to last block serves as iv for decrypting the last block
      System.arraycopy(wrappedKey, wrappedKey.length - (2 * blockSize), prevBlock, 0, blockSize);
      byte[] cekBytes;
      try {
        // Decrypting the last ciphertext block with the previous ciphertext block as IV gives the
        // last block of the first-pass output.
        cipher.init(Cipher.DECRYPT_MODE, kek, setIv(kekAlgParams, prevBlock));
        byte[] lastBlock = cipher.doFinal(wrappedKey, wrappedKey.length - blockSize,
            blockSize);
        // decrypted last block serves as iv for decrypting the remaining blocks
        cipher.init(Cipher.DECRYPT_MODE, kek, setIv(kekAlgParams, lastBlock));
        // In the second pass, the first-pass output's last block acted as the chaining value, so
        // using it as IV here recovers the rest of the first-pass output.
        byte[] remaining = cipher.doFinal(wrappedKey, 0, wrappedKey.length - blockSize);
        // inner layer: remaining blocks followed by the last block
        byte[] toDecrypt = new byte[remaining.length + lastBlock.length];
        // The recovered first-pass ciphertext is reassembled in order and then decrypted with the
        // original KEK parameters, giving the padded block built by wrapKey.
        System.arraycopy(remaining, 0, toDecrypt, 0, remaining.length);
        System.arraycopy(lastBlock, 0, toDecrypt, remaining.length, lastBlock.length);
        CryptoUtils.zeroBlock(remaining);
        CryptoUtils.zeroBlock(lastBlock);
        // decrypt inner layer with the kek parameters
        cipher.init(Cipher.DECRYPT_MODE, kek, kekAlgParams);
        cekBytes = cipher.doFinal(toDecrypt);
        // zero out
        CryptoUtils.zeroBlock(toDecrypt);
      }
      catch (BadPaddingException ex) {
        throw new InvalidKeyException("Cannot unwrap key: " + ex.toString());
      }
      catch (IllegalBlockSizeException ex) {
        throw new InvalidKeyException("Cannot unwrap key: " + ex.toString());
      }
      catch(InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException("Cannot set iv for kek algorithm " +
            kekAlg.getAlgorithm().getName());
      }

      // parse cekBytes: length byte | check value | key value | padding
      int keyLenCount = cekBytes[0] & keyCheckMask[0];
      // The length byte is read as unsigned, from 0 to 255, and must leave room for itself and the
      // three check bytes.
      if (keyLenCount > (cekBytes.length - 4)) {
        throw new InvalidKeyException(
            "Key Unwrap error: one byte cek len count ("+keyLenCount+") to great!");
      }
      // The check bytes are complemented back and must equal the first three key bytes at offset
      // 4; otherwise the KEK or the data is wrong.
      byte[] icv = new byte[3];
      // check key check value
      CryptoUtils.xorBlock(keyCheckMask, 0, cekBytes, 1, icv, 0, 3);
      if (!CryptoUtils.equalsBlock(icv, 0, cekBytes, 4, 3)) {
        throw new InvalidKeyException("Key Unwrap error: invalid key check value!");
      }

      byte[] keyBytes = new byte[keyLenCount];
      System.arraycopy(cekBytes, 4, keyBytes, 0, keyLenCount);
      // Only keyLenCount bytes are taken; the random padding after them is discarded.
      cek = new iaik.security.cipher.SecretKey(keyBytes, cekAlgorithm);
      // clear temp vars
      CryptoUtils.zeroBlock(keyBytes);
      CryptoUtils.zeroBlock(cekBytes);
      CryptoUtils.zeroBlock(icv);
    }
    else {
      // not PWRI-KEK
      cek = super.unwrapKey(wrappedKey, keyEncAlgID, kek, kekParams, cekAlgorithm);
    }
    return cek;
  }

  /**
   * Forces NoPadding while keeping the algorithm and mode. "DES-EDE3/CBC/PKCS5Padding" becomes
   * "DES-EDE3/CBC/NoPadding", a name already ending in NoPadding is returned unchanged, and a name
   * without "/" is rejected.
   */
  private static String toKekCipherName(AlgorithmID algID) throws NoSuchAlgorithmException {
    String implName = algID.getImplementationName();
    if (implName == null) {
      throw new NoSuchAlgorithmException();
    }
    if (implName.indexOf("/") == -1) {
      throw new NoSuchAlgorithmException(
          "Cannot get kek encryption engine without mode/padding specification.");
    }
    // check for /NoPadding suffix 
    // kek cipher must use NoPadding
    if (!implName.toUpperCase(Locale.US).endsWith("NOPADDING")) {
      // construct kekcipher name
      StringTokenizer st = new StringTokenizer(implName, "/");
      String algoName = st.nextToken();
      String algoMode = "";
      if (st.hasMoreTokens()) {
        algoMode = st.nextToken();
      }
      // A name with a single slash, such as "AES/PKCS5Padding", becomes
      // "AES/PKCS5Padding/NoPadding", because the second token is taken as the mode.
      implName = algoName + "/" + algoMode + "/" + "NoPadding";
    }
    return implName;
  }

  /**
   * Builds a spec that carries the given IV while keeping the cipher's other settings: key length
   * for CAST128/CAST5, effective key bits for RC2, and version, rounds and word size for RC5. Any
   * other name, or null algParams, gives a plain IvParameterSpec. The IV is copied before use.
   */
  public AlgorithmParameterSpec setIv(AlgorithmParameters algParams, byte[] iVec) 
      throws InvalidParameterSpecException {

    AlgorithmParameterSpec aps = null;

    // make a copy of iVec to avoid later modifications
    iVec = (byte[]) iVec.clone();
    if (algParams != null) {
      String cipherName = algParams.getAlgorithm().toUpperCase(Locale.US);
      if (cipherName.equals("CAST128") || cipherName.equals("CAST5")) {
        CAST128ParameterSpec camp = (CAST128ParameterSpec) algParams.getParameterSpec(
            (classCast128ParameterSpec == null) ? (classCast128ParameterSpec = 
                loadClass("iaik.security.cipher.CAST128ParameterSpec")) : classCast128ParameterSpec);
        if (camp != null) {
          aps = new CAST128ParameterSpec(camp.getKeyLength(), iVec);
        }
      }
      else if (cipherName.equals("RC2")) {
        RC2ParameterSpec rc2spec = (RC2ParameterSpec) algParams.getParameterSpec(
            (classRc2ParameterSpec == null) ? (classRc2ParameterSpec =
                loadClass("javax.crypto.spec.RC2ParameterSpec")) :classRc2ParameterSpec);
        if (rc2spec != null) {
          aps = new RC2ParameterSpec(rc2spec.getEffectiveKeyBits(),iVec);
        }
      }
      else if (cipherName.equals("RC5")) {
        RC5ParameterSpec rc5spec = (RC5ParameterSpec) algParams.getParameterSpec(
            (classRc5ParameterSpec == null) ? (classRc5ParameterSpec =
                loadClass("javax.crypto.spec.RC5ParameterSpec")) : classRc5ParameterSpec);
        if (rc5spec != null) {
          aps = new RC5ParameterSpec(rc5spec.getVersion(), rc5spec.getRounds(), 
              rc5spec.getWordSize(), iVec);
        }
      }
      else {
        // assume a Cipher that supports IV here !
        aps = new IvParameterSpec(iVec);
      }
    }
    if (aps == null) {
      aps = new IvParameterSpec(iVec);
    }
    return aps;
  }


  /**
   * Uses the random source set on the provider if there is one, otherwise the library default.
   */
  public SecureRandom getSecureRandom() {
    SecureRandom rand = random_;
    if (rand == null) {
      rand = SecRandom.getDefault();
    }
    return rand;
  }

  /**
   * HMAC identifiers are tried first through generateHmacKey. If that lookup fails, the superclass
   * generates the key.
   */
  public SecretKey generateKey(AlgorithmID algID, int keyLen) throws NoSuchAlgorithmException {
    SecretKey key = null;
    // create HMAC key
    if (algID.getImplementationName().toUpperCase(Locale.US).indexOf("HMAC") != -1) {
      try {
        key = generateHmacKey(algID, keyLen);
      }
      catch (NoSuchAlgorithmException ex) {
      }
    }
    if (key == null) {
      key = super.generateKey(algID, keyLen);
    }
    
    String keyAlg = key.getAlgorithm();
    if (keyAlg != null) {
      keyAlg = keyAlg.toUpperCase(Locale.US);
      if (keyAlg.equals("DESEDE") || keyAlg.equals("3DES")) {
        byte[] kv = key.getEncoded();
        // A 16-byte DESede key is widened to 24 bytes as K1 | K2 | K1, so later code always sees a
        // three-key value.
        if (kv.length == 16) {
          // must be 2-key 3DES create 3-key 3DES
          byte[] tempK = new byte[24];
          // first and second key
          System.arraycopy(kv, 0, tempK, 0, 16);
          // third is first key
          System.arraycopy(kv, 0, tempK, 16, 8);
          key = new SecretKeySpec(tempK, "DESede");
          CryptoUtils.zeroBlock(kv);
        }
      }
    }
    return key;
  }

  /**
   * Used when the AEAD identifier is built from scratch. ChaCha20-Poly1305 always gets a spec.
   * Other algorithms get one only when the identifier has no parameters: from the nonce when one
   * is given, or for CCM with a non-negative omlen when none is given. Otherwise the result is
   * null.
   */
  public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID algID, byte[] nonce, 
      long omlen) throws InvalidAlgorithmParameterException {

    if (algID == null) {
      throw new NullPointerException("Content authenticated encryption algorithm must not be null!");
    }

    AlgorithmParameterSpec aps = null;
    if (isChaCha20Poly1305Algorithm(algID)) {
      // Passes the caller's nonce as the first array. The second array is left null, so
      // createChaCha20Poly1305Spec fills it with 12 random bytes.
      aps = createChaCha20Poly1305Spec(nonce, null, null);
    }
    else {      
      try {
        // no parameters - only use provided nonce & omlen
        if (algID.getParameter() == null) {
          boolean isCCM = isCcmAlgorithm(algID);
          if (nonce != null) {            
            if (isCCM) {
              aps = new CCMCMSParameterSpec(omlen, nonce, null,null);
            }
            else if (isGcmAlgorithm(algID)) {
              aps = new GCMCMSParameterSpec(nonce, null);
            }           
            else if (isEcKeyAlgorithm(algID)) {
              // For CBC-CMAC, the given nonce is set as the spec's AAD.
              aps = createCbcCmacSpecWithAad(nonce);
            }
            else {
              // This exception is caught below and rethrown with its toString as the message.
              throw new InvalidAlgorithmParameterException(algID.getName() + " not supported!");
            }
          }
          else if (isCCM) {
            if (omlen >= 0) {
              aps = new CCMCMSParameterSpec(omlen, null, null, null);
            }
          } 
        }
      }
      catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
    }
    return aps;
  }

  /**
   * Builds the spec from encoded parameters, for example on the receiving side. For CCM, GCM and
   * CBC-CMAC, the parameters must be SEQUENCE { OCTET STRING, optional INTEGER }.
   * ChaCha20-Poly1305 takes a bare OCTET STRING. A CBC-CMAC identifier without parameters uses
   * length 16, and any other identifier without parameters returns null.
   */
  public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID algID, byte[] nonce,
      byte[] cekMac, long omlen) throws InvalidAlgorithmParameterException {
    
    AlgorithmParameterSpec aps = null;
    ASN1Object param = algID.getParameter();
    boolean isCCM = isCcmAlgorithm(algID);
    boolean isGCM = isGcmAlgorithm(algID);
    boolean isEC = isEcKeyAlgorithm(algID);
    boolean isChaCha20Poly1305 = isChaCha20Poly1305Algorithm(algID);

    if (param != null) {
   
      if (isCCM || isGCM || isEC) {
        // CCM & GCM & CBC-CMAC - spec comes from ASN.1
        String algName = algID.getName();
        int icvLen;
        byte[] icv;
        try {
          if (!param.isA(ASN.SEQUENCE)) {
            throw new InvalidAlgorithmParameterException(
               "Invalid " + algName + " parameter encoding! Expected SEQUENCE!");
          }
          int pcc = param.countComponents();
          if (pcc < 1 || pcc > 2) {
            throw new InvalidAlgorithmParameterException("Invalid number of "
                + algName + " parameter compontents (" + pcc + "). Expected 1 or 2!");
          }
          ASN1Object nonce2 = param.getComponentAt(0);
          if (!nonce2.isA(ASN.OCTET_STRING)) {
              throw new InvalidAlgorithmParameterException("Invalid nonce component of "
                  + algName + " parameter! Expected OCTET STRING!"); 
          }
          // The OCTET STRING value is passed into the specs in the icv position, while the
          // caller's nonce argument goes first.
          icv = (byte[]) nonce2.getValue();
          // default ICV length
          icvLen = (isEC) ? 16 : 12;
          // Example: a GCM SEQUENCE with one OCTET STRING yields an ICV length of 12, and a second
          // component INTEGER 16 makes it 16. CBC-CMAC defaults to 16 instead.
          if (pcc == 2) {
            ASN1Object opcc = param.getComponentAt(1);
            if (!opcc.isA(ASN.INTEGER)) {
              throw new InvalidAlgorithmParameterException("Invalid ICVlen component of "
                  + algName + " parameter! Expected INTEGER!");
            }
            icvLen = ((BigInteger) opcc.getValue()).intValue();
          }
          if (isCCM) {
            try {
              // With a MAC, the spec is built for verification from that MAC; without one, only
              // the expected tag length is recorded.
              aps = (cekMac == null)
                  ? new CCMCMSParameterSpec(omlen, nonce, icv,icvLen)
                  : new CCMCMSParameterSpec(omlen, nonce, icv, cekMac);
            }
            catch (Exception ex) {
              throw new InvalidAlgorithmParameterException("Cannot create CCM parameters: " +
                  ex.toString());
            }
          }
          else if (isGCM) {
            try {
              aps = (cekMac == null)
                  ? new GCMCMSParameterSpec(nonce, icv,icvLen)
                  : new GCMCMSParameterSpec(nonce, icv, cekMac);
            }
            catch (Exception ex) {
              throw new InvalidAlgorithmParameterException("Cannot create GCM parameters: " +
                  ex.toString());
            }
          }
          else {  
            try {
              aps = createCbcCmacSpecWithLength(nonce, icv, icvLen, cekMac);
            }
            catch (Exception ex) {
              throw new InvalidAlgorithmParameterException("Cannot create GCM parameters: " +
                  ex.toString());
            }
          }
        }
        catch (CodingException ex) {
          throw new InvalidAlgorithmParameterException("Cannot parse " + algName + 
              " parameters: " + ex.toString());
        }
      } 
      else if (isChaCha20Poly1305) {
        // CHACHA20_POLY1305
        try {
          // The encoded OCTET STRING becomes the second array of the ChaCha20-Poly1305 spec, and
          // cekMac is set on it when present.
          if (!param.isA(ASN.OCTET_STRING)) {
            throw new CMSException("Invalid ChaCha20Poly1305 parameter encoding! Expected OCTET_STRING!");
          }
          byte[] nonce2 = (byte[]) param.getValue();
          aps = createChaCha20Poly1305Spec(nonce, nonce2, cekMac);
        }
        catch (Exception ex) {
          throw new InvalidAlgorithmParameterException(
              "Cannot parse ChaCha20Poly1305 parameters: " + ex.toString()); 
        }
      }
      else {
        throw new InvalidAlgorithmParameterException(
            algID.getName() + " not supported!");
      }
    }
    else if (isEC) {
      try {
        // Unlike the parameterized branch, the second array here is null and the length is fixed
        // at 16.
        aps = createCbcCmacSpecWithLength(nonce, null, 16, cekMac);
      }
      catch (Exception ex) {
        throw new InvalidAlgorithmParameterException("Error creating CBC-CMAC parameters!");
      }
    }
    
    return aps;
  }

  /**
   * Sets the MAC on whichever of the four supported spec types is given. A null spec is ignored,
   * and any other type is rejected.
   */
  public void setAEADMac(AlgorithmParameterSpec authEncSpec, byte[] cekMac)
      throws InvalidAlgorithmParameterException {
    if (authEncSpec != null) {
      if (authEncSpec instanceof CCMCMSParameterSpec) {
        // CCM
        ((CCMCMSParameterSpec) authEncSpec).setMac(cekMac);
      }
      else if (authEncSpec instanceof GCMCMSParameterSpec) {
        ((GCMCMSParameterSpec)authEncSpec).setMac(cekMac);
      }
      else if (authEncSpec instanceof ChaCha20Poly1305CMSParameterSpec) {
        ((ChaCha20Poly1305CMSParameterSpec)authEncSpec).setMac(cekMac);
      } 
      else  if (authEncSpec instanceof CBCCMacParameterSpec) {
        ((CBCCMacParameterSpec)authEncSpec).setMac(cekMac);
      }
      else {
        throw new InvalidAlgorithmParameterException("Unsupported parameters: " + authEncSpec);
      }
    }
  }

  /**
   * Built by reflection through the (byte[], byte[]) constructor. When the second array is null,
   * it becomes 12 fresh random bytes from the global provider's random source. setMac is called
   * only when a tag is given, and any reflection or constructor failure is reported as
   * InvalidAlgorithmParameterException.
   */
  private static final AlgorithmParameterSpec createChaCha20Poly1305Spec(byte[] ckey, byte[] nonce,
      byte[] ctag) throws InvalidAlgorithmParameterException {
    if (nonce == null) {
      SecureRandom crand = SecurityProvider.getSecurityProvider().getSecureRandom();
      nonce = new byte[12];
      crand.nextBytes(nonce);
    }
    try {
      Class specClazz = Class.forName("iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec");
      AlgorithmParameterSpec aps = (AlgorithmParameterSpec) specClazz.getConstructor(
          classByteArray == null ? (classByteArray = loadClass("[B")) : classByteArray,
          classByteArray == null ? (classByteArray = loadClass("[B")) : classByteArray)
          .newInstance(ckey, nonce);
      // set mac if available
      if (ctag != null) {
        specClazz.getDeclaredMethod("setMac", classByteArray == null ? (classByteArray = 
          loadClass("[B")) : classByteArray).invoke(aps, new Object[]{ctag});
      }
      return aps;
    }
    catch (Exception ex) {
      throw new InvalidAlgorithmParameterException(ex.toString());
    }
  }

  /**
   * Creates the spec through its no-argument constructor and sets only the AAD; reflection
   * failures propagate unchanged.
   */
  private static final AlgorithmParameterSpec createCbcCmacSpecWithAad(byte[] aad) throws Exception {
    Class specClazz = Class.forName("iaik.security.cipher.CBCCMacParameterSpec");
    Object spec = specClazz.newInstance();
    specClazz.getDeclaredMethod("setAAD", classByteArray == null ? (classByteArray = 
        loadClass("[B")) : classByteArray).invoke(spec, new Object[]{aad});
    return (AlgorithmParameterSpec) spec;
  }

  /**
   * Uses the (byte[], int) constructor when no MAC is given and the (byte[], byte[]) constructor
   * otherwise. The AAD is set only when it is non-null.
   */
  private static final AlgorithmParameterSpec createCbcCmacSpecWithLength(byte[] aad, byte[] nonce,
      int blockLen, byte[] mac) throws Exception {
    Class specClazz = Class.forName("iaik.security.cipher.CBCCMacParameterSpec");
    AlgorithmParameterSpec spec;
    if (mac == null) {
      spec = (AlgorithmParameterSpec) specClazz.getConstructor(classByteArray == null ? (classByteArray = 
          loadClass("[B")) : classByteArray, int.class).newInstance(nonce, new Integer(blockLen));
    }
    else {
      spec = (AlgorithmParameterSpec) specClazz.getConstructor(classByteArray == null ? (classByteArray = 
          loadClass("[B")) : classByteArray, classByteArray == null ? (classByteArray = 
          loadClass("[B")) : classByteArray).newInstance(nonce, mac);
    }
    if (aad != null) {
      specClazz.getDeclaredMethod("setAAD", classByteArray == null ? (classByteArray = 
          loadClass("[B")) : classByteArray).invoke(spec, new Object[]{aad});
    }
    return spec;
  }

  private SecretKey generateHmacKey(AlgorithmID keyRapAlgID, int keyLen) 
      throws NoSuchAlgorithmException {
      
    // Converts bytes to bits, so 32 becomes 256; zero or a negative value is passed on unchanged.
    if (keyLen > 0) {
      // key length given in bytes, generator expects bits
      keyLen *= 8;
    }
    return getKeyGenerator(keyRapAlgID, keyLen).generateKey();
  }

  /**
   * The check runs in the constructor, so instances created before this call keep their recorded
   * version.
   */
  public static void turnOffIAIKProviderVersionCheck() {	
    versionCheckEnabled = false;
  }

  /**
   * Changes the given key in place: an IAIK SecretKey whose algorithm is null or "RAW" takes the
   * raw implementation name of algID. Any failure is ignored, and the same key object is returned.
   */
  static Key applyRawAlgorithm(Key key, AlgorithmID algID) {
    // set algorithm name of raw keys from the algorithm id
    if (key != null) {
      String keyAlg = key.getAlgorithm();
      if (keyAlg == null || keyAlg.equalsIgnoreCase("RAW"))  {
        if (key instanceof iaik.security.cipher.SecretKey) {
          try {
            String algNameFromID = algID.getRawImplementationName();
            if (algNameFromID != null) {
              ((iaik.security.cipher.SecretKey) key).setAlgorithm(algNameFromID);
            }
          }
          catch (Exception ex) {
          }
        }
      }
    } 
    return key;
  }

  /**
   * A null digAlg yields the spec's defaults. Otherwise, the hash, MGF1 over the same hash and a
   * salt length are all derived from digAlg, and one MessageDigest instance is shared by the PSS
   * and MGF1 engines.
   */
  private AlgorithmParameters createPssParameters(AlgorithmID digAlg) throws NoSuchAlgorithmException {
    AlgorithmParameters params = null;

    RSAPssParameterSpec pssSpec;
    if (digAlg == null) {
      pssSpec = new RSAPssParameterSpec();      
    }
    else {
      // create pssSpec from digAlg
      // create default mgfID 
      AlgorithmID mgfAlgID = (AlgorithmID) AlgorithmID.mgf1.clone();
      mgfAlgID.setParameter(digAlg.toASN1Object());
      // The salt length is whatever Util.getDigestLength reports for digAlg, and 20 when it
      // reports 0.
      int slen = Util.getDigestLength(digAlg);
      if (slen == 0) {
        slen = 20;
      }
      pssSpec = new RSAPssParameterSpec(digAlg, mgfAlgID, slen);
      
      MessageDigest messageDigest = getMessageDigest(digAlg);
      pssSpec.setHashEngine(messageDigest);
      
      // init
      MaskGenerationAlgorithm mgf1 = getMaskGenerationAlgorithm(mgfAlgID);
      MGF1ParameterSpec mgf1Spec = new MGF1ParameterSpec(digAlg);
      mgf1Spec.setHashEngine(messageDigest);
      try {
        mgf1.setParameters(mgf1Spec);
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Cannot init PSS params: " + ex.toString());
      }
      pssSpec.setMGFEngine(mgf1);
    }
    try {     
      // All spec errors are reported as NoSuchAlgorithmException, so callers see a single failure
      // type.
      params = getAlgorithmParameters("RSASSA-PSS");
      params.init(pssSpec);
    }
    catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException("Cannot init PSS params: " + ex.toString());
    }

    return params;
  }

  /**
   * A missing class is turned into NoClassDefFoundError, an unchecked Error, so callers need no
   * ClassNotFoundException handling.
   */
  static Class loadClass (String className) {
    try {
      return Class.forName (className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }

}
