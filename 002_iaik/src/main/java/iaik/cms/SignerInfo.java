package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

/**
 * The SignerInfo represents a single signer of a signed CMS data object. A SignerInfo may contain signed attributes
 * and unsigned attributes.
 * <p>
 * The SignerInfo class provides some convenience constructors that take a certificate or identifier of the signer and
 * a private key to sign the CMS objects. If no signature value has been set, the signature value is calculated with the
 * given private key when the SignerInfo is encoded.
 * </p>
 * <p>
 * Alternatively an already calculated signature value may be set by calling {@link #setSignatureValue(byte[])}. In
 * this case the signature algorithm must be set accordingly.
 * </p>
 *
 * @see SignedData
 * @see SignedDataStream
 * @see SignedAttributes
 */
public class SignerInfo implements ASN1Type {

  /**
   * Use this flag, if you would like to debug coding/decoding problems.
   */
  private static boolean debugMode_ = false;

  static {
    // Debug output is on only when DebugCMS reports debug mode and the local flag is also true.
    // With the flag initialised to false, this stays false unless the initialiser is edited.
    debugMode_ = DebugCMS.getDebugMode() && debugMode_;
  }

  /**
   * The signed content this SignerInfo belongs to.
   */
  private PassThroughCloseable signedContent_;

  /**
   * The CMS version.
   */
  private CMSVersion version_;

  /**
   * Identifies the signer.
   */
  private SignerIdentifier signerIdentifier_;

  /**
   * The algorithm used for generating the message digest.
   */
  private AlgorithmID digestAlgorithm_;

  /**
   * The signed attributes.
   */
  private SignedAttributes signedAttributes_;

  /**
   * The signature algorithm that generated the signature bits.
   */
  private AlgorithmID signatureAlgorithm_;

  /**
   * The signature bits.
   */
  private SignatureValue signatureValue_;

  /**
   * The unsigned attributes.
   */
  private CMSAttributes unsignedAttributes_;

  /**
   * The private key used for calculating the signature value.
   */
  private PrivateKey privateKey_;

  private SecurityProvider securityProvider_;

  /**
   * Set when the signature value has been supplied from outside.
   */
  private boolean signatureExternal_;

  /**
   * Set when a signature value has been set explicitly.
   */
  private boolean signatureSet_;

  /**
   * Creates an empty SignerInfo structure.
   */
  public SignerInfo() {
    // initDefaults leaves both algorithm fields unset, so the no-argument constructor chooses
    // SHA-256 with rsaEncryption. Clones keep the shared constants from being modified through
    // this instance.
    initDefaults();
    digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha256.clone();
    signatureAlgorithm_ = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
  }

  /**
   * Creates a SignerInfo for the given signer that signs using the specified digestAlgorithm and private key. The version
   * will automatically be determined from the type of signer identifier.
   *
   * @param signerIdentifier The signer's identifier.
   * @param digestAlgorithm  The algorithm to used for calculating the content hash.
   * @param privateKey       The private key of signer. The private key is required for calculating the signature value.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, null, privateKey);
  }

  /**
   * Creates a SignerInfo for the given signer that signs using the specified digestAlgorithm and private key. The version
   * will automatically be determined from the type of signer identifier.
   *
   * @param signerIdentifier The signer's identifier.
   * @param digestAlgorithm The algorithm to used for calculating the content hash. If <code>null</code> this will be
   *     determined from the signature algorithm. If the signature algorithm is also <code>null</code>, the digest
   *     algorithm will be determined from the key.
   * @param signatureAlgorithm The signature algorithm to use when signing data with the specified private key. If
   *     <code>null</code> this signature algorithm will be determined by the key type, see {@link
   *     #SignerInfo(iaik.cms.CertificateIdentifier, iaik.asn1.structures.AlgorithmID, PrivateKey)}.<p> Note that this
   *     signature  algorithm must match to the supplied private key!
   * @param privateKey The private key of signer. The private key is required for calculating the signature value.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    // The cast to Key picks the private constructor rather than recursing into this one.
    this(signerIdentifier, digestAlgorithm, signatureAlgorithm, (Key) privateKey);
    privateKey_ = privateKey;
  }

  /**
   * Creates a SignerInfo for the given signer that signs using the specified digestAlgorithm and private key.
   *
   * @param signerCertificate The signer's certificate.
   * @param digestAlgorithm The algorithm to used for calculating the content hash. If <code>null</code> this will be
   *     determined from the public key of the signer certificate.
   * @param privateKey The private key of signer. The private key is required for calculating the signature value.
   */
  public SignerInfo(X509Certificate signerCertificate, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    // Algorithm defaults are derived from the certificate's public key, so the private key type
    // does not influence them here.
    this(new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, null, signerCertificate.getPublicKey());
    privateKey_ = privateKey;
  }

  /**
   * Creates a SignerInfo for the given signer that signs using the specified digestAlgorithm and private key.
   *
   * @param signerCertificate The signer's certificate.
   * @param digestAlgorithm The algorithm to used for calculating the content hash. If <code>null</code> this will be
   *     determined from the signature algorithm. If the signature algorithm is also <code>null</code>, the digest
   *     algorithm will be determined from the public key of the signer certificate.
   * @param signatureAlgorithm The signature algorithm to use when signing data with the specified private key. If
   *     <code>null</code> this signature algorithm will be determined by the key type.<p> Note that this signature
   *     algorithm must match to the supplied private key!
   * @param privateKey The private key of signer. The private key is required for calculating the signature value.
   */
  public SignerInfo(X509Certificate signerCertificate, AlgorithmID digestAlgorithm,
                    AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    this(new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signatureAlgorithm, signerCertificate.getPublicKey());
    privateKey_ = privateKey;
  }

  /**
   * Common constructor. key is the key from which missing algorithms are derived; it is the
   * private key or the certificate's public key. It never sets privateKey_; the public
   * constructors store that themselves afterwards.
   */
  private SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Key key) {

    if (signerIdentifier == null) {
      throw new IllegalArgumentException("Signer ID must not be null!");
    }

    initDefaults();

    // The version follows the identifier type: subject key identifier gives version 3. Issuer and
    // serial number keeps version 1 from initDefaults. Any other type is rejected.
    int type = signerIdentifier.getKeyIdType();

    // 1: subject key identifier, 0: issuer and serial number
    if (type == 1) {
      version_ = new CMSVersion(3);
    }
    else if (type != 0) {
      throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    signerIdentifier_ = new SignerIdentifier(signerIdentifier);

    // Missing algorithms are filled in from what is given. With neither algorithm, both come from
    // the key. With only one, the other is derived to match it. With both, only EdDSA combinations
    // are checked.
    if (digestAlgorithm == null && signatureAlgorithm == null) {
      setAlgorithmsFromKey(key);
    }
    else if (digestAlgorithm == null) {
      digestAlgorithm_ = digestAlgorithmFor(key, signatureAlgorithm);
      signatureAlgorithm_ = signatureAlgorithm;
    }
    else if (signatureAlgorithm == null) {
      digestAlgorithm_ = digestAlgorithm;
      signatureAlgorithm_ = signatureAlgorithmFor(key, digestAlgorithm);
    }
    else {
      digestAlgorithm_ = digestAlgorithm;
      signatureAlgorithm_ = signatureAlgorithm;
      if (AlgorithmID.ed25519.equals(signatureAlgorithm_) || AlgorithmID.ed448.equals(signatureAlgorithm_)) {
        checkEdDsaAlgorithms(signatureAlgorithm_, digestAlgorithm_, true);
      }
    }
  }

  /**
   * Parses the given ASN.1 object and creates a SignerInfo object.
   *
   * @param signerInfo The ASN.1 object.
   * @throws iaik.asn1.CodingException if the given ASN.1 object does not conform to the CMS SignerInfo type.
   */
  public SignerInfo(ASN1Object signerInfo) throws CodingException {
    initDefaults();
    decode(signerInfo);
  }

  /**
   * Parses the given BER or DER encoded SignerInfo.
   *
   * @param is DER encoded data.
   * @throws IOException If the data does not conform to the CMS SignerInfo type.
   */
  public SignerInfo(InputStream is) throws IOException {
    this(is, false);
  }

  /**
   * forStreaming selects the decoder that records raw field encodings. It is passed as the direct
   * flag, so recording is always active on this path.
   */
  SignerInfo(InputStream is, boolean forStreaming) throws IOException {
    initDefaults();
    if (forStreaming) {
      decodeFromStreamMode(is, forStreaming);
    }
    else {
      decodeFromStream(is);
    }
  }

  /**
   * Initializes all fields with default values.
   */
  private void initDefaults() {
    // Version 1 corresponds to an issuer-and-serial-number signer. The attribute containers are
    // never null after this, so size() checks elsewhere need no null test.
    version_ = new CMSVersion(1);
    signatureExternal_ = false;
    signedAttributes_ = new SignedAttributes();
    unsignedAttributes_ = new CMSAttributes();
  }

  /**
   * Sets the SecurityProvider to be used for cryptographic operations.
   *
   * @param provider The provider to be used for cryptographic operations.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider_ = provider;
  }

  /**
   * Returns the provider to be used for cryptographic operations.
   *
   * @return The provider to be used for cryptographic operations.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * This decodes the given ASN.1 object that is parsed as the CMS SignerInfo type. This object forms a single signer on
   * cryptographic signed data.
   *
   * @param signerInfo The ASN.1 object.
   * @throws CodingException if an error occurred during decoding the ASN.1 object.
   */
  public void decode(ASN1Object signerInfo) throws CodingException {

    try {
      int index = 0;

      CON_SPEC conSpec = null;
      ASN1Object signedAttributesAsn1 = null;

      version_ = new CMSVersion(signerInfo.getComponentAt(index++));

      signerIdentifier_ = new SignerIdentifier(
              signerInfo.getComponentAt(index++));

      digestAlgorithm_ = new CMSAlgorithmID(
              (ASN1Object) signerInfo.getComponentAt(index++));

      // Signed attributes are optional [0]. The index is advanced only when a CON_SPEC is found,
      // so the next component is read as the signature algorithm either way.
      signedAttributesAsn1 = (ASN1Object) signerInfo.getComponentAt(index);
      if (signedAttributesAsn1.isA(ASN.CON_SPEC)) {
        conSpec = (CON_SPEC) (signedAttributesAsn1);
        // The attributes are encoded as [0] IMPLICIT SET OF, so the tagged value must be
        // reinterpreted as a SET before parsing.
        conSpec.forceImplicitlyTagged(ASN.SET);
        signedAttributes_ = new SignedAttributes(
                (ASN1Object) conSpec.getValue());
        index++;
      }

      signatureAlgorithm_ = new AlgorithmID(
              (ASN1Object) signerInfo.getComponentAt(index++));

      // For EdDSA the digest algorithm must be the one the scheme fixes. createIfNull is false, so
      // decoding never changes the received digest parameters.
      if (AlgorithmID.ed25519.equals(signatureAlgorithm_) || AlgorithmID.ed448.equals(signatureAlgorithm_)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm_, digestAlgorithm_, false);
        }
        catch (Exception ex) {
          throw new CodingException(ex.getMessage());
        }
      }

      signatureValue_ = new SignatureValue(
              signerInfo.getComponentAt(index++));

      // read unsigned attributes
      if (index < signerInfo.countComponents()) {
        conSpec = (CON_SPEC) signerInfo.getComponentAt(index);
        conSpec.forceImplicitlyTagged(ASN.SET);

        unsignedAttributes_ = new CMSAttributes((ASN1Object) conSpec
                .getValue());
      }
    } catch (CodingException ce) {
      throw ce;
    }
    catch (Exception ee) {
      // Every non-coding failure, such as a ClassCastException on an unexpected structure, is
      // turned into a CodingException.
      throw new CodingException(ee.toString());
    }
  }


  void decodeFromStream(InputStream is) throws IOException {
    DerInputStream stream = null;
    if (is instanceof DerInputStream)
      stream = (DerInputStream) is;
    else
      stream = new DerInputStream(is);
    try {

      int tag = -1;
      version_ = new CMSVersion(stream);
      signerIdentifier_ = new SignerIdentifier(stream);
      digestAlgorithm_ = (AlgorithmID) CMSAlgorithmID
              .readAlgorithmID(stream);
      if (stream.nextIsContextSpecific()) {
        signedAttributes_ = new SignedAttributes(stream, true);
      }
      signatureAlgorithm_ = CMSAlgorithmID.readAlgorithmID(stream);
      if (AlgorithmID.ed25519.equals(signatureAlgorithm_) || AlgorithmID.ed448.equals(signatureAlgorithm_)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm_, digestAlgorithm_, false);
        }
        catch (Exception ex) {
          throw new CodingException(ex.getMessage());
        }
      }
      signatureValue_ = new SignatureValue(stream);
      // read unsigned attributes
      try {
        // Same end-of-data rule as in streaming mode: a failed peek means there are no unsigned
        // attributes.
        tag = stream.nextTag();
      }
      catch (IOException e) {
        // no more objects
        if (debugMode_) {
          System.err.println("Error reading SignerInfo: "+e.toString());
          throw e;
        }
      }
      if (tag != -1) {
        //unsigned attributes present
        if (stream.nextIsContextSpecific()) {
          // The unsigned attributes are [1] IMPLICIT SET; 17 is the universal SET tag, and any
          // context tag other than 1 is rejected.
          tag = stream.readContextSpecific(17);
          if (tag == 1) {
            unsignedAttributes_ = new CMSAttributes(stream);
          }
          else {
            throw new CodingException("Invalid tag (" + tag + ") in unsigned attributes encoding! Expected 1!");
          }
        }
        else {
          throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");
        }
      }
    } catch (IOException ce) {
      throw ce;
    }
    catch (Exception ee) {
      throw new IOException(ee.toString());
    }
  }

  void decodeFromStreamMode(InputStream is, boolean direct) throws IOException {
    RecordingInputStream recIs = null;
    DerInputStream stream = null;
    if(direct){
      // Wraps the source so the bytes the DER parser consumes are also recorded (buffer size
      // 4096). Later steps cut the exact received bytes of single fields out of this record.
      recIs = new RecordingInputStream(is, 4096);
      stream = new DerInputStream(recIs);
      // The recorder needs the parser it feeds so that its offsets line up with what the parser
      // has consumed.
      recIs.setDerInputStream(stream);
    }
    else if (is instanceof DerInputStream)
      stream = (DerInputStream) is;
    else
      stream = new DerInputStream(is);
    // In direct mode the sub-parsers read through the recorder; otherwise they read from the plain
    // DER stream.
    InputStream is2 = recIs != null ? recIs : stream;
    try {
      int tag = -1;
      // The version and signer identifier get the direct flag so they can keep their own received
      // encodings the same way.
      version_ = new CMSVersion(is2, direct);
      signerIdentifier_ = new SignerIdentifier(is2, direct);
      //extract RAW data from the stream
      if(direct){
        // Marks the recorded offset before the digest AlgorithmID is parsed. The bytes from here
        // to the current position are exactly that field's received encoding.
        int size = recIs.getSize();
        digestAlgorithm_ = (AlgorithmID) CMSAlgorithmID
                .readAlgorithmID(stream);
        // Keeping the received bytes as the encoding lets re-encoding reproduce the input byte for
        // byte, even if a fresh encoding would differ.
        byte[] rawData = recIs.getDataFrom(size);
        ((CMSAlgorithmID) digestAlgorithm_).setEncoded(rawData);
      }
      else{
        digestAlgorithm_ = (AlgorithmID) new CMSAlgorithmID(stream);
      }
      //extract RAW data from the stream
      if(direct){
        // The starting offset for the signature algorithm's raw bytes is computed below. It covers
        // both the case with signed attributes and the case without them.
        int size = 0;
        if (stream.nextIsContextSpecific()) {
          signedAttributes_ = new SignedAttributes(is2, direct);
        }
        else
          size--; //adjust the size, if no signed attributes given
        // With no signed attributes, the offset is shifted back by one byte before the current
        // recorded size is added. This is needed because the peek by nextIsContextSpecific has
        // already pulled the first byte of the signature AlgorithmID into the record.
        size += recIs.getSize();
        signatureAlgorithm_ = CMSAlgorithmID.readAlgorithmID(stream);
        // These raw bytes become the stored encoding of the signature algorithm, so a later
        // toASN1Object emits what was received.
        byte[] rawData = recIs.getDataFrom(size);
        ((CMSAlgorithmID) signatureAlgorithm_).setEncoded(rawData);
      }
      else{
        if (stream.nextIsContextSpecific()) {
          signedAttributes_ = new SignedAttributes(is2, direct);
        }
        signatureAlgorithm_ = (AlgorithmID) new CMSAlgorithmID(stream);
      }
      // EdDSA fixes the digest algorithm (Ed25519 needs SHA-512, Ed448 needs SHAKE-256). A
      // mismatch is reported as a decoding error. createIfNull is false, so a decoded
      // SHAKE-256-LEN without a parameter is left unchanged.
      if (AlgorithmID.ed25519.equals(signatureAlgorithm_) || AlgorithmID.ed448.equals(signatureAlgorithm_)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm_, digestAlgorithm_, false);
        }
        catch (Exception ex) {
          throw new CodingException(ex.getMessage());
        }
      }
      signatureValue_ = new SignatureValue(is2, direct);
      // read unsigned attributes
      try {
        // A trailing component can only be the optional [1] unsigned attributes. If reading the
        // next tag fails, tag stays -1 and decoding ends without unsigned attributes; in debug
        // mode the failure is rethrown instead.
        tag = stream.nextTag();
      }
      catch (IOException e) {
        // no more objects
        if (debugMode_) {
          System.err.println("Error reading SignerInfo: "+e.toString());
          throw e;
        }
      }
      if (tag != -1) {
        //unsigned attributes present
        if (stream.nextIsContextSpecific()) {
          // The unsigned attributes are [1] IMPLICIT SET OF. 17 is the universal SET tag the
          // implicit tag stands in for, and the returned context tag must be 1.
          tag = stream.readContextSpecific(17);
          if (tag == 1) {
            unsignedAttributes_ = new CMSAttributes(is2, direct);
          }
          else {
            throw new CodingException("Invalid tag (" + tag + ") in unsigned attributes encoding! Expected 1!");
          }
        }
        else {
          throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");
        }
      }
    } catch (IOException ce) {
      throw ce;
    }
    catch (Exception ee) {
      throw new IOException(ee.toString());
    }
  }

  /**
   * Returns an ASN.1 encoding of this SignerInfo object. If no signature value is present, it is calculated first.
   *
   * @return an ASN.1 object that represents a CMS SignerInfo.
   * @throws CodingException if an error occurred during encoding the ASN.1 object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE signerInfo = new SEQUENCE();

    try {
      //add version
      signerInfo.addComponent(version_.toASN1Object());

      // wrap signerIdentifier with choice: CertificateIdentifierChoice
      ASN1Object signerIdChoiceAsn1 = (new CertificateIdentifierChoice(
              signerIdentifier_)).toASN1Object();

      signerInfo.addComponent(signerIdChoiceAsn1);

      signerInfo.addComponent(digestAlgorithm_.toASN1Object());

      // Must run before the signed attributes are added to the SEQUENCE. When computing a new
      // signature, it inserts the MessageDigest attribute into them.
      ensureSignature();

      // Signed attributes are emitted only when non-empty, which matches the optional [0] field.
      // signatureExternal_ is passed through to control how they are built.
      if (signedAttributes_.size() > 0) {
        signerInfo.addComponent(signedAttributes_.buildAsn1Object(signatureExternal_));
      }

      // The signature AlgorithmID goes through encodeAlgorithmID, which can drop the parameters
      // for DSA algorithms; the digest AlgorithmID above is encoded as is.
      ASN1Object encodedSignatureAlgorithm = encodeAlgorithmID(signatureAlgorithm_);
      signerInfo.addComponent(encodedSignatureAlgorithm);
      signerInfo.addComponent(signatureValue_.toASN1Object());

      if (unsignedAttributes_.size() > 0) {
        checkUnsignedAttributes(unsignedAttributes_);

        SET unsignedAttributesSet = unsignedAttributes_.toAsn1SET(true);

        // Unsigned attributes are wrapped as [1] IMPLICIT; the true flag on CON_SPEC marks
        // implicit tagging.
        signerInfo.addComponent(new CON_SPEC(1, unsignedAttributesSet, true));
      }
    } catch (Exception ex) {
      // Any failure, including a failed signature calculation in ensureSignature, is reported as a
      // CodingException.
      throw new CodingException(ex.toString());
    }

    return signerInfo;
  }

  /**
   * Hook for checking the unsigned attributes before they are encoded; currently performs no checks.
   *
   * @param attributes The unsigned attributes to check.
   */
  private void checkUnsignedAttributes(CMSAttributes attributes) {
  }

  /**
   * Sets the given array of signed attributes.
   *
   * @param attributes The new signed attributes of the SignerInfo object.
   */
  public void setSignedAttributes(Attribute[] attributes) {
    signedAttributes_.clearAll();
    signedAttributes_.addAttributes(attributes);
    // Changing the signed attributes invalidates a computed signature, so it is cleared to be
    // recalculated on the next encoding. A value set through setSignatureValue is kept.
    if (!signatureSet_) {
      signatureValue_ = null; // reset existing signature, if not set
    }
  }

  /**
   * Adds the given Array of signed attributes to be included in the SignerInfo object. This does not overwrite the
   * existing attributes.
   *
   * @param attributes The attributes to include.
   */
  public void addSignedAttributes(Attribute[] attributes) {
    signedAttributes_.addAttributes(attributes);
    if (!signatureSet_) {
      signatureValue_ = null; // reset existing signature, if not set
    }
  }

  /**
   * Adds the given signed attribute to be included in the SignerInfo object.
   *
   * @param attribute The attribute to include in signed attributes.
   */
  public void addSignedAttribute(Attribute attribute) {
    signedAttributes_.addAttribute(attribute);
    // Cached encodings of the sub-objects are dropped so the next encoding reflects the changed
    // attributes.
    clearEncodedForms();
    if (!signatureSet_) {
      signatureValue_ = null; // reset existing signature, if not set
    }
  }

  /**
   * Removes all the signed Attributes with the given obiect identifier.
   *
   * @param attributeId The attribute identifier to remove.
   */
  public void removeSignedAttribute(ObjectID attributeId) {
    if (attributeId != null) {
      signedAttributes_.removeAttribute(attributeId);
      clearEncodedForms();
      if (!signatureSet_) {
        signatureValue_ = null; // reset existing signature, if not set
      }
    }
  }

  /**
   * This returns the SigningCertificate signed attribute.
   *
   * @return The SigningCertificate signed attribute or <code>null</code> if not present
   * @throws CMSException if this SignerInfo contains more than one SigningCertificate attribute, the attribute
   *   does not contain exactly one value or cannot be parsed.
   */
  public SigningCertificate getSigningCertificateAttribute()
      throws CMSException {
    SigningCertificate sigCert = null;

    Attribute[] signingCertificateAttributes = getSignedAttributes(ObjectID.signingCertificate);
    // A missing attribute yields null. More than one attribute, or an attribute with zero or
    // several values, is an error. A null values array also yields null.
    if (signingCertificateAttributes != null && signingCertificateAttributes.length > 0) {
      if (signingCertificateAttributes.length > 1) {
        throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
      }
      try {
        AttributeValue[] values = signingCertificateAttributes[0].getAttributeValues();
        if (values != null) {
          if (values.length == 0) {
            throw new CMSException("SigningCertificate attribute must not be empty!");
          }
          if (values.length > 1) {
            throw new CMSException("SigningCertificate attribute contains more than only one value!");
          }
          AttributeValue value = values[0];
          // A value already parsed as SigningCertificate is used directly; otherwise it is parsed
          // from its ASN.1 form.
          sigCert = (value instanceof SigningCertificate) ?
            (SigningCertificate) value :
            new SigningCertificate(value.toASN1Object());
          // The certificate comparison later uses this SignerInfo's provider, which may be null.
          sigCert.setSecurityProvider(securityProvider_);
        }
      } catch (CodingException e) {
        throw new CMSException("Error when parsing SigningCertificate attribute: " + e.getMessage());
      }
    }

    return sigCert;
  }

  /**
   * This returns the SigningCertificateV2 signed attribute.
   *
   * @return The SigningCertificateV2 signed attribute or <code>null</code> if not present
   * @throws CMSException if this SignerInfo contains more than one SigningCertificateV2 attribute, the attribute
   *   does not contain exactly one value or cannot be parsed.
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute()
      throws CMSException {
    SigningCertificateV2 sigCertV2 = null;

    Attribute[] signingCertificateAttributes = getSignedAttributes(SigningCertificateV2.oid);
    if (signingCertificateAttributes != null && signingCertificateAttributes.length > 0) {
      if (signingCertificateAttributes.length > 1) {
        throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
      }
      try {
        AttributeValue[] values = signingCertificateAttributes[0].getAttributeValues();
        if (values != null) {
          if (values.length == 0) {
            throw new CMSException("SigningCertificateV2 attribute must not be empty!");
          }
          if (values.length > 1) {
            throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
          }
          AttributeValue value = values[0];
          sigCertV2 = (value instanceof SigningCertificateV2) ?
            (SigningCertificateV2) value :
            new SigningCertificateV2(value.toASN1Object());
          sigCertV2.setSecurityProvider(securityProvider_);
        }
      } catch (CodingException e) {
        throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + e.getMessage());
      }
    }

    return sigCertV2;
  }

  /**
   * Verifies the signature on this SignerInfo with the given public key of the signer.
   *
   * @param signersPublicKey The public key of the signer to verify the signature.
   * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
   * @throws InvalidContentHashException If the calculated content hash does not match the one included in the
   *   MessageDigest signed attribute.
   * @throws InvalidContentTypeException If the content type signed attribute is not included or does not match
   *   the content type of the encapsulated content.
   * @throws CMSSignatureException   if the signature cannot be verified, e.g. because the digest cannot be calculated
   *   or no signed attributes are included and the signature algorithm requires the signed content.
   */
  public boolean verifySignature(PublicKey signersPublicKey)
      throws CMSSignatureException {

    // Ed25519 and Ed448 without signed attributes sign the content itself, not a hash. So the full
    // content is needed, and only SignedData keeps it in memory.
    if ((signatureAlgorithm_.equals(AlgorithmID.ed448) ||
         signatureAlgorithm_.equals(AlgorithmID.ed25519)) &&
         (signedAttributes_ == null || signedAttributes_.size() == 0)) {
      if (!(signedContent_ instanceof SignedData)) {
        throw new CMSSignatureException(
            "SignedDataStream does not support verification of signatures without signed attributes for "
            + signatureAlgorithm_.getName() + "! Use SignedData implementation.");
      }
      byte[] content = ((SignedData)signedContent_).getContent();
      // If the content is null, the method falls through to the hash path, which rejects EdDSA
      // without signed attributes.
      if (content != null) {
        SecurityProvider provider = (securityProvider_ != null) ?
                                    securityProvider_ :
                                    SecurityProvider.getSecurityProvider();
        try {
          return provider.verifySignatureFromSignedAttributes(
              signatureAlgorithm_, digestAlgorithm_,
              signersPublicKey, content, signatureValue_.getValue());
        }
        catch (Exception ex) {
          throw new CMSSignatureException(ex, signerIdentifier_);
        }
      }
    }

    byte[] contentHash;
    try {
      // The digest is computed over the signed content with this signer's digest algorithm. That
      // needs setSignedContent to have been called.
      contentHash = getDigest();
    }
    catch (CMSException e) {
      throw new CMSSignatureException(
          "Digest algorithm not available: " + e.getMessage(), e, signerIdentifier_);
    }

    return verifySignature(contentHash, signersPublicKey);
  }

  /**
   * Verifies the signature on this SignerInfo with the given public key of the signer.
   *
   * @param contentHash The content hash, compared against the MessageDigest signed attribute if signed attributes are
   *     present in this SignerInfo.
   * @param signersPublicKey The public key of the signer to verify the signature.
   * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
   * @throws InvalidContentHashException If the given content hash does not match the one included in the
   *   MessageDigest signed attribute.
   * @throws InvalidContentTypeException If the content type signed attribute is not included or does not match
   *   the content type of the encapsulated content.
   * @throws CMSSignatureException if the signature cannot be verified or no signed attributes are included and the
   *   signature algorithm requires the signed content.
   */
  public boolean verifySignature(byte[] contentHash, PublicKey signersPublicKey)
      throws CMSSignatureException {

    SecurityProvider provider =
        (securityProvider_ != null) ? securityProvider_ :
        SecurityProvider.getSecurityProvider();
    CMSSignatureException ceException = null;

    try {
      boolean result;

      // With signed attributes, the signature covers their encoding, not the content. The content
      // hash is bound only through the MessageDigest attribute.
      if (signedAttributes_.size() > 0) {
        // checking if the given hash value is equal to the message digest attribute value
        byte[] mdValue = getSignedDigest();
        // A mismatch means the content differs from what was signed, whatever the signature value
        // says.
        if (!CryptoUtils.equalsBlock(contentHash, mdValue)) {
          throw new InvalidContentHashException(
              "Content hash does not match to MessageDigest attribute value!",
              signerIdentifier_);
        }

        byte[] signedAttributesEncoding;
        // The first attempt uses the attributes' existing encoding, which for decoded data is the
        // received form.
        signedAttributesEncoding = signedAttributes_.encodeAttributes(
            false, signatureExternal_);

        try {
          result = provider.verifySignatureFromSignedAttributes(
              signatureAlgorithm_, digestAlgorithm_,
              signersPublicKey, signedAttributesEncoding, signatureValue_.getValue());
        } catch (CMSSignatureException e) {
          // The failure is kept so it can be rethrown if the retry ends in an encoding error.
          ceException = e;
          result = false;
        }

        // retry with a fresh DER encoding of the signed attributes if it differs
        if (!result && !signatureExternal_) {
          // A signer may have signed a non-DER or differently ordered SET. The retry with a fresh
          // DER SET happens only if its bytes differ, so the same bytes are never verified twice.
          // It is skipped for an externally supplied signature.
          byte[] signedAttributesEncoding2 = DerCoder.encode(
              signedAttributes_.toAsn1SET(true));
          if (!CryptoUtils.equalsBlock(signedAttributesEncoding, signedAttributesEncoding2)) {
            result = provider.verifySignatureFromSignedAttributes(
                signatureAlgorithm_, digestAlgorithm_,
                signersPublicKey, signedAttributesEncoding2, signatureValue_.getValue());
          }
        }

        if (result) {
          // also check if the content type is included and equal to the
          // content type of the encapsulated content
          CMSContentType contentType = null;
          ObjectID encapsulatedType;

          // An unknown attribute value is resolved to a CMSContentType when possible, else it is
          // parsed from ASN.1.
          AttributeValue contentTypeAttributeOrValue = getSignedAttributeValue(CMSContentType.oid);
          if (contentTypeAttributeOrValue != null) {
            contentType = (contentTypeAttributeOrValue instanceof CMSContentType) ?
              (CMSContentType) contentTypeAttributeOrValue :
              new CMSContentType(contentTypeAttributeOrValue.toASN1Object());
          }

          if (contentType != null && signedContent_ != null) {
            // The content type attribute must equal the eContentType of the signed data this
            // SignerInfo belongs to.
            encapsulatedType = ((SignedDataStream)signedContent_).getEncapsulatedContentType();
            if (!contentType.get().equals(encapsulatedType)) {
              throw new InvalidContentTypeException(
                  "ContentType attribute does not match to eContentType of EncapsulatedContentInfo!",
                  signerIdentifier_);
            }
          }
          else if (signedContent_ != null) {
            throw new InvalidContentTypeException("Missing signed ContentType attribute!", signerIdentifier_);
          }
        }
        return result;
      }

      // no signed attributes, the signature is checked against the content hash
      if (signatureAlgorithm_.equals(AlgorithmID.ed448) ||
          signatureAlgorithm_.equals(AlgorithmID.ed25519)) {
        throw new CMSSignatureException(
            "The content hash must not be caluclated in advance when verifying signatures without signed attributes for "
            + signatureAlgorithm_.getName()+ "!");
      }
      // Without signed attributes the signature is checked directly against the content hash.
      result = provider.verifySignatureFromHash(signatureAlgorithm_,
          digestAlgorithm_, signersPublicKey, contentHash, signatureValue_.getValue());
      return result;
    }
    catch (CodingException ex) {
      // An encoding error after a failed first attempt reports the original verification failure.
      if (ceException != null)
        throw ceException;
      else throw new CMSSignatureException("Error encoding signed attributes: " + ex.toString(), ex, signerIdentifier_);
    }
    catch (CMSSignatureException ex) {
      throw ex;
    }
    catch (Exception ex) {
      // The same preference applies to other failures: the first verification error wins.
      if (ceException != null)
        throw ceException;
      throw new CMSSignatureException(ex, signerIdentifier_);
    }
  }


  /**
   * Returns the content digest created by the specified digest algorithm for this SignerInfo.
   *
   * @return Returns the digest value.
   * @throws CMSException If an error occurred during calculating the message digest with the correct algorithm.
   */
  public byte[] getDigest() throws CMSException {
     byte[] contentHash;
     try {
       contentHash = signedContent_.getMessageDigest(digestAlgorithm_);
     }
     catch (NoSuchAlgorithmException ex) {
       throw new CMSException("Digest algorithm not available: " + ex.getMessage());
     }
     catch (CMSRuntimeException e) {
       throw new CMSException("Error calculating digest for algorithm " + digestAlgorithm_.getAlgorithm().getName() + ": " + e.getMessage());
     }
     catch (NullPointerException ex) {
       if (digestAlgorithm_ != null)
         throw new CMSException("Error calculating digest for algorithm " + digestAlgorithm_.getAlgorithm().getName() + ": " + ex.getMessage());
       else
         throw new CMSException("Cannot calculate digest value!");
     }
     return contentHash;
  }

  /**
   * Returns the MessageDigest signed attribute value.
   *
   * @return The MessageDigest signed attribute value.
   * @throws CMSException If no signed attributes present or cannot decode the MessageDigest attribute.
   */
  public byte[] getSignedDigest() throws CMSException {
    // The MessageDigest value exists only inside signed attributes, so an empty set is an error,
    // not null.
    if (signedAttributes_.size() == 0) {
      throw new CMSException("No signed attributes included!");
    }

    try {
      AttributeValue mdAttributeOrValue = getSignedAttributeValue(CMSMessageDigest.oid);
      if (mdAttributeOrValue == null) {
        throw new CMSException("MessageDigest not included in signed attributes!");
      }
      CMSMessageDigest messageDigest = (mdAttributeOrValue instanceof  CMSMessageDigest) ?
           (CMSMessageDigest) mdAttributeOrValue :
          new CMSMessageDigest(mdAttributeOrValue.toASN1Object());
      byte[] mdValue = messageDigest.getDigest();
      // check for SHAKE256 digest value
      int len = Utils.getShakeOutputLen(digestAlgorithm_);
      if (len != -1 && mdValue.length != len) {
        throw new CMSException("Invalid length (" + mdValue.length + ") of SHAKE256 digest value. Must be " + len +
                               "!");
      }
      return mdValue;
    }
    catch (CodingException ex) {
      throw new CMSException("Error parsing MessageDigest attribute: " + ex.toString());
    }
  }

  /**
   * Sets the given array of unsigned attributes.
   *
   * @param attributes The new unsigned attributes.
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes_.clearAll();

    unsignedAttributes_.addAttributes(attributes);
  }


  /**
   * Adds the given attributes array to the array of already existing unsigned attributes.
   *
   * @param attributes The new unsigned attributes.
   */
  public void addUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes_.addAttributes(attributes);
  }


  /**
   * Adds the given unsigned attribute.
   *
   * @param attribute The attribute to add.
   * @see #addUnsignedAttribute
   */
  public void addUnSignedAttribute(Attribute attribute) {
    unsignedAttributes_.addAttribute(attribute);
  }

  /**
   * Adds the given unsigned attribute.
   *
   * @param attribute The attribute to add.
   */
  public void addUnsignedAttribute(Attribute attribute) {
    unsignedAttributes_.addAttribute(attribute);
  }

  /**
   * Removes the unsigned attributes with the specified object identifier.
   *
   * @param attributeId The attribute identifier to remove.
   * @see #removeUnsignedAttribute
   */
  public void removeUnSignedAttribute(ObjectID attributeId) {
    if (attributeId != null) {
      unsignedAttributes_.removeAttribute(attributeId);
    }
  }

  /**
   * Removes the unsigned attributes with the specified object identifier.
   *
   * @param attributeId The attribute identifier to remove.
   */
  public void removeUnsignedAttribute(ObjectID attributeId) {
    if (attributeId != null) {
      unsignedAttributes_.removeAttribute(attributeId);
    }
  }


  /**
   * Returns the version of the signer info.
   *
   * @return the SignerInfo version
   */
  public int getVersion() {
    return version_.getVersion();
  }

  /**
   * Returns the CMSVersion object of this SignerInfo.
   *
   * @return The CMSVersion of this SignerInfo object.
   */
  public CMSVersion getCMSVersion() {
    return version_;
  }

  /**
   * Returns the certificate identifier of this signer.
   *
   * @return The CertificateIdentifier of this SignerInfo.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier_.getCertificateIdentifier();
  }

  public SignerIdentifier getSignerId() {
    return signerIdentifier_;
  }

  /**
   * Checks if this SignerInfo was generated with the specified signer certificate.
   * If SigningCertificate or SigningCertificateV2 signed attributes are included, the certificate is checked against them, too.
   * @param cert The signer certificate to check.
   * @return true if the SignerInfo matches to the given certificate, else false.
   * @throws CMSException if the existing SigningCertificate or SigningCertificateV2
   * attribute contains an unsupported algorithm or the attribute is not encoded properly.
   */
  public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
    boolean result = false;
    // The identifier must match first. Then every SigningCertificate and SigningCertificateV2
    // attribute present must also match; with neither present, the identifier match is enough.
    if (signerIdentifier_.identifiesCert(cert)) {
      if (signedAttributes_.size() == 0) {
        result = true;
      } else {
        SigningCertificate sigCert = getSigningCertificateAttribute();
        SigningCertificateV2 sigCertV2 = getSigningCertificateV2Attribute();
        if (sigCert == null && sigCertV2 == null) {
          result = true;
        } else {
          try {
          boolean r1 = true, r2 = true;
          if (sigCert != null)
            r1 = sigCert.isSignerCertificate(cert);
          // The V2 attribute is checked only when the first check passed, so a mismatch there
          // stops further work.
          if (r1) { //only check if r1 true, else false
            if (sigCertV2 != null)
              r2 = sigCertV2.isSignerCertificate(cert);
            result = r1 && r2;
          }
          }catch (NoSuchAlgorithmException ex){
            throw new CMSException("Cannot check included SigningCertificate attribute: Algorithm not supported: " +
                                   ex.toString());
          }
        }
      }
    }
    return result;
  }


  /**
   * Returns the digest algorithm of this signer info.
   *
   * @return The AlgorithmID containing the identifier of the digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm_;
  }


  /**
   * Returns an array of the signed attributes in this SignerInfo.
   *
   * @return The signed attributes of this SignerInfo.
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes_.toArray();
  }

  public SignedAttributes getSignedAttrs() {
    return signedAttributes_;
  }


  /**
   * Returns the first signed attribute with the given type.
   *
   * @param attributeId The identifier for which type a signed attribute should be searched.
   * @return The first signed attribute found with the given attributeType.
   */
  public Attribute getSignedAttribute(ObjectID attributeId) {
    return signedAttributes_.getAttribute(attributeId);
  }

  /**
   * Returns a array of signed attributes with the given type.
   *
   * @param attributeId The identifier for which type signed attributes should be searched.
   * @return The signed attribute found with the given attributeType.
   */
  public Attribute[] getSignedAttributes(ObjectID attributeId) {
    return signedAttributes_.getAttributes(attributeId);
  }

  /**
   * Returns the AttributeValue of the first signed attribute with the given type. An unknown
   * attribute value is resolved to a known type if possible.
   *
   * @param attributeId The identifier for which type a signed attribute should be searched.
   * @return The first AttributeValue found with the given attributeType.
   * @throws CMSException if the attribute value cannot be decoded.
   */
  public AttributeValue getSignedAttributeValue(ObjectID attributeId) throws CMSException {
    Attribute attr = getSignedAttribute(attributeId);
    if (attr != null) {
      try {
        AttributeValue value;
        // Attribute values of unregistered types are decoded into known classes when CMSAttributes
        // can resolve them.
        if ((value = attr.getAttributeValue()) instanceof UnknownAttributeValue) {
          value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue)value);
        }
        return value;
      } catch (CodingException e) {
        throw new CMSException("Cannot decode attribute " + attributeId.getName() + ": " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * Returns the signature algorithm used to calculate the signature.
   *
   * @return The AlgorithmID containing the identifier of the signature algorithm.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  /**
   * Returns the signature value.
   *
   * @return The signature value, represented by a byte array.
   */
  public byte[] getSignatureValue() {
    return (signatureValue_ == null) ? null : signatureValue_.getValue();
  }

  public SignatureValue getSigValue() {
    return signatureValue_;
  }

  /**
   * Loads an already calculated encryption (signature value).
   *
   * @param newEncryptedDigest the signature value.
   * @see #setSignatureValue
   */
  public void setEncryptedDigest(byte[] newEncryptedDigest) {
    setSignatureValue(newEncryptedDigest);
  }

  /**
   * Sets an already calculated signature value.
   *
   * @param signatureValue the signature value to be set.
   */
  public void setSignatureValue(byte[] signatureValue) {
    clearEncodedForms();
    // null clears the value but still marks the signature as set and external. The next
    // ensureSignature then computes a new one.
    signatureValue_ = (signatureValue == null) ? null : new SignatureValue(signatureValue);
    signatureSet_ = true;
    // External signatures stop attribute edits from clearing the value. signatureExternal_ also
    // changes how signed attributes are encoded and keeps verification from retrying with a fresh
    // DER encoding.
    signatureExternal_ = true;
  }


  /**
   * Creates the signature value if no signature value has been set yet, using the private key of the signer. If
   * signed attributes are present, the message digest attribute is added to them before signing. If a signature value
   * is already present, this only checks that signed attributes contain a message digest attribute. This method is
   * called automatically within <code>toASN1Object()</code>.
   *
   * @throws CMSException if an error occurred during creation of signature value.
   */
  void ensureSignature() throws CMSException {
    // A signature is computed only when none exists. The encodings are cleared first, because the
    // signed attributes are about to change.
    if (signatureValue_ == null) {
      clearEncodedForms();
      try {
        SecurityProvider provider = (securityProvider_ != null) ?
             securityProvider_ : SecurityProvider.getSecurityProvider();
        byte[] contentHash = getDigest();
        // Without signed attributes the signature is made directly from the content hash.
        if (signedAttributes_.size() == 0) { // calculate signature from hash

          byte[] signature = provider.calculateSignatureFromHash(signatureAlgorithm_, digestAlgorithm_, privateKey_, contentHash);
          signatureValue_ = new SignatureValue(signature);

        }
        else {
          // The MessageDigest attribute is added before encoding so the signature covers it. The
          // signed bytes are the DER SET of the attributes.
          Utils.addMessageDigestAttribute(signedAttributes_, contentHash);
          byte[] signedAttributesEncoding = DerCoder.encode(signedAttributes_.toAsn1SET(true));
          // The computed value is not marked as set, so later attribute edits clear it. As it is
          // made over the sorted DER SET, the attributes are encoded sorted too.
          signatureValue_ = new SignatureValue(provider.calculateSignatureFromSignedAttributes(signatureAlgorithm_, digestAlgorithm_, privateKey_, signedAttributesEncoding));
          signatureExternal_ = true;
        }
      } catch (Exception e) {
        throw new CMSException("Unable to calculate signature: " + e.toString());
      }
    }
    else if (signedAttributes_.size() > 0 && signedAttributes_.getAttribute(CMSMessageDigest.oid) == null)
      throw new CMSException("Message digest not included in signed attributes!");
  }

  /**
   * Creates the signature value over the given encoded signed attributes. In contrary to {@link #ensureSignature()} the
   * Message Digest will not be additionally included in the signed attributes. If a signature value is already set,
   * this only checks that signed attributes contain a message digest attribute.
   *
   * @param signedAttributesEncoding the encoded signed attributes.
   * @throws CMSException if an error occurred during creation of signature value.
   */
  void signSignedAttributes(byte[] signedAttributesEncoding) throws CMSException {
    // Unlike ensureSignature, the caller supplies the exact encoded attributes, and no
    // MessageDigest attribute is added.
    if (signatureValue_ == null) {
      clearEncodedForms();
      try {

        SecurityProvider provider = (securityProvider_ != null) ? securityProvider_ : SecurityProvider.getSecurityProvider();
        byte[] signature = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm_, digestAlgorithm_, privateKey_, signedAttributesEncoding);
        signatureValue_ = new SignatureValue(signature);

      } catch (Exception e) {
        throw new CMSException("Unable to calculate signature: " + e.toString());
      }
    }
    else if (signedAttributes_.size() > 0 && signedAttributes_.getAttribute(CMSMessageDigest.oid) == null)
      throw new CMSException("Message digest not included in signed attributes!");
  }


  /**
   * Prepares the signed attributes of this SignerInfo for the given content type.
   *
   * @param contentType The content type of the data to be countersigned.
   * @throws CMSException If the signed attributes cannot be prepared.
   */
  void countersign(ObjectID contentType) throws CMSException {
    countersignWithMode(contentType, true);
  }

  /**
   * Passes the signed attributes, the current signature value and the algorithms of this SignerInfo
   * to {@link Utils} for the given content type.
   *
   * @param contentType The content type of the data to be countersigned.
   * @param ck flag passed on to the content type handling.
   * @throws CMSException If the signed attributes cannot be prepared.
   */
  void countersignWithMode(ObjectID contentType, boolean ck) throws CMSException {
    clearEncodedForms();
    // The current signature value, possibly null, is passed along with the algorithms; ck is
    // passed through unchanged.
    byte[] signValue = null;
    if (signatureValue_ != null)
      signValue = signatureValue_.getValue();
    Utils.ensureContentType(signedAttributes_, signValue, signatureAlgorithm_, digestAlgorithm_, contentType, ck);
  }

  /**
   * Returns an array of unsigned attributes.
   *
   * @return An array of unsigned attributes.
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes_.toArray();
  }


  /**
   * Returns the first unsigned attribute of the given type.
   *
   * @param attributeId The attribute identifier to search for.
   * @return The first unsigned attribute found with the given attributeType.
   */
  public Attribute getUnsignedAttribute(ObjectID attributeId) {
    return unsignedAttributes_.getAttribute(attributeId);
  }

  /**
   * Returns an array of unsigned attributes of the given type.
   *
   * @param attributeId The attribute identifier to search for.
   * @return The array of unsigned attribute found with the given attributeType.
   */
  public Attribute[] getUnsignedAttributes(ObjectID attributeId) {
    return unsignedAttributes_.getAttributes(attributeId);
  }

  /**
   * Returns the AttributeValue of the first unsigned attribute with the given type. An unknown
   * attribute value is resolved to a known type if possible.
   *
   * @param attributeId The attribute identifier to search for.
   * @return The first AttributeValue found with the given attributeType.
   * @throws CMSException if the attribute value cannot be decoded.
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID attributeId) throws CMSException {
    Attribute attr = getUnsignedAttribute(attributeId);
    if (attr != null) {
      try {
        AttributeValue value;
        if ((value = attr.getAttributeValue()) instanceof UnknownAttributeValue) {
          value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue)value);
        }
        return value;
      } catch (CodingException e) {
        throw new CMSException("Cannot decode attribute " + attributeId.getName() + ": " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * Encodes the AlgorithmID. For DSA (but not ECDSA) algorithms the parameters are omitted.
   *
   * @param algorithmId the algorithm to encode
   * @return The ASN1Object representation of a given algorithm identifier
   */
  private ASN1Object encodeAlgorithmID(AlgorithmID algorithmId) {
    ASN1Object algorithmIdAsn1 = null;
    String algoImplementationName = null;
    try {
      // If the implementation name cannot be found, the default encoding with parameters is used.
      algoImplementationName = algorithmId.getImplementationName();
    } catch (NoSuchAlgorithmException ex) {
      // ignored, the parameters are kept then
    }

    boolean includeNullParameter = true;
    if (algoImplementationName != null) {
      algoImplementationName = algoImplementationName.toUpperCase(Locale.US);
      // Matches DSA names but not ECDSA. For example "SHA256WITHDSA" drops the parameters, while
      // "SHA256WITHECDSA" keeps them.
      if ((algoImplementationName.indexOf("DSA") != -1) &&
          (algoImplementationName.indexOf("ECDSA") == -1)) {
        includeNullParameter = false;
      }
    }
    if (!includeNullParameter) {
      // This clears the parameters on the given object itself, which here is the
      // signatureAlgorithm_ field.
      algorithmId.setParameter(null);
      algorithmIdAsn1 = algorithmId.toASN1Object(false);
    }
    else {
      algorithmIdAsn1 = algorithmId.toASN1Object();
    }
    return algorithmIdAsn1;
  }


  /**
   * A simple String representation of this SignerInfo.
   *
   * @return A String representation.
   */
  public String toString() {
    return toString(false);
  }

  public String toString(boolean checkSignatureIfPossible) {
    StringBuffer os = new StringBuffer();

    os.append("Version: " + version_ + "\n");

    os.append("SignerID: {\n");
    Utils.printIndented(signerIdentifier_.toString(), true, os);
    os.append("\n}\n");

    os.append("DigestAlgorithm: " + digestAlgorithm_ + "\n");
    os.append("SignatureAlgorithm: " + signatureAlgorithm_ + "\n");

    os.append("SignatureValue: ");
    if (signatureValue_ != null) {
      byte[] sig = signatureValue_.getValue();
      // Only the signature length and its first 5 bytes are printed.
      os.append(sig.length + " Bytes [" + Util.toString(sig, 0, 5) +
          "...]");
    }
    os.append("\n");

    os.append("Signed Attributes: {\n");
    if (signedAttributes_.size() > 0) {
      Utils.printIndented(signedAttributes_.toString(), true, os);
    }
    os.append("\n}\n");

    os.append("Unsigned Attributes: {\n");
    if (unsignedAttributes_.size() > 0) {
      Utils.printIndented(unsignedAttributes_.toString(), true, os);
    }
    os.append("\n}\n");

    return os.toString();
  }

  void setSignedContent(final PassThroughCloseable signedContent) {
    signedContent_ = signedContent;
  }
  boolean isSignatureSet() {
    return signatureSet_;
  }

  private AlgorithmID signatureAlgorithmFor(Key signersKey, AlgorithmID digestAlgorithm) {
    AlgorithmID sigAlgorithm = null;

    // With no key, rsaEncryption is the default signature algorithm.
    if (signersKey == null) {
      sigAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }
    else {
      String algorithm = signersKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.equals("RSA")) {
        sigAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
      else if (algorithm.equals("RSASSA-PSS")) {
        sigAlgorithm = (AlgorithmID) AlgorithmID.rsassaPss.clone();
      }
      else if (algorithm.equals("DSA")) {
        // For DSA only SHA-1, SHA-224 and SHA-256 are mapped. Any other digest leaves the result
        // null, which is returned as is.
        if (digestAlgorithm.equals(AlgorithmID.sha)
            || digestAlgorithm.equals(AlgorithmID.sha1)) {
          sigAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          sigAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          sigAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
        }
      }
      else if (algorithm.equals("ECDSA") || algorithm.equals("EC")) {
        // For EC keys SHA-1 and SHA-224 to SHA-512 are mapped; any other digest returns null.
        if (digestAlgorithm.equals(AlgorithmID.sha)
            || digestAlgorithm.equals(AlgorithmID.sha1)) {
          sigAlgorithm = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          sigAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA224.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          sigAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
          sigAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
          sigAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      }
      else if (algorithm.equals("EDDSA") || algorithm.startsWith("ED")) {
        SecurityProvider provider = (securityProvider_ != null) ?
                                    securityProvider_ : SecurityProvider.getSecurityProvider();
        try {
          // The key's own AlgorithmID decides between Ed25519 and
          // Ed448. The given digest is then checked against it.
          sigAlgorithm = edDsaKeyAlgorithmID(provider, signersKey);
          checkEdDsaAlgorithms(sigAlgorithm, digestAlgorithm, true);
        }
        catch (InvalidKeyException ex) {
          throw new IllegalArgumentException(ex.getMessage());
        }
      }
      else { // unknown private key
         // Key types not listed fall back to rsaEncryption.
         sigAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
    }

    return sigAlgorithm;
  }

  private AlgorithmID defaultDigestAlgorithm(Key signersKey) {
    AlgorithmID dgAlgorithm = null;
    if (signersKey != null) {
      SecurityProvider provider = (securityProvider_ != null) ?
         securityProvider_ : SecurityProvider.getSecurityProvider();

      String algorithm = signersKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.equals("RSA")) {
        dgAlgorithm = rsaDigestAlgorithm(signersKey);
      }
      else if (algorithm.equals("RSASSA-PSS")) {
        dgAlgorithm = rsaPssDigestAlgorithm(signersKey);
      }
      else if (algorithm.equals("DSA")) {
        // DSA keys up to 1024 bits use SHA-1. Larger keys use SHA-256 only if the provider
        // supplies a SHA256withDSA signature; any failure of that probe falls back to SHA-1.
        if (provider.getKeyLength(signersKey) <= 1024) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha1
              .clone();
        }
        else {
          try {
            provider.getSignature("SHA256withDSA", 0, null);
            dgAlgorithm = (AlgorithmID) AlgorithmID.sha256
                  .clone();
          }
          catch (Throwable ex) {
            dgAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
          }
        }
      }
      else if (algorithm.equals("SHA224WITHDSA")) {
        dgAlgorithm = (AlgorithmID) AlgorithmID.sha224
            .clone();
      }
      else if (algorithm.equals("SHA256WITHDSA")) {
        dgAlgorithm = (AlgorithmID) AlgorithmID.sha256
            .clone();
      }
      else if (algorithm.equals("ECDSA") || algorithm.equals("EC")) {
        int keyLen = provider.getKeyLength(signersKey);
        // Examples: a 256-bit curve gives SHA-256, 384 gives SHA-384 and 521 gives SHA-512. The
        // thresholds differ from setAlgorithmsFromKey: a 300-bit key gives SHA-256 here but
        // SHA-384 there.
        if (keyLen < 384) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha256
                .clone();
        }
        else if (keyLen < 512) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha384
                .clone();
        }
        else  {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha512
                .clone();
        }
      }
      else if (algorithm.equals("EDDSA") || algorithm.startsWith("ED")) {
        try {
          AlgorithmID sigAlgorithm = edDsaKeyAlgorithmID(provider, signersKey);
          // dgAlgorithm is still null here, so this returns the EdDSA default digest: SHA-512 for
          // Ed25519, SHAKE-256-LEN(512) for Ed448.
          dgAlgorithm = checkEdDsaAlgorithms(sigAlgorithm, dgAlgorithm, true);
        }
        catch (InvalidKeyException ex) {
          throw new IllegalArgumentException(ex.getMessage());
        }
      }
    }
    // Anything not resolved above falls back to SHA-256.
    if (dgAlgorithm == null) {
      dgAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }

    return dgAlgorithm;
  }

  private AlgorithmID digestAlgorithmFor(Key signersKey, AlgorithmID sigAlgorithm) {
    AlgorithmID dgAlgorithm = null;
    if (sigAlgorithm == null) {
      dgAlgorithm = defaultDigestAlgorithm(signersKey);
    }
    else if (sigAlgorithm.equals(AlgorithmID.rsaEncryption)) {
        dgAlgorithm = rsaDigestAlgorithm(signersKey);
    }
    else if (sigAlgorithm.equals(AlgorithmID.rsassaPss)) {
      dgAlgorithm = rsaPssDigestAlgorithm(signersKey);
    }
    else {
      // The digest is read from the algorithm name, so test order matters. "SHA256" must come
      // before the bare "SHA" test, because every SHA-2 name also contains "SHA".
      String algoName = sigAlgorithm.getName();
      if (algoName != null) {
        algoName = algoName.toUpperCase(Locale.US);
        if (algoName.indexOf("SHA256") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        }
        else if (algoName.indexOf("SHA512") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
        }
        else if (algoName.indexOf("SHA384") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
        }
        else if (algoName.indexOf("SHA224") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
        }
        else if ((algoName.indexOf("SHA1") != -1) ||
                 (algoName.indexOf("SHA") != -1)) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
        }
        else if (algoName.indexOf("RIPEMD160") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.ripeMd160.clone();
        }
        else if (algoName.indexOf("RIPEMD128") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.ripeMd128.clone();
        }
        else if (algoName.indexOf("WHIRLPOOL") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.whirlpool.clone();
        }
        else if (algoName.indexOf("MD5") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.md5.clone();
        }
        else if (algoName.indexOf("MD2") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.md2.clone();
        }
        else if (algoName.indexOf("MD4") != -1) {
          dgAlgorithm = (AlgorithmID) AlgorithmID.md4.clone();
        }
        else if (algoName.equals("EDDSA") || algoName.startsWith("ED")) {
          dgAlgorithm = checkEdDsaAlgorithms(sigAlgorithm, dgAlgorithm, true);
        }
      }
    }

    if (dgAlgorithm == null) {
      dgAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    return dgAlgorithm;
  }

  private void setAlgorithmsFromKey(Key signersKey) {
    if (signersKey != null) {
      SecurityProvider provider = (securityProvider_ != null) ?
         securityProvider_ : SecurityProvider.getSecurityProvider();

      // Both algorithms are chosen together, so they always fit each other for the key types
      // listed.
      String algorithm = signersKey.getAlgorithm().toUpperCase(Locale.US);
      if (algorithm.equals("RSA")) {
        signatureAlgorithm_ = (AlgorithmID) AlgorithmID.rsaEncryption
            .clone();
        digestAlgorithm_ = rsaDigestAlgorithm(signersKey);
      }
      else if (algorithm.equals("RSASSA-PSS")) {
        signatureAlgorithm_ = (AlgorithmID) AlgorithmID.rsassaPss.clone();
        digestAlgorithm_ = rsaPssDigestAlgorithm(signersKey);
      }

      else if (algorithm.equals("DSA")) {
        if (provider.getKeyLength(signersKey) <= 1024) {
          digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha1
              .clone();
          signatureAlgorithm_ = (AlgorithmID) AlgorithmID.dsaWithSHA
              .clone();
        }
        else {
          try {
            provider.getSignature("SHA256withDSA", 0, null);
            digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha256.clone()
                  ;
            signatureAlgorithm_ = (AlgorithmID) AlgorithmID.dsaWithSHA256
                  .clone();
          }
          catch (Throwable ex) {
            digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha1.clone();
            signatureAlgorithm_ = (AlgorithmID) AlgorithmID.dsaWithSHA
                .clone();
          }
        }
      }

      else if (algorithm.equals("SHA224WITHDSA")) {
        digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha224
            .clone();
        signatureAlgorithm_ = (AlgorithmID) AlgorithmID.dsaWithSHA224
            .clone();
      }
      else if (algorithm.equals("SHA256WITHDSA")) {
        digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha256
            .clone();
        signatureAlgorithm_ = (AlgorithmID) AlgorithmID.dsaWithSHA256
            .clone();
      }

      else if (algorithm.equals("ECDSA") || algorithm.equals("EC")) {
        int keyLen = provider.getKeyLength(signersKey);

        // Examples: 256-bit keys give ECDSA with SHA-256, 384-bit keys SHA-384, and 521-bit keys
        // SHA-512.
        if (keyLen <= 256) {
          digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha256
                .clone();
          signatureAlgorithm_ = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256
                .clone();
        }
        else if (keyLen <= 384) {
          digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha384
                .clone();
          signatureAlgorithm_ = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384
                .clone();
        }
        else  {
          digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha512
                .clone();
          signatureAlgorithm_ = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512
                .clone();
        }
      }

      else if (algorithm.startsWith("EDDSA") || algorithm.startsWith("ED")) {
        try {
          signatureAlgorithm_ = edDsaKeyAlgorithmID(provider, signersKey);
          // With a null digest, checkEdDsaAlgorithms returns the scheme's default digest.
          digestAlgorithm_ = checkEdDsaAlgorithms(signatureAlgorithm_, null, true);
        }
        catch (InvalidKeyException ex) {
          throw new IllegalArgumentException(ex.getMessage());
        }
      }
    }
    // Unknown or null keys end with SHA-256 and rsaEncryption.
    if (digestAlgorithm_ == null) {
      digestAlgorithm_ = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    if (signatureAlgorithm_ == null) {
      signatureAlgorithm_ = (AlgorithmID) AlgorithmID.rsaEncryption
          .clone();
    }
  }

  private final AlgorithmID rsaDigestAlgorithm(Key signersKey) {
    AlgorithmID dgAlgorithm;
    SecurityProvider provider = (securityProvider_ != null) ?
       securityProvider_ : SecurityProvider.getSecurityProvider();
    int keyLen = provider.getKeyLength(signersKey);
    // Examples: 2048 and 3072-bit keys give SHA-256, 4096 and 7680 give SHA-384, and 8192 gives
    // SHA-512.
    if (keyLen <= 3072) {
      dgAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    else if (keyLen <= 7680) {
      dgAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
    }
    else {
      dgAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
    }
    return dgAlgorithm;
  }

  private final AlgorithmID rsaPssDigestAlgorithm(Key signersKey) {
    AlgorithmID dgAlgorithm = null;
    try {
      AlgorithmParameterSpec params = null;
      if (signersKey instanceof PrivateKey) {
        // A PSS key may carry parameters that fix the hash; they take precedence. Any failure
        // reading them is ignored, and the RSA key-size rule is used instead.
        RSAPrivateKey key = Util.getRSAPrivateKey(signersKey);
        if ((Object) key instanceof RSAPssPrivateKey) {
          params = ((RSAPssPrivateKey) (Object) key).getParams();
        }
      }
       else if (signersKey instanceof PublicKey) {
         RSAPublicKey key = Util.getRSAPublicKey(signersKey);
         if ((Object) key instanceof RSAPssPublicKey) {
           params = ((RSAPssPublicKey) (Object) key).getParams();
         }
      }
      if (params != null) {
        dgAlgorithm = ((RSAPssParameterSpec)params).getHashAlgorithm();
      }
    } catch (Exception pe) {
      if (debugMode_) {
        System.err.println("Error parsing RSA-PSS key: " + pe.toString());
      }
    }

    if (dgAlgorithm == null) {
      dgAlgorithm = rsaDigestAlgorithm(signersKey);
    }
    return dgAlgorithm;
  }

  /**
   * Returns the AlgorithmID of the given EdDSA private or public key.
   */
  private AlgorithmID edDsaKeyAlgorithmID(SecurityProvider provider, Key key) throws InvalidKeyException {
    if (key instanceof PrivateKey) {
      return provider.getKeyAlgorithmID((PrivateKey) key);
    }
    try {
      return new AlgorithmID(DerCoder.decode(key.getEncoded()).getComponentAt(0));
    }
    catch (CodingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  /**
   * With a digest given, it is validated against the EdDSA algorithm. Without one, the default is
   * returned. createIfNull lets a SHAKE-256-LEN digest without a parameter get INTEGER 512 added.
   * With a non-EdDSA algorithm and a null digest, null is returned.
   */
  private final AlgorithmID checkEdDsaAlgorithms(AlgorithmID sigAlg, AlgorithmID dgAlg, boolean createIfNull) {
    if (securityProvider_ == null) {
      SecurityProvider.getSecurityProvider();
    }

    if (dgAlg != null) {
      ASN1Object param = dgAlg.getParameter();
      if (AlgorithmID.ed25519.equals(sigAlg)) {
        if (!AlgorithmID.sha512.equals(dgAlg)) {
          throw new IllegalArgumentException("Illegal digest algorithm (" + dgAlg.getName()+
                                             "). Ed25519 must be used with SHA-512!");
        }
        // For Ed25519 the SHA-512 parameter may be absent or NULL; anything else is rejected.
        if (param != null && !param.isA(ASN.NULL)) {
          throw new IllegalArgumentException("SHA512 digest algorithm parameter must be absent for Ed25519 signature!");
        }
      }
      else if (AlgorithmID.ed448.equals(sigAlg)) {
        // Ed448 accepts SHAKE-256 or SHAKE-256-LEN. Only the LEN form carries an output length,
        // and it must be 512 bits.
        if (!AlgorithmID.shake256Len.equals(dgAlg) && !AlgorithmID.shake256.equals(dgAlg)) {
          throw new IllegalArgumentException("Illegal digest algorithm ("
                                             + dgAlg.getName()+
                                             "). Ed448 must be used with SHAKE-256!");
        }
        if (AlgorithmID.shake256Len.equals(dgAlg)) {
          if (param == null) {
            if (createIfNull) {
              dgAlg.setParameter(new INTEGER(512));
            }
          }
          else if (!param.isA(ASN.INTEGER) || ((BigInteger)param.getValue()).intValue() != 512) {
            throw new IllegalArgumentException("SHA256-LEN digest algorithm parameter must be INTEGER (512) for Ed448!");
          }
        }
      }
      else {
        throw new IllegalArgumentException("Not supported EdDSA key/signature algorithm: " + sigAlg.getName());
      }
    }
    else {
      if (AlgorithmID.ed25519.equals(sigAlg)) {
        dgAlg = (AlgorithmID) AlgorithmID.sha512.clone();
      }
      else if (AlgorithmID.ed448.equals(sigAlg)) {
        // The Ed448 default is SHAKE-256-LEN with length 512, filled in explicitly.
        dgAlg = (AlgorithmID) AlgorithmID.shake256Len.clone();
        dgAlg.setParameter(new INTEGER(512));
      }
    }

    return dgAlg;
  }

  /**
   * Clears the encoded forms of its sub objects. Should be called if a field has
   * explicitly to re-calculate its encoded form.
   */
  void clearEncodedForms() {
    version_.getEncoded();
    // Each sub-object drops its cached encoding, so the next toASN1Object rebuilds it from the
    // current state instead of reusing received bytes.
    if (signerIdentifier_ != null) {
      signerIdentifier_.clearEncoded();
    }
    if (digestAlgorithm_ != null && digestAlgorithm_ instanceof CMSAlgorithmID) {
      ((CMSAlgorithmID) digestAlgorithm_).clearEncoded();
    }
    if (signedAttributes_ != null) {
      signedAttributes_.clearEncoded();
    }
    if (signatureAlgorithm_ != null && signatureAlgorithm_ instanceof CMSAlgorithmID) {
      ((CMSAlgorithmID) signatureAlgorithm_).clearEncoded();
    }
    if (signatureValue_ != null) {
      signatureValue_.clearEncoded();
    }
    if (unsignedAttributes_ != null) {
      unsignedAttributes_.clearEncoded();
    }
    // The encapsulated content type of streamed signed data is cleared too, because a ContentType
    // attribute built from it must match the current value.
    if (signedContent_ != null && signedContent_ instanceof SignedDataStream) {
      ObjectID eContenType = ((SignedDataStream)signedContent_).getEncapsulatedContentType();
      if (eContenType instanceof CMSObjectID) {
        ((CMSObjectID)eContenType).clearEncoded();
      }
    }
  }

}
