/*
 * Builds, DER-encodes, parses and verifies a CMS AuthenticatedData message whose content is held
 * in memory as one byte array. On the sending side, a constructor either generates a fresh MAC key
 * or takes a MAC that is already computed, and recipients must be registered before encoding.
 * toASN1Object then encrypts the key for every recipient once, adds a message-digest attribute
 * when authenticated attributes exist, computes the MAC and assembles the fields in their ASN.1
 * order. On the receiving side, decode fills the fields from a stream, setupMac supplies the key,
 * detached content is set through setContent or setInputStream, and verifyMac recomputes the MAC
 * and compares it.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class AuthenticatedData extends AuthenticatedDataStream implements Content
{

  /**
   * Encapsulated content and the MAC or digest input; null means detached or no content, which
   * verifyMac rejects.
   */
  private byte[] content;

  /**
   * Every constructor reaches this one, so each instance starts with blockSize -1; toASN1Object
   * falls back to it when given 0 or less, which yields a SEQUENCE built with false.
   */
  protected AuthenticatedData()
  {
    blockSize = -1;
  }

  /**
   * Delegates with no digest algorithm and the default provider; without a digest algorithm,
   * encoding throws once authenticated attributes are added.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType,
                           byte[] content, // null = detached
                           AlgorithmID macAlgorithm,
                           int keySizeOfMacKey,
                           AlgorithmParameterSpec macParamSpec,
                           int mode) throws NoSuchAlgorithmException
  {
    this(encapsulatedContentType, content, macAlgorithm, keySizeOfMacKey, macParamSpec, (AlgorithmID) null, mode, (SecurityProvider) null);
  }

  public AuthenticatedData(ObjectID encapsulatedContentType,
                           byte[] content, // null = detached
                           AlgorithmID macAlgorithm,
                           int keySizeOfMacKey,
                           AlgorithmParameterSpec macParamSpec,
                           int mode,
                           SecurityProvider securityProvider) throws NoSuchAlgorithmException
  {
    this(encapsulatedContentType, content, macAlgorithm, keySizeOfMacKey, macParamSpec, (AlgorithmID) null, mode, securityProvider);
  }

  public AuthenticatedData(ObjectID encapsulatedContentType,
                           byte[] content, // null = detached
                           AlgorithmID macAlgorithm,
                           int keySizeOfMacKey,
                           AlgorithmParameterSpec macParamSpec,
                           AlgorithmID digestAlgorithm,
                           int mode) throws NoSuchAlgorithmException
  {
    this(encapsulatedContentType, content, macAlgorithm, keySizeOfMacKey, macParamSpec, digestAlgorithm, mode, (SecurityProvider) null);
  }

  /**
   * Main sending constructor: it validates the arguments, stores them and generates a new MAC key,
   * leaving keyPending set so the first toASN1Object call encrypts that key for each recipient.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType,
                           byte[] content, // null = detached
                           AlgorithmID macAlgorithm,
                           int keySizeOfMacKey,
                           AlgorithmParameterSpec macParamSpec,
                           AlgorithmID digestAlgorithm,
                           int mode,
                           SecurityProvider securityProvider) throws NoSuchAlgorithmException
  {
    this();

    if (encapsulatedContentType == null)
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    if (mode != IMPLICIT && mode != EXPLICIT)
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
                                         "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    if (macAlgorithm == null)
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");

    this.encapsulatedContentType = encapsulatedContentType;
    this.content = content;
    this.macAlgorithm = macAlgorithm;
    this.keySize = keySizeOfMacKey;
    this.macParameterSpec = macParamSpec;
    this.digestAlgorithm = digestAlgorithm;
    this.securityProvider = securityProvider;
    this.mode = mode;

    SecurityProvider secProv = this.securityProvider;
    // A null provider is kept in the field, and the default provider is only looked up for this
    // key generation.
    if (secProv == null)
      secProv = SecurityProvider.getSecurityProvider();
    this.macKey = secProv.generateKey(this.macAlgorithm, this.keySize); // might throw a NoSuchAlgorithmException
    this.keyPending = true;
  }

  /**
   * For a MAC computed elsewhere: no key is generated and keyPending is false, so toASN1Object
   * encrypts no key, and because mac is non-null it reuses this value instead of computing one.
   * The provider field stays null and no MAC parameter spec is stored.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType,
                           byte[] content, // null for no encapsulated content
                           AlgorithmID macAlgorithm,
                           byte[] mac,
                           AlgorithmID digestAlgorithm,
                           int mode) throws NoSuchAlgorithmException
  {
    this();
    if (encapsulatedContentType == null)
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    if (macAlgorithm == null)
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    if (mode != IMPLICIT && mode != EXPLICIT)
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
                                         "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");

    this.encapsulatedContentType = encapsulatedContentType;
    this.content = content;
    this.macAlgorithm = macAlgorithm;
    this.mac = mac;
    this.digestAlgorithm = digestAlgorithm;
    this.keyPending = false;
    this.mode = mode;
  }

  public AuthenticatedData(InputStream in) throws CMSParsingException, IOException
  {
    this(in, (SecurityProvider) null);
  }

  public AuthenticatedData(InputStream in, SecurityProvider securityProvider) throws CMSParsingException, IOException
  {
    this();
    // Stored before decode because parseRecipientInfos receives this provider.
    this.securityProvider = securityProvider;
    decode(in);
  }

  /**
   * Re-encodes the object to DER and parses it through the stream decoder; an IOException keeps
   * only its message in the CMSParsingException.
   */
  public void decode(ASN1Object obj) throws CMSParsingException
  {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  public void decode(InputStream in) throws IOException, CMSParsingException
  {
    // verifyMac passes !decoding to toAsn1SET, so parsed messages rebuild their attribute SET with
    // false and locally built ones with true.
    decoding = true;
    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);

    DerInputStream asnStream = ((DerInputStream)in).readSequence();
    // tag 6: OBJECT IDENTIFIER, i.e. the content is wrapped in a ContentInfo
    if (asnStream.nextTag() == 6) {
      if (!asnStream.readObjectID().equals(ObjectID.cms_authData))
        throw new CMSParsingException("Content type not AutheticatedData!");
      // The explicit [0] field of the ContentInfo holds the AuthenticatedData SEQUENCE, and it
      // becomes the reader for all later fields.
      derReader = asnStream.readContextSpecific().readSequence();
    } else {
      derReader = asnStream;
    }

    // The version is read and stored but not checked against any value.
    version = derReader.readInteger().intValue();

    int tag;
    if (derReader.nextIsContextSpecific()) {
      tag = derReader.readContextSpecific(16);
      // OriginatorInfo is the only optional field allowed before the recipient infos, so any tag
      // other than 0 is rejected.
      if (tag != 0)
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected " + 0 + ")");
      this.originatorInfo = new OriginatorInfo(derReader);
    }

    RecipientInfo[] recipients = RecipientInfo.parseRecipientInfos(derReader, securityProvider);
    this.recipientInfos = Util.getVector(recipients);

    // For each key-agreement recipient whose originator identifier has a key id type other than 4,
    // the matching certificate from OriginatorInfo supplies the originator public key. Any failure
    // there is swallowed, so decoding goes on and that recipient simply gets no originator key.
    if ((this.originatorInfo != null) && !this.originatorInfo.isEmpty()) {
      for (int i=0; i<recipients.length; i++) {
        // type 1: KeyAgreeRecipientInfo
        if (recipients[i].getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo)recipients[i];
          KeyIdentifier originator = kari.getOriginator();
          if ((originator != null) && (originator.getKeyIdType() != 4)){
            try {
              X509Certificate certificate = this.originatorInfo.getCertificate((CertificateIdentifier) originator);
              if (certificate != null)
                kari.setOriginatorKeys(certificate.getPublicKey(), null);
            } catch (Exception ex) { /* ignore */ }
          }
        }
      }
    }

    // The MAC algorithm is required; a following context-specific field must be tag 1, the
    // optional digest algorithm.
    this.macAlgorithm = new AlgorithmID(derReader);
    if (derReader.nextIsContextSpecific()) {
      tag = derReader.readContextSpecific(16);
      if (tag != 1)
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected " + 1 + ")");
      this.digestAlgorithm = new AlgorithmID(derReader);
    }

    this.encapsulatedContent = new EncapsulatedContentInfo(derReader);
    this.encapsulatedContentType = encapsulatedContent.getContentType();
    // Without encapsulated content the message is treated as explicit, and content stays null
    // until the detached data is supplied through setContent or setInputStream.
    if (!encapsulatedContent.hasContent()) {
      mode = EXPLICIT;
    } else {
      this.content = ((EncapsulatedContentInfo)encapsulatedContent).getContent();
    }

    notifyEOF();
  }

  /**
   * Sets the secret MAC key used for verifying the MAC.
   * @param key
   */
  public void setupMac(SecretKey key)
  {
    // Must be called before verifyMac on parsed data, because verifyMac throws when the key is
    // null.
    this.macKey = key;
  }

  /**
   * Returns false only when the recomputed MAC differs from the stored one. A wrong content type,
   * a content hash mismatch or a missing digest algorithm is thrown inside the try and wrapped as
   * CMSMacException, while the three null checks before it throw NullPointerException directly.
   */
  public boolean verifyMac() throws CMSMacException
  {
    SecurityProvider secProv = this.securityProvider;
    if (secProv == null)
      secProv = SecurityProvider.getSecurityProvider();

    if (this.macAlgorithm == null)
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    if (this.macKey == null)
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    if (this.content == null)
      throw new NullPointerException("Cannot verify Mac from null content!");
    try {
      // The parameter spec is derived from the algorithm ID; if that fails, the previous value is
      // kept, which is null for a parsed message.
      this.macParameterSpec = secProv.getAlgorithmParameterSpec(this.macAlgorithm);
    } catch (Exception ex) { /* ignore */ }

    try {
      if (this.authenticatedAttributes.size() > 0) {
        AttributeValue contentTypeAttr = null;
        Attribute at = this.authenticatedAttributes.getAttribute(CMSContentType.oid);
        if (at != null) {
          contentTypeAttr = at.getAttributeValue();
          if (contentTypeAttr != null) {
            // The value may already be a CMSContentType or a generic value that has to be
            // re-parsed from its ASN.1 form.
            ObjectID oid = (contentTypeAttr instanceof CMSContentType)
                ? ((CMSContentType)contentTypeAttr).get()
                : new CMSContentType((ASN1Object)contentTypeAttr.toASN1Object()).get();

            if (!oid.equals(encapsulatedContentType))
              throw new InvalidContentTypeException();
          }
        }
        // An attribute whose value is null counts as missing just like an absent attribute.
        if (contentTypeAttr == null)
          throw new InvalidContentTypeException("Missing ContentType attribute!");

        if (this.digestAlgorithm == null)
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
        // The content is hashed with the digest algorithm and compared to the messageDigest
        // attribute, tying the content to the attributes that the MAC covers.
        byte[] hash = secProv.getHash(this.digestAlgorithm, this.content);
        if (!CryptoUtils.equalsBlock(hash, getAuthenticatedDigest()))
          throw new InvalidContentHashException();

        // With attributes present, the MAC input is the DER encoding of the attribute SET and not
        // the content, matching what toASN1Object fed to calculateMac.
        byte[] encodedAttr = DerCoder.encode(this.authenticatedAttributes.toAsn1SET(!this.decoding));
        return CryptoUtils.equalsBlock(this.mac, secProv.calculateMac(this.macAlgorithm, this.macKey, this.macParameterSpec, encodedAttr));
      }
      return CryptoUtils.equalsBlock(this.mac, secProv.calculateMac(this.macAlgorithm, this.macKey, this.macParameterSpec, this.content));
    } catch (CodingException ex) {
      throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

  /* (non-Javadoc)
   * @see iaik.cms.Content#getContent()
   */
  public byte[] getContent()
  {
    return content;
  }

  @Override
  public InputStream getInputStream()
  {
    // A null is returned rather than an empty stream, and each call starts a new stream at byte 0.
    if (this.content == null) { return null; }
    return new ByteArrayInputStream(this.content);
  }

  @Override
  public void setInputStream(InputStream in)
  {
    // A null stream leaves the content unchanged; otherwise the whole stream is read into memory
    // and replaces it, and read errors surface as a runtime exception.
    if (in != null) {
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Utils.copyStream(in, bout, null);
        this.content = bout.toByteArray();
      } catch (Exception ex) {
        throw new CMSRuntimeException("Error reading from stream!", ex);
      }
    }
  }

  /* (non-Javadoc)
   * @see iaik.cms.Content#setContent(byte[])
   */
  public void setContent(byte[] content)
  {
    this.content = content;
  }


  /**
   * Fields are added in the order the AuthenticatedData SEQUENCE requires, so reordering the
   * addComponent calls changes the encoding. For example, toASN1Object(0) with the default
   * blockSize -1 uses -1, so the SEQUENCE is built with false and the encapsulated content
   * receives block size -1.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException
  {
    SecurityProvider secProv = this.securityProvider;
    if (secProv == null)
      secProv = SecurityProvider.getSecurityProvider();
    if (blockSize <= 0)
      blockSize = this.blockSize;

    if (this.encapsulatedContentType == null)
      throw new NullPointerException("Encapsulated content type not set.");
    if ((this.recipientInfos == null) || (this.recipientInfos.size() == 0))
      throw new NullPointerException("No recipients specified.");
    if (this.macAlgorithm == null)
      throw new NullPointerException("No Mac algorithm specified.");

    // encrypt the mac key for each recipient
    if ((this.macKey != null) && this.keyPending) {
      Enumeration recipients = this.recipientInfos.elements();
      while (recipients.hasMoreElements()) {
        ((RecipientInfo)recipients.nextElement()).encryptKey(this.macKey);
      }
      this.keyPending = false;
    }

    SEQUENCE authData = new SEQUENCE(blockSize > 0);
    authData.addComponent(new INTEGER(this.version));

    if ((this.originatorInfo != null) && !this.originatorInfo.isEmpty()) {
      authData.addComponent(new CON_SPEC(0, this.originatorInfo.toASN1Object(), true));
    }

    authData.addComponent(RecipientInfo.createRecipientInfos(this.recipientInfos));

    // Absent parameters are left out and explicit NULL parameters are written as NULL, so the
    // emitted algorithm ID keeps its form; this changes the shared macAlgorithm object itself.
    ASN1Object param = macAlgorithm.getParameter();
    if (param == null) { // no parameters: omit them
      macAlgorithm.encodeAbsentParametersAsNull(false);
    } else if (param.isA(ASN.NULL)) { // NULL parameters: encode them as NULL
      macAlgorithm.encodeAbsentParametersAsNull(true);
    }
    authData.addComponent(this.macAlgorithm.toASN1Object());

    if (this.digestAlgorithm != null)
      authData.addComponent(new CON_SPEC(1, this.digestAlgorithm.toASN1Object(), true));

    // Content is embedded only in IMPLICIT mode with non-null content; EXPLICIT mode or null
    // content writes just the content type.
    if ((this.mode == IMPLICIT) && (this.content != null)) {
      this.encapsulatedContent = new EncapsulatedContentInfo(this.content, this.encapsulatedContentType);
      this.encapsulatedContent.setBlockSize(blockSize);
    } else {
      this.encapsulatedContent = new EncapsulatedContentInfo(this.encapsulatedContentType);
    }

    authData.addComponent(this.encapsulatedContent.toASN1Object());

    SET authAttrs = null;
    if (authenticatedAttributes.size() > 0) {
      if (this.digestAlgorithm == null)
        throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");

      // A messageDigest attribute is added only when none is present, and it is stored in the
      // attribute set, so later encodings keep the first digest even if the content was replaced.
      if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
        try {
          byte[] dgst = secProv.getHash(digestAlgorithm, content);
          this.authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(dgst)));
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm " +
              digestAlgorithm.getAlgorithm().getName() + " not supported!");
        } catch (CodingException ex) {
          throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
        }
      }

      try {
        // The same SET object is emitted under tag [2] and DER-encoded as the MAC input, keeping
        // what is sent and what is MACed identical.
        authAttrs = this.authenticatedAttributes.toAsn1SET(true);
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " + ex.getMessage());
      }
      authData.addComponent(new CON_SPEC(2, authAttrs, true));
    }

    // The MAC is computed only while mac is null, so after the first encoding, or with a supplied
    // MAC, changes to content or attributes do not update it.
    if (this.mac == null) {
      try {
        // the mac is calculated over the encoded authenticated attributes, if present, else over the content
        byte[] input = null;
        if (authAttrs != null) {
          input = DerCoder.encode(authAttrs);
        } else {
          input = this.content;
        }
        this.mac = secProv.calculateMac(this.macAlgorithm, this.macKey, this.macParameterSpec, input);
      } catch (Exception ex) {
        throw new CMSException("Mac calculation error: " + ex.toString());
      }
    }

    authData.addComponent(new OCTET_STRING(this.mac));

    // Unauthenticated attributes go under tag [3], after the MAC, and are not part of its input.
    if (unauthenticatedAttributes.size() > 0) {
      try {
        authData.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: " + ex.getMessage());
      }
    }

    return authData;
  }


  @Override
  public byte[] getEncoded() throws CMSException
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The first call also performs the one-time key encryption and MAC calculation inside
      // toASN1Object; an IOException from writing keeps only its message in the CMSException.
      DerCoder.encodeTo(this.toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

}
