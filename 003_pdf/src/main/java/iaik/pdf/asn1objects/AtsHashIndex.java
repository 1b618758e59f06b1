package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAttribute;
import iaik.cms.CertificateChoices;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignerInfo;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * The ats-hash-index attribute (ETSI TS 101 733 V2.2.1) of an archive-time-stamp-v3: <code>
ATSHashIndex ::= SEQUENCE {
   hashIndAlgorithm AlgorithmIdentifier DEFAULT {algorithm id-sha256},
   certificatesHashIndex SEQUENCE OF OCTET STRING,
   crlsHashIndex SEQUENCE OF OCTET STRING,
   unsignedAttrsHashIndex SEQUENCE OF OCTET STRING }
   </code> Each unsigned attribute is hashed as a whole.
 */
public class AtsHashIndex extends AbstractAtsHashIndex {

  /**
   * The object id of the ats-hash-index attribute: 0.4.0.1733.2.5.
   */
  public static final ObjectID oid = new ObjectID("0.4.0.1733.2.5", "ats-hash-index");

  static {
    // Lets Attribute decode ats-hash-index values into this class once the class is loaded.
    Attribute.register(oid, AtsHashIndex.class);
  }

  /**
   * One digest per unsigned attribute, in the order the attributes were given.
   */
  private Vector<byte[]> unsignedAttrsHashIndex_ = new Vector<byte[]>();

  /**
   * Empty index with SHA-256, to be decoded.
   */
  protected AtsHashIndex() throws NoSuchAlgorithmException {
    super();
  }

  /**
   * Creates the index of the given certificates, revocation values and unsigned attributes.
   * @param hashAlgorithm the hash algorithm (SHA-256 if null)
   * @param certificates the certificates of the SignedData
   * @param revInfos the revocation values of the SignedData
   * @param unsignedAttributes the unsigned attributes of the archived signer
   */
  public AtsHashIndex(AlgorithmID hashAlgorithm, CertificateChoices[] certificates, RevocationInfoChoice[] revInfos,
      Attribute[] unsignedAttributes) throws NoSuchAlgorithmException, CodingException {
    super(hashAlgorithm, certificates, revInfos);
    // Null unsigned attributes give an empty index, which is encoded as an empty SEQUENCE.
    if (unsignedAttributes != null) {
      for (Attribute attribute : unsignedAttributes) {
        unsignedAttrsHashIndex_.add(hash(attribute));
      }
    }
  }

  /**
   * The whole attribute, type and values, is hashed from its DER encoding. A CMSAttribute supplies
   * its own encoding; any other attribute is encoded here.
   */
  private byte[] hash(Attribute attribute) {
    return calculateHash(attribute instanceof CMSAttribute ? ((CMSAttribute) attribute).getEncoded()
        : DerCoder.encode(attribute.toASN1Object()));
  }

  @Override
  protected boolean containsUnsignedAttrWithoutOriginalValues(SignerInfo archivedSignerInfo) throws CodingException {
    // Hashes the signer's present unsigned attributes in the same way as at creation, so they can
    // be compared with the index. Null attributes give an empty list.
    Vector<byte[]> present = new Vector<byte[]>();
    Attribute[] attributes = archivedSignerInfo.getUnsignedAttributes();
    for (int i = 0; attributes != null && i < attributes.length; i++) {
      present.add(hash(attributes[i]));
    }
    return !AtsHashIndexv3.containsAll(present, unsignedAttrsHashIndex_);
  }

  @Override
  protected boolean decodeHashIndAlgorithm(ASN1Object obj) throws CodingException {
    // Four components mean hashIndAlgorithm is encoded. Three mean it was left out as DEFAULT,
    // e.g. {certs, crls, attrs}, and SHA-256 applies.
    boolean present = obj.countComponents() == 4;
    hashAlgorithm_ = present ? new AlgorithmID(obj.getComponentAt(0)) : DEFAULTHASHALGORITHM;
    return present;
  }

  @Override
  protected void decodeUnsignedAttrRelatedHashes(ASN1Object obj) throws CodingException {
    unsignedAttrsHashIndex_ = AtsHashIndexv3.decodeHashes(obj);
  }

  @Override
  protected SEQUENCE unsignedAttrRelatedSequenceToASN1Object() throws CodingException {
    return AtsHashIndexv3.encodeHashes(unsignedAttrsHashIndex_);
  }

  @Override
  protected void addHashIndAlgorithm(SEQUENCE obj) {
    AtsHashIndexv3.addAlgorithm(obj, hashAlgorithm_);
  }

  @Override
  protected String unsignedAttrRelatedToString() {
    return "\nUnsigned attribute hashes: " + unsignedAttrsHashIndex_.size();
  }

  @Override
  protected boolean unsignedAttrRelatedEquals(Object obj) {
    Vector<byte[]> other = ((AtsHashIndex) obj).unsignedAttrsHashIndex_;
    // The sizes must match first, so containment alone does not make indexes of different lengths
    // equal.
    return other.size() == unsignedAttrsHashIndex_.size() && AtsHashIndexv3.containsAll(unsignedAttrsHashIndex_, other);
  }

  @Override
  public ObjectID getAttributeType() {
    return oid;
  }

  @Override
  public boolean multipleAllowed() {
    // Only one value per attribute.
    return false;
  }
}
