package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * This class represents an EC public key.
 *
 *
 */
final class ECPublicKey extends PublicKeyInfo {

  /** Encoded ECPoint. */
  private transient OCTET_STRING encodedPoint;

  /**
   * Create a public key from the given EC public key.
   * 
   * @param pubKey
   *          the EC public key
   */
  ECPublicKey(iaik.security.ec.common.ECPublicKey pubKey) {
    // A null pubKey throws NullPointerException here, before the point check.
    ECPoint publicW = pubKey.getW();
    if (publicW == null) {
      throw new NullPointerException("Public key (ECPoint) must not be null.");
    }
    // The point is encoded by its own curve, so getEncodedPoint returns the curve's point
    // encoding.
    encodedPoint = //
        pubKey.getParams() //
            .getCurve() //
            .toASN1Object(publicW);
    // The shared ecPublicKey constant is cloned so that clearing its parameter does not change the
    // static AlgorithmID.
    public_key_algorithm = (AlgorithmID) AlgorithmID.ecPublicKey.clone();
    public_key_algorithm.setParameter(null);
    // This builds the PublicKeyInfo from the algorithm and point set above, so it must run last.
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
  ECPublicKey(ASN1Object asn1Object) throws InvalidKeyException {
    // The superclass parses the structure and calls decode, which accepts only the ecPublicKey
    // algorithm.
    super(asn1Object);
  }

  /**
   * Returns "EC".
   * 
   * @return the algorithm name.
   */
  public String getAlgorithm() {
    return "EC";
  }

  /**
   * Decode an EC public key from a DER encoding.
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
    // Only id-ecPublicKey is accepted; an ecdsa-typed key is rejected with InvalidKeyException.
    if (!AlgorithmID.ecPublicKey.equals(public_key_algorithm)) {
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
    // This returns the point bytes alone, the same value as getEncodedPoint.
    return ((byte[]) encodedPoint.getValue());
  }
}
