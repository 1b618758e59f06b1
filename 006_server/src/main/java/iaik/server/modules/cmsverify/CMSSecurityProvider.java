/*
 * Adapts the CMS library's security provider so that hashing and signature verification are done
 * by a CryptoModule instead of in-process code. A static table maps digest and signature algorithm
 * object identifiers to the names the module understands, and each hash or verify method looks
 * that name up first, turning a missing entry or an AlgorithmUnavailableException into
 * NoSuchAlgorithmException. Verification starts from the signed attributes: RSA-PSS goes straight
 * to the module under an engine name derived from its parameters, while other schemes are hashed
 * and passed to verifySignatureFromHash. Static helpers parse and compare RSA-PSS key and
 * signature parameters.
 */
package iaik.server.modules.cmsverify;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InputStreamHashEngine;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.server.modules.cmssign.MimeType;
import iaik.server.modules.crypto.AlgorithmUnavailableException;
import iaik.server.modules.crypto.CryptoModule;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.Util;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Hashtable;
import java.util.Locale;

public class CMSSecurityProvider extends IaikProvider {

  /**
   * Shared by all instances and filled once by the static initializer, keyed by an algorithm's
   * object identifier. Digest and signature OIDs live in the same table, so a lookup gives either
   * a hash name or a key algorithm name for the module.
   */
  protected static Hashtable cryptoModuleAlgorithms_;
  
  /**
   * Every hash and verification call goes through this module, so it must be set before any of
   * them is used.
   */
  protected CryptoModule cryptoModule_;

  static {
    // Registering these classes makes the CMS parser build these attribute implementations when it
    // meets their OIDs in signed attributes.
    Attribute.register(MimeType.oid, MimeType.class);
    Attribute.register(SigningCertificateV2.oid,
        SigningCertificateV2Impl.class);
    Attribute.register(ContentHintsImpl.oid, ContentHintsImpl.class);
    Attribute.register(OtherSigningCertificateImpl.oid,
        OtherSigningCertificateImpl.class);

    // Values are module algorithm names, not Java provider names.
    cryptoModuleAlgorithms_ = new Hashtable(34);
    cryptoModuleAlgorithms_.put(AlgorithmID.md2.getAlgorithm(), "MD2");
    cryptoModuleAlgorithms_.put(AlgorithmID.md5.getAlgorithm(), "MD5");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha.getAlgorithm(), "SHA-1");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha1.getAlgorithm(), "SHA-1");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha224.getAlgorithm(), "SHA-224");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha256.getAlgorithm(), "SHA-256");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha384.getAlgorithm(), "SHA-384");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha512.getAlgorithm(), "SHA-512");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_224.getAlgorithm(), "SHA3-224");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_256.getAlgorithm(), "SHA3-256");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_384.getAlgorithm(), "SHA3-384");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_512.getAlgorithm(), "SHA3-512");
    cryptoModuleAlgorithms_.put(AlgorithmID.ripeMd128.getAlgorithm(), "RIPEMD128");
    cryptoModuleAlgorithms_.put(AlgorithmID.ripeMd160.getAlgorithm(), "RIPEMD160");
    cryptoModuleAlgorithms_.put(AlgorithmID.whirlpool.getAlgorithm(), "WHIRLPOOL");
    // Bare key algorithm OIDs map to the same name as combined signature OIDs, because the digest
    // is always supplied to the module separately.
    cryptoModuleAlgorithms_.put(AlgorithmID.rsa.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.rsaEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.dsaWithSHA.getAlgorithm(), "DSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.ecdsa.getAlgorithm(), "ECDSA");

// PKCS#1 algorithms supported as combined signature algorithms
    cryptoModuleAlgorithms_.put(AlgorithmID.sha1WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha1WithRSAEncryption_.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha224WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha256WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha384WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha512WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_224WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_256WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_384WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.sha3_512WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.md2WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.md5WithRSAEncryption.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.rsaSignatureWithRipemd128.getAlgorithm(), "RSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.rsaSignatureWithRipemd160.getAlgorithm(), "RSA");
// PKCS#1 RSA-PSS algorithm (requires special treatment !)
    cryptoModuleAlgorithms_.put(AlgorithmID.rsassaPss.getAlgorithm(), "NONEwithRSAPss");
// DSA algorithm supported as combined signature algorithm
    cryptoModuleAlgorithms_.put(AlgorithmID.dsaWithSHA1.getAlgorithm(), "DSA");
    cryptoModuleAlgorithms_.put(AlgorithmID.dsa_With_SHA1.getAlgorithm(), "DSA");
// ECDSA algorithm supported as combined signature algorithm
    cryptoModuleAlgorithms_.put(AlgorithmID.ecdsa_With_SHA1.getAlgorithm(),
        "ECDSA_X962_C2TNB191V1");
    cryptoModuleAlgorithms_.put(AlgorithmID.ecdsa_With_SHA1.getAlgorithm(),
        "ECDSA");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA224.getAlgorithm(), "ECDSA"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA256.getAlgorithm(), "ECDSA");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA384.getAlgorithm(), "ECDSA"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA512.getAlgorithm(), "ECDSA");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA3_224.getAlgorithm(), "ECDSA"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA3_256.getAlgorithm(), "ECDSA");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA3_384.getAlgorithm(), "ECDSA"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_With_SHA3_512.getAlgorithm(), "ECDSA");

    // Plain ECDSA names a separate module scheme; its entries keep it apart from the X9.62-style
    // ECDSA entries above.
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_SHA1.getAlgorithm(),
        "ECDSAPlain");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_SHA224.getAlgorithm(), "ECDSAPlain");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_SHA256.getAlgorithm(), "ECDSAPlain"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_SHA384.getAlgorithm(), "ECDSAPlain");
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_SHA512.getAlgorithm(), "ECDSAPlain"); 
    cryptoModuleAlgorithms_.put(CMSAlgorithmID.ecdsa_plain_With_RIPEMD160.getAlgorithm(), "ECDSAPlain");

  }

  /**
   * Checks parameters of a RSA-PSS public key against the parameters in a
   * RSA-PSS signature algorithm parameter set.
   * 
   * @param signatureAlgorithm
   *          RSA-PSS signature algorithm parameters
   * @param publicKey
   *          the public key to compare with.
   */
  private final static boolean checkPSSKeyParams(
      AlgorithmID signatureAlgorithm, PublicKey publicKey)
      throws InvalidKeyException {

    boolean ok = false;
    // Upper-casing with a fixed locale keeps the comparison independent of the default locale.
    String keyAlgorithm = publicKey.getAlgorithm().toUpperCase(Locale.US);

    if ("RSASSA-PSS".equals(keyAlgorithm)) {
      // Compare key parameters with signature algorithm parameters
      RSAPssParameterSpec keyParams = null;
      RSAPssParameterSpec signatureParams = null;

      try {
        RSAPssPublicKey pssPublicKey = getRSAPssPublicKey(publicKey);
        keyParams = (RSAPssParameterSpec) pssPublicKey.getParams();

        // Signature parameters are only needed when the key carries its own parameters to compare
        // against.
        if (keyParams != null) {
          signatureParams = (RSAPssParameterSpec) signatureAlgorithm
              .getAlgorithmParameterSpec();
        }
      } catch (Exception e) {
      }

      // compareRSAPssParams throws InvalidKeyException on any mismatch, so this method returns
      // true whenever it returns normally.
      if (keyParams != null && signatureParams != null) {
        ok = compareRSAPssParams(signatureParams, keyParams, false);
      } else {
        ok = true;
      }
    } else {
      // not a RSA-PSS key. Just trust the signature algorithm parameters.
      ok = true;
    }

    return ok;

  }

  /**
   * Checks, in order, salt length (unless ignoreSaltLength), hash algorithm, that both mask
   * generation algorithms are MGF1, and then the MGF1 hash parameters. Throws InvalidKeyException
   * when both sets are given but differ; returns false without throwing only when either argument
   * is null.
   */
  public final static boolean compareRSAPssParams(
      RSAPssParameterSpec signatureParams, RSAPssParameterSpec keyParams,
      boolean ignoreSaltLength) throws InvalidKeyException {
    boolean ok = false;

    if (keyParams != null && signatureParams != null) {
      ok = true;

      // With ignoreSaltLength true, ok stays true here and the comparison starts at the hash
      // algorithm.
      if (!ignoreSaltLength) {
        int keySaltLength = keyParams.getSaltLength();
        int sigAlgIdSaltLengh = signatureParams.getSaltLength();
        ok = (sigAlgIdSaltLengh == keySaltLength);
      }

      if (ok) {
        ok = keyParams.getHashAlgorithm().equals(
            signatureParams.getHashAlgorithm());
        if (ok) {
          AlgorithmID keyMgf = keyParams.getMaskGenAlgorithm();
          AlgorithmID signatureMgf = signatureParams.getMaskGenAlgorithm();
          // Both sides must name MGF1; any other mask generation function on either side is a
          // mismatch.
          ok = AlgorithmID.mgf1.equals(keyMgf) && AlgorithmID.mgf1.equals(signatureMgf);
          if (ok) {
            ASN1Object keyMgfParams = keyMgf.getParameter();
            ASN1Object signatureMgfParams = signatureMgf.getParameter();
            // The MGF1 parameter is itself an AlgorithmID naming the hash used inside MGF1, so it
            // is decoded on both sides and compared.
            if (keyMgfParams != null && signatureMgfParams != null) {
              try {
                AlgorithmID keyMgfHashID = new AlgorithmID(keyMgfParams);
                AlgorithmID signatureMgfHashID = new AlgorithmID(
                    signatureMgfParams);
                ok = keyMgfHashID.equals(signatureMgfHashID);
              } catch (Exception e) {
              }
            } else {
              // Both absent counts as a match; absent on one side only does not.
              ok = (keyMgfParams == null && signatureMgfParams == null);
            }
          }
        }
      }

      // A mismatch at any stage leaves ok false and ends here in an exception.
      if (!ok) {
        throw new InvalidKeyException("RSA-PSS key parameters to not match "
            + "to RSA-PSS signature algorithm paramters!");
      }

    }

    return ok;
  }

  /**
   * Gets an iaik.security.rsa.RSAPssPublicKey from the given public key.
   * If the given public key already is an instance of
   * iaik.security.rsa.RSAPssPublicKey it is type casted. Otherwise a new
   * RSAPssPublicKey instance is created from the key bytes.
   * 
   * @param publicKey
   *          the public key to get the RSA-PSS key from.
   * @return the RSA-PSS key.
   */
  public final static RSAPssPublicKey getRSAPssPublicKey(PublicKey publicKey)
      throws InvalidKeyException {

    RSAPssPublicKey pssPublicKey = null;

    // An existing RSAPssPublicKey is used as is; any other key is re-parsed from its encoded form,
    // which fails with InvalidKeyException if it is not an RSA-PSS encoding.
    if (publicKey instanceof RSAPssPublicKey) {
      pssPublicKey = (RSAPssPublicKey) publicKey;
    } else {
      // no RSAPssPublicKey, try to create key from encoded form
      pssPublicKey = new RSAPssPublicKey(publicKey.getEncoded());
    }

    return pssPublicKey;
  }

  /**
   * Gets the cryptographic engine name of the RSA-PSS variant specified by the
   * given parameters.
   * 
   * @param digestAlgorithm
   *          the RSA-PSS hash algorithm.
   * @param asn1PssParams
   *          the RSA-PSS parameters. If this is a valid ASN.1 sequence encoding
   *          it must be consistent with the given digest algorithm. Mask
   *          generation algorithms other than MGF1 and trailer field values
   *          other than the default are not accepted.
   * @param strictSaltLengthMatch
   *          tells whether the salt length in the PSS parameters (if present)
   *          must be equal to the length of the specified digest algorithm
   *          (otherwise it must not be shorter).
   * @throws NoSuchAlgorithmException
   *           if the PSS parameters violate the above conditions.
   * @throws CodingException
   *           if the PSS parameters violate the ASN.1 encoding.
   */
  public final static String getPSSEngineName(AlgorithmID digestAlgorithm,
      ASN1Object asn1PssParams, boolean strictSaltLengthMatch)
      throws CodingException, NoSuchAlgorithmException {

    // Example: a digest named "SHA3-512" keeps its hyphen and gives "SHA3-512withRSAandMGF1".
    String digestAlgName = digestAlgorithm.getName().toUpperCase(Locale.US);
    // Engine names carry no hyphen in the digest name except for SHA-3, e.g. "SHA256withRSAandMGF1".
    String rsaPssEngineName = (digestAlgName.startsWith("SHA3") ? digestAlgName
        : digestAlgName.replace("-", "")) + "withRSAandMGF1";

    // With no parameters there is nothing to validate and the name depends on the digest algorithm
    // alone.
    if (asn1PssParams != null) {
      if (!asn1PssParams.isA(ASN.SEQUENCE)) {
        throw new CodingException(
            "Invalid PSS parameter encoding. Expected ASN.1 SEQUENCE!");
      }

      AlgorithmID hashAlgorithm = null;
      AlgorithmID maskGenAlgorithm = null;

      // Components are context-specific tagged [0] hash, [1] mask generation, [2] salt length and
      // [3] trailer field; an absent component is simply not checked.
      for (int i = 0; i < asn1PssParams.countComponents(); i++) {
        CON_SPEC conSpec = (CON_SPEC) asn1PssParams.getComponentAt(i);
        int tag = conSpec.getAsnType().getTag();
        // check tag
        switch (tag) {
        case 0:
          // The hash in the parameters must agree with the separately given digest algorithm,
          // since the engine name was built from the latter.
          hashAlgorithm = new AlgorithmID((ASN1Object) conSpec.getValue());
          if ((hashAlgorithm != null)
              && (!hashAlgorithm.equals(digestAlgorithm))) {
            throw new NoSuchAlgorithmException(
                "Inconsistent hash algorithms for RSA-PSS " + "signature algorithm: "
                    + digestAlgorithm + ", " + hashAlgorithm);
          }
          break;
        case 1:
          maskGenAlgorithm = new AlgorithmID((ASN1Object) conSpec.getValue());
          // TODO: allow other than MGF1 MGFs!
          if ((maskGenAlgorithm != null)
              && (!AlgorithmID.mgf1.equals(maskGenAlgorithm))) {
            throw new NoSuchAlgorithmException("Mask Generation Algorithm "
                + maskGenAlgorithm + " not supported!");
          }
          break;
        case 2:
          // The salt length is checked against the digest length of digestAlgName, the upper-cased
          // name of the given digest algorithm.
          int saltLength = ((BigInteger) ((INTEGER) conSpec.getValue())
              .getValue()).intValue();
          boolean saltLengthOk = checkPSSSaltLength(digestAlgName, saltLength,
              strictSaltLengthMatch);
          if (!saltLengthOk) {
            throw new NoSuchAlgorithmException("Algorithm "
                + rsaPssEngineName + " with salt length " + saltLength
                + " not supported!");
          }
          break;
        case 3:
          // Only the default trailer field is accepted; any other value is rejected as an
          // unsupported algorithm.
          int trailerField = ((BigInteger) ((INTEGER) conSpec.getValue())
              .getValue()).intValue();
          if (trailerField != RSAPssParameterSpec.DEFAULT_TRAILER_FIELD) {
            throw new NoSuchAlgorithmException("Algorithm "
                + rsaPssEngineName + " with trailer field "
                + trailerField + " not supported!");
          }
          break;
        // A tag outside 0 to 3 means the parameters are not a valid PSS encoding, so this is a
        // coding error rather than an unsupported algorithm.
        default:
          throw new CodingException("Invalid tagged (" + tag
              + ") in PSS parameter component number " + i + ".");
        }
      }
    }

    return rsaPssEngineName;
  }

  private final static boolean checkPSSSaltLength(String digestAlgorithm,
      int saltLength, boolean strictMatch) {
    int digestLength = Util.getDigestLength(digestAlgorithm);
    // Example: if the digest length is 32, a salt of 32 passes in both modes, 48 passes only in
    // non-strict mode, and 20 fails in both.
    boolean ok = strictMatch ? (saltLength == digestLength)
        : (saltLength >= digestLength);
    return ok;
  }

  /**
   * The module is stored as given; a null module only fails later, on the first hash or verify
   * call.
   */
  public CMSSecurityProvider(CryptoModule cryptoModule) {
    cryptoModule_ = cryptoModule;
  }

  @Override
  public byte[] getHash(AlgorithmID algorithm, byte[] data) throws
      NoSuchAlgorithmException {
    // The digest OID is resolved to a module name first, so unknown OIDs fail before the module is
    // called.
    String algorithmName = (String) cryptoModuleAlgorithms_.get(algorithm
        .getAlgorithm());
    if (algorithmName == null) {
      throw new NoSuchAlgorithmException("Hash Algorithm " +
                                         algorithm.getName() +
                                         " not available!");
    }
    try {
      // The module's own unavailability error is translated into the JCA exception the CMS library
      // expects.
      return cryptoModule_.hash(data, algorithmName);
    } catch (AlgorithmUnavailableException ex) {
      throw new NoSuchAlgorithmException("Hash Algorithm " +
                                         algorithm.getName() +
                                         " not available!");
    }
  }

  /**
   * Same lookup and exception mapping as getHash, but for streamed data, with the module's engine
   * wrapped so it can be returned as the CMS library's InputStreamHashEngine type.
   */
  public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithm,
      InputStream is) throws NoSuchAlgorithmException {
    String algorithmName = (String) cryptoModuleAlgorithms_.get(algorithm
        .getAlgorithm());
    if (algorithmName == null) {
      throw new NoSuchAlgorithmException("Hash Algorithm " +
                                         algorithm.getName() +
                                         " not available!");
    }
    try {
      return new CMSInputStreamHashEngine(cryptoModule_.getInputStreamHashEngine(
          is, algorithmName));
    } catch (AlgorithmUnavailableException ex) {
      throw new NoSuchAlgorithmException("Hash Algorithm " +
                                         algorithm.getName() +
                                         " not available!");
    }
  }

  /**
   * Returns the module's verdict; module-specific exceptions are rethrown as their java.security
   * counterparts, and a parameter encoding problem is reported as NoSuchAlgorithmException.
   */
  public boolean verifySignatureFromSignedAttributes(
      AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey publicKey, byte[] signedAttributes, byte[] signatureValue) throws
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    boolean retval = false;
      // RSA-PSS is verified by the crypto module over the signed attributes
    if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss)) {
      try {
        // Because checkPSSKeyParams returns true or throws, this is false whenever it completes,
        // so the salt length only has to be at least the digest length.
        boolean strictSaltLengthMatch = !checkPSSKeyParams(signatureAlgorithm, publicKey);

        ASN1Object rsaSignaturePssParams = signatureAlgorithm.getParameter();

        String algorithmName = getPSSEngineName(digestAlgorithm,
            rsaSignaturePssParams, strictSaltLengthMatch);

        // For PSS the module receives the encoded signed attributes, not a digest, and does the
        // hashing itself under the engine name.
        retval = cryptoModule_.verifySignatureValue(signedAttributes,
            signatureValue, publicKey, algorithmName);
      } catch (CodingException e) {
        throw new NoSuchAlgorithmException("RSA-PSS parameter encoding error: "
            + e.toString());
      } catch (AlgorithmUnavailableException ex) {
        throw new NoSuchAlgorithmException("Signature Algorithm " +
                                           signatureAlgorithm.getName() +
                                           " not available!");
      } catch (iaik.server.modules.crypto.InvalidKeyException ex) {
        throw new InvalidKeyException(ex.getMessage());
      }
    } else {
      // verify the hash of the SignedAttributes
      byte[] digest = getHash(digestAlgorithm, signedAttributes);
      // Here the digest of the signed attributes is computed first and verification works on that
      // digest alone.
      retval = verifySignatureFromHash(signatureAlgorithm, digestAlgorithm,
          publicKey, digest, signatureValue);
    }

    return retval;
  }

  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm,
      PublicKey publicKey, byte[] digest, byte[] signatureValue) throws
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    // A signature OID missing from the table is rejected before any module call.
    String signatureAlgorithmName = (String)
        cryptoModuleAlgorithms_.get(signatureAlgorithm.getAlgorithm());

    if (signatureAlgorithmName == null) {
      throw new NoSuchAlgorithmException("Signature Algorithm " +
                                         signatureAlgorithm.getName() +
                                         " not available!");
    }

    try {
      // RSA PKCS#1 v1.5 signatures cover a DigestInfo structure, so the digest is wrapped with its
      // algorithm identifier before the raw check.
      if (signatureAlgorithmName.equals("RSA")) {
        // create digest info
        byte[] encodedDigestInfo = new DigestInfo(digestAlgorithm, digest)
            .toByteArray();
        boolean ok = cryptoModule_.verifyRawSignatureValue(encodedDigestInfo,
            signatureValue, publicKey, signatureAlgorithmName);
        // retry with absent and NULL digest algorithm parameters swapped
        if (!ok) {
          boolean tryAgain = true;
          // The clone keeps the caller's AlgorithmID unchanged when its parameter encoding is
          // toggled for the second attempt.
          digestAlgorithm = (AlgorithmID) digestAlgorithm.clone();
          ASN1Object algParams = digestAlgorithm.getParameter();
          // Absent parameters are re-encoded as an explicit ASN.1 NULL; an explicit NULL is
          // removed; any other parameter value gives no second attempt.
          if (algParams == null) {
            digestAlgorithm.encodeAbsentParametersAsNull(true);
          } else if (algParams.isA(ASN.NULL)) {
            digestAlgorithm.setParameter(null);
            digestAlgorithm.encodeAbsentParametersAsNull(false);
          } else {
            tryAgain = false;
          }
          if (tryAgain) {
            encodedDigestInfo = new DigestInfo(digestAlgorithm, digest)
                .toByteArray();
            ok = cryptoModule_.verifyRawSignatureValue(encodedDigestInfo,
                signatureValue, publicKey, signatureAlgorithmName);
          }
        }
        return ok;
      } else if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss) &&
                 !checkPSSKeyParams(signatureAlgorithm, publicKey)) {
        throw new InvalidKeyException("RSA-PSS key parameters do not match "
            + "to signature algorithm parameters!");
      }

      // For non-RSA schemes the module receives the bare digest together with the hash name and
      // the key scheme name, looked up in the same table.
      String hashAlgorithmName = (String)
          cryptoModuleAlgorithms_.get(digestAlgorithm.getAlgorithm());
      return cryptoModule_.verifyRawSignatureValue(digest, signatureValue,
          publicKey, hashAlgorithmName, signatureAlgorithmName);
    } catch (AlgorithmUnavailableException ex) {
      throw new NoSuchAlgorithmException("Signature Algorithm " +
                                         signatureAlgorithm.getName() +
                                         " not available!");
    } catch (iaik.server.modules.crypto.InvalidKeyException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }
}
