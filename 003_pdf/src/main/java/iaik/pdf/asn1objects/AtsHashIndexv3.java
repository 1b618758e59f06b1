package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateChoices;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * The ats-hash-index-v3 attribute (ETSI EN 319 122-1) of an archive-time-stamp-v3: <code>
AtsHashIndexV3 ::= SEQUENCE {
   hashIndAlgorithm AlgorithmIdentifier DEFAULT {algorithm id-sha256},
   certificatesHashIndex SEQUENCE OF OCTET STRING,
   crlsHashIndex SEQUENCE OF OCTET STRING,
   unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING }
   </code> Each unsigned attribute value is hashed together with the encoding of its attribute
 * type.
 */
public class AtsHashIndexv3 extends AbstractAtsHashIndex {

  /**
   * The object id of the ats-hash-index-v3 attribute: 0.4.0.19122.1.5.
   */
  public static final ObjectID oid = new ObjectID("0.4.0.19122.1.5", "ats-hash-index-v3");

  static {
    // Registering the class lets attribute decoding build an AtsHashIndexv3 for this object id.
    Attribute.register(oid, AtsHashIndexv3.class);
  }

  /**
   * One hash per unsigned attribute value, in attribute order. Decoding replaces this list.
   */
  private Vector<byte[]> unsignedAttrValuesHashIndex_ = new Vector<byte[]>();

  /**
   * Empty index with SHA-256, to be decoded.
   */
  protected AtsHashIndexv3() throws NoSuchAlgorithmException {
    super();
  }

  /**
   * Creates the index of the given certificates, revocation values and unsigned attributes.
   * @param hashAlgorithm the hash algorithm (SHA-256 if null)
   * @param certificates the certificates of the SignedData
   * @param revInfos the revocation values of the SignedData
   * @param unsignedAttributes the unsigned attributes of the archived signer
   */
  public AtsHashIndexv3(AlgorithmID hashAlgorithm, CertificateChoices[] certificates, RevocationInfoChoice[] revInfos,
      Attribute[] unsignedAttributes) throws NoSuchAlgorithmException, CodingException {
    super(hashAlgorithm, certificates, revInfos);
    if (unsignedAttributes != null) {
      for (Attribute attribute : unsignedAttributes) {
        // Each value adds its own hash, so an attribute with three values adds three entries.
        unsignedAttrValuesHashIndex_.addAll(hashValues(attribute));
      }
    }
  }

  // one hash over type and value for each value of the attribute
  private Vector<byte[]> hashValues(Attribute attribute) {
    Vector<byte[]> hashes = new Vector<byte[]>();
    // The type is encoded once and reused for every value of the attribute.
    byte[] type = DerCoder.encode(attribute.getType());
    for (ASN1Object value : attribute.getValue()) {
      // The type has to be fed again for each value, since every value gets its own hash over type
      // followed by value.
      updateHash(type);
      hashes.add(calculateHash(DerCoder.encode(value)));
    }
    return hashes;
  }

  @Override
  protected boolean containsUnsignedAttrWithoutOriginalValues(SignerInfo archivedSignerInfo) throws CodingException {
    Vector<byte[]> present = new Vector<byte[]>();
    Attribute[] attributes = archivedSignerInfo.getUnsignedAttributes();
    for (int i = 0; attributes != null && i < attributes.length; i++) {
      present.addAll(hashValues(attributes[i]));
    }
    // True when an indexed hash matches no current value, that is, an indexed value is gone or
    // changed. Attributes added after the index do not count, and an empty index always gives
    // false.
    return !containsAll(present, unsignedAttrValuesHashIndex_);
  }

  // true if each hash of hashes is in present
  static boolean containsAll(Vector<byte[]> present, Vector<byte[]> hashes) {
    // An empty hashes list gives true. Duplicates may all match the same entry of present, so
    // counts are not compared.
    for (byte[] hash : hashes) {
      boolean found = false;
      for (int i = 0; !found && i < present.size(); i++) {
        found = CryptoUtils.equalsBlock(present.get(i), hash);
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected boolean decodeHashIndAlgorithm(ASN1Object obj) throws CodingException {
    // the algorithm is present when all four components are
    boolean present = obj.countComponents() == 4;
    // With three components the algorithm was left out as the DER default, so SHA-256 applies.
    hashAlgorithm_ = present ? new AlgorithmID(obj.getComponentAt(0)) : DEFAULTHASHALGORITHM;
    // The result tells whether component 0 was the algorithm.
    return present;
  }

  @Override
  protected void decodeUnsignedAttrRelatedHashes(ASN1Object obj) throws CodingException {
    unsignedAttrValuesHashIndex_ = decodeHashes(obj);
  }

  static Vector<byte[]> decodeHashes(ASN1Object obj) throws CodingException {
    Vector<byte[]> hashes = new Vector<byte[]>();
    for (int i = 0; i < obj.countComponents(); i++) {
      // Each component must be an OCTET STRING, and its value is taken as the hash bytes.
      hashes.add((byte[]) obj.getComponentAt(i).getValue());
    }
    return hashes;
  }

  @Override
  protected SEQUENCE unsignedAttrRelatedSequenceToASN1Object() throws CodingException {
    return encodeHashes(unsignedAttrValuesHashIndex_);
  }

  static SEQUENCE encodeHashes(Vector<byte[]> hashes) {
    SEQUENCE seq = new SEQUENCE();
    for (byte[] hash : hashes) {
      seq.addComponent(new OCTET_STRING(hash));
    }
    return seq;
  }

  @Override
  protected void addHashIndAlgorithm(SEQUENCE obj) {
    addAlgorithm(obj, hashAlgorithm_);
  }

  // DER: the default SHA-256 is left out
  static void addAlgorithm(SEQUENCE obj, AlgorithmID hashAlgorithm) {
    // Only the OID is compared, so SHA-256 is left out whatever its parameters.
    if (!hashAlgorithm.getAlgorithm().equals(DEFAULTHASHALGORITHM.getAlgorithm())) {
      obj.addComponent(hashAlgorithm.toASN1Object());
    }
  }

  @Override
  protected String unsignedAttrRelatedToString() {
    return "\nUnsigned attribute value hashes: " + unsignedAttrValuesHashIndex_.size();
  }

  @Override
  protected boolean unsignedAttrRelatedEquals(Object obj) {
    // The caller must pass an AtsHashIndexv3, or the cast fails.
    Vector<byte[]> other = ((AtsHashIndexv3) obj).unsignedAttrValuesHashIndex_;
    // Equal sizes and membership make the order of the hashes irrelevant.
    return other.size() == unsignedAttrValuesHashIndex_.size() && containsAll(unsignedAttrValuesHashIndex_, other);
  }

  @Override
  public ObjectID getAttributeType() {
    return oid;
  }

  @Override
  public boolean multipleAllowed() {
    // At most one such attribute per archive time stamp.
    return false;
  }
}
