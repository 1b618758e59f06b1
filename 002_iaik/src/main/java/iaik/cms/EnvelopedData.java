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
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents the CMS EnvelopedData content type.
 * 
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /** Used internally */
  protected EnvelopedData() {
    super();
    // A block size of -1 marks no block size chosen, so toASN1Object falls back to a
    // definite-length encoding unless a positive size is passed.
    blockSize_ = -1;
  }

  /**
   * Construct an EnvelopedData object from the content data using the CMS data
   * content type OID.
   * 
   * @param data
   *          the data content that should be included in this EnvelopedData
   *          object.
   * @param cipherAlg
   *          the algorithm that should be used for the content encryption.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported or not a valid content
   *              encryption algorithm.
   */
  public EnvelopedData(byte[] data, AlgorithmID cipherAlg)
      throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, data, cipherAlg, -1);
  }

  /**
   * Construct an EnvelopedData object from the content type and data.
   * 
   * @param contentType
   *          the OID of the content.
   * @param data
   *          the data content that should be included in this EnvelopedData
   *          object.
   * @param cipherAlg
   *          the algorithm that should be used for the content encryption.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported or not a valid content
   *              encryption algorithm.
   */
  public EnvelopedData(ObjectID contentType, byte[] data, AlgorithmID cipherAlg)
      throws NoSuchAlgorithmException {

    this(contentType, data, cipherAlg, -1);
  }

  /**
   * Construct an EnvelopedData object from the content data using the CMS data
   * content type OID.
   * 
   * @param data
   *          the data content that should be included in this EnvelopedData
   *          object.
   * @param cipherAlg
   *          the algorithm that should be used for the content encryption.
   * @param keySize
   *          the length of the symmetric key. A keysize of -1 lets the provider
   *          chose the default key size.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported or not a valid content
   *              encryption algorithm.
   */
  public EnvelopedData(byte[] data, AlgorithmID cipherAlg, int keySize)
      throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, data, cipherAlg, keySize);
  }

  /**
   * Construct an EnvelopedData object from the content type and data.
   * 
   * @param contentType
   *          the OID of the content.
   * @param data
   *          the data content that should be included in this EnvelopedData
   *          object.
   * @param cipherAlg
   *          the algorithm that should be used for the content encryption.
   * @param keySize
   *          the length of the symmetric key. A keysize of -1 lets the provider
   *          chose the default key size.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported or not a valid content
   *              encryption algorithm.
   */
  public EnvelopedData(ObjectID contentType, byte[] data, AlgorithmID cipherAlg,
      int keySize) throws NoSuchAlgorithmException {

    this(contentType, data, cipherAlg, keySize, null);
  }

  /**
   * Construct an EnvelopedData object from the content type and data with a
   * given security provider.
   * 
   * @param contentType
   *          the OID of the content.
   * @param data
   *          the data content that should be included in this EnvelopedData
   *          object.
   * @param cipherAlg
   *          the algorithm that should be used for the content encryption.
   * @param keySize
   *          the length of the symmetric key. A keysize of -1 lets the provider
   *          chose the default key size.
   * @param secProvider
   *          the SecurityProvider that should be used for this object.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported or not a valid content
   *              encryption algorithm.
   */
  public EnvelopedData(ObjectID contentType, byte[] data, AlgorithmID cipherAlg,
      int keySize, SecurityProvider secProvider) throws NoSuchAlgorithmException {

    // The no-argument constructor runs first so blockSize_ starts at -1 before the content and key
    // are set.
    this();
    securityProvider_ = secProvider;
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, data);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // keyChanged_ makes toASN1Object encrypt this new key for every recipient on the next
    // encoding; without it, recipients would carry no encrypted key.
    symmetricKey_ = createSymmetricKey(cipherAlg, keySize);
    keyChanged_ = true;
  }

  /**
   * Construct an EnvelopedData object from the recipient infos and the
   * enveloped content info.
   * 
   * @param recipientInfos
   *          the list of at least one recipient info.
   * @param encryptedContentInfo
   *          the enveloped (encrypted) content info.
   */
  public EnvelopedData(RecipientInfo[] recipientInfos,
      EncryptedContentInfo encryptedContentInfo) {

    this();
    // The key stays null here, so toASN1Object keeps the recipient infos as they are and does not
    // encrypt a key again.
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Construct an EnvelopedData object from a ASN1Object (SEQUENCE) of
   * EnvelopedData against a valid CMS EnvelopedData object.
   * 
   * @param asn
   *          the ASN1Object (SEQUNCE) representing the EnvelopedData.
   * @exception CMSParsingException
   *              if the parsing failed.
   */
  public EnvelopedData(ASN1Object asn) throws CMSParsingException {
    this(asn, null);
  }

  /**
   * Construct an EnvelopedData object from a ASN1Object (SEQUENCE) of
   * EnvelopedData against a valid CMS EnvelopedData object.
   * 
   * @param asn
   *          the ASN1Object (SEQUNCE) representing the EnvelopedData.
   * @param securityProvider
   *          the SecurityProvider that should be used for this object.
   * @exception CMSParsingException
   *              if the parsing failed.
   */
  public EnvelopedData(ASN1Object asn, SecurityProvider securityProvider)
      throws CMSParsingException {

    this();

    // The provider must be stored before decode, because decode hands it to the parsed recipient
    // infos and the EncryptedContentInfo.
    this.securityProvider_ = securityProvider;
    decode(asn);
  }

  /**
   * Construct an EnvelopedData object from a Stream of EnvelopedData against a
   * valid CMS EnvelopedData object.
   * 
   * @param inStream
   *          the input stream containing the encoded EnvelopedData.
   * @exception CMSParsingException
   *              if the parsing failed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public EnvelopedData(InputStream inStream) throws CMSParsingException,
      IOException {

    this(inStream, null);
  }

  /**
   * Construct an EnvelopedData object from a Stream of EnvelopedData against a
   * valid CMS EnvelopedData object with a given security provider.
   * 
   * @param inStream
   *          the input stream containing the encoded EnvelopedData.
   * @param secProvider
   *          the SecurityProvider that should be used for this object.
   * @exception CMSParsingException
   *              if the parsing failed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public EnvelopedData(InputStream inStream, SecurityProvider secProvider)
      throws CMSParsingException, IOException {

    this();

    this.securityProvider_ = secProvider;
    decode(inStream);
  }

  /**
   * {@inheritDoc}
   */
  public void decode(ASN1Object asn) throws CMSParsingException {
    try {
      // The object is DER-encoded again and parsed as a stream, so only one parsing path exists.
      decode(new ByteArrayInputStream(DerCoder.encode(asn)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void decode(InputStream _inStream) throws IOException,
      CMSParsingException {
    DerInputStream inStream = (_inStream instanceof DerInputStream)
        ? (DerInputStream) _inStream
        : new DerInputStream(_inStream);

    RecipientInfo[] recinfos;
    DerInputStream envDataStream;
    // Input is either a bare EnvelopedData SEQUENCE or a ContentInfo that wraps one, and the first
    // tag decides which.
    DerInputStream seqstream = inStream.readSequence();

    // tag 6: OBJECT IDENTIFIER, i.e. the content is wrapped in a ContentInfo
    if (seqstream.nextTag() == 6) {
      // program is aware of ContentInfo

      if (seqstream.readObjectID().equals(ObjectID.cms_envelopedData)) {

        DerInputStream derstream = seqstream.readContextSpecific();

        envDataStream = derstream.readSequence();
      } else {

        // A ContentInfo with any other content type is rejected, never read as EnvelopedData.
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
    } else {
      envDataStream = seqstream;
    }

    version_ = envDataStream.readInteger().intValue();

    if (envDataStream.nextIsContextSpecific()) {
      // OriginatorInfo
      int tag = envDataStream.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException(
            "Invalid OriginatorInfo tag: " + tag);
      }
      originatorInfo_ = new OriginatorInfo(envDataStream);
    }

    recinfos = RecipientInfo.parseRecipientInfos(envDataStream, securityProvider_);
    recipientInfos_ = Util.getVector(recinfos);

    // An empty OriginatorInfo holds no certificates, so the lookup for key-agree recipients is
    // skipped.
    if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {

      for (int i = 0; i < recinfos.length; i++) {

        // Type 1 is the only recipient type cast to KeyAgreeRecipientInfo, so the cast holds only
        // for that type.
        if (recinfos[i].getRecipientInfoType() == 1) {

          // take the originator's public key from the originator information:

          KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) recinfos[i];
          KeyIdentifier originatorKeyIdentifier = kari.getOriginator();

          // Key id type 4 is excluded; every other identifier is cast to CertificateIdentifier,
          // and a failed cast falls into the catch below.
          if (originatorKeyIdentifier != null
              && originatorKeyIdentifier.getKeyIdType() != 4) {
            try {
              CertificateIdentifier originatorCertIdentifier = (CertificateIdentifier) originatorKeyIdentifier;

              X509Certificate cert = originatorInfo_
                  .getCertificate(originatorCertIdentifier);

              if (cert != null) {
                // The originator's public key comes from a matching certificate in OriginatorInfo;
                // with no match the recipient is left as it was.
                kari.setOriginatorKeys(cert.getPublicKey(), null);
              }

            } catch (Exception ex) {
              // ignore
              // originatorInfo is only a help for us
            }
          }
        }
      }
    }

    encryptedContentInfo_ = new EncryptedContentInfo();
    // The provider is set before decode so the content decryption uses it.
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.decode(envDataStream);

    if (envDataStream.nextIsContextSpecific()) {
      // set unprotected Attributes
      try {
        // Unprotected attributes are the only optional field after the content and must carry
        // context tag [1].
        int tag = envDataStream.readContextSpecific(17);
        if (tag != 1) {
          throw new CMSParsingException(
              "Invalid tag for unprotected attributes: " + tag);
        }
        unprotectedAttrs_ = CMSAttributes
            .parseAttributes(DerCoder.decode(envDataStream));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: "
            + ex.getMessage());
      }
    }
    // The closing end-of-contents marker is read only when the provider version is 3.16 or higher.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      envDataStream.readEOC();
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getContent() {
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }

  /**
   * {@inheritDoc}
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException(
        "Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * {@inheritDoc}
   */
  public void setContent(byte[] content) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException(
        "Cannot set content. Internal EncryptedContentInfo not initialized!");
    }
    ((EncryptedContentInfo) encryptedContentInfo_).setContent(content);
  }

  /**
   * {@inheritDoc}
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A blockSize of zero or less falls back to the stored value, which is -1 unless set
    // elsewhere.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }
    // The content key is encrypted for recipients only once after it changes; later encodings
    // reuse the encrypted keys.
    if ((symmetricKey_ != null) && keyChanged_) {
      // encrypt CEK for all recipients
      Enumeration e = recipientInfos_.elements();
      while (e.hasMoreElements()) {
        RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();
        recipientInfo.encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }
    encryptedContentInfo_.setBlockSize(blockSize);
    // A positive block size gives an indefinite-length SEQUENCE; otherwise the length is definite.
    SEQUENCE sequence = new SEQUENCE(blockSize > 0);
    try {
      sequence.addComponent(new INTEGER(version_));
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      sequence.addComponent(RecipientInfo
          .createRecipientInfos(recipientInfos_));
      sequence.addComponent(encryptedContentInfo_.toASN1Object());
      // set unprotected Attributes
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object unprotAttrsAsn = ASN.createSetOf((ASN1Type[]) (Object) unprotectedAttrs_);
        sequence.addComponent(new CON_SPEC(1,
            unprotAttrsAsn, true));
      }
      return sequence;
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // toASN1Object() with no argument is the inherited form, which leads into toASN1Object(int)
      // above.
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

} /* end EnvelopedData */
