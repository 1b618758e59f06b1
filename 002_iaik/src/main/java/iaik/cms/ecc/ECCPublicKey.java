package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

/**
 * This class represents an ECDSA public key.
 * 
 */
class ECCPublicKey extends PublicKeyInfo {

  /**
   * Encoded ECPoint.
   */
  private OCTET_STRING encodedPoint;

  /**
   * Create a public key from the given ECPoint.
   * 
   * @param pubKey
   *          the ECPoint
   */
  ECCPublicKey(ECPoint pubKey) {
    if (pubKey == null) {
      throw new NullPointerException(
          "Public key (ECPoint) must not be null.");
    }
    // The point is stored encoded, so getEncodedPoint and encode return these bytes rather than
    // the ECPoint object.
    encodedPoint = pubKey.toASN1Object();
    // The shared ecdsa constant is cloned so that clearing its parameter below does not change the
    // static AlgorithmID.
    public_key_algorithm = (AlgorithmID) AlgorithmID.ecdsa.clone();
    public_key_algorithm.setParameter(null);
    // Must run after the algorithm and point are set, since it builds the PublicKeyInfo from them.
    createPublicKeyInfo();
  }

  /**
   * Create a public key from its ASN.1 representation.
   * 
   * @param asn1Object
   *          the ASN.1 representation
   * @throws InvalidKeyException
   *           if the key is not a ECDH key.
   */
  ECCPublicKey(ASN1Object asn1Object) throws InvalidKeyException {
    // The superclass parses the SubjectPublicKeyInfo and calls decode, which rejects any algorithm
    // other than ecdsa.
    super(asn1Object);
  }

  /**
   * Returns "ECDSA".
   * 
   * @return the algorithm name
   */
  public String getAlgorithm() {
    return "ECDSA";
  }

  /**
   * Decode an ECDSA public key from a DER encoding.
   * 
   * @param encoded
   *          the DER encoded key
   * @throws InvalidKeyException
   *           if decoding the key fails.
   */
  public void decode(byte[] encoded) throws InvalidKeyException {
    if (encoded == null) {
      throw new NullPointerException("Cannot decode null public key!");
    }
    // The algorithm is checked before the bytes are kept, so a key of another type leaves
    // encodedPoint unset.
    if (!AlgorithmID.ecdsa.equals(public_key_algorithm)) {
      throw new InvalidKeyException("No ECDH key!");
    }
    encodedPoint = new OCTET_STRING(encoded);
  }

  /**
   * This returns the encoded ECPoint that is wrapped by this key.
   * 
   * @return the encoded ECPoint
   */
  public byte[] getEncodedPoint() {
    return ((byte[]) encodedPoint.getValue());
  }

  /**
   * Return the DER-encoded key bytes.
   * 
   * @return the encoded key bytes
   */
  public byte[] encode() {
    // This returns the raw point bytes, the same as getEncodedPoint, not a full
    // SubjectPublicKeyInfo.
    return ((byte[]) encodedPoint.getValue());
  }
}
