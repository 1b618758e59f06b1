package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * The PKCS#1 DigestInfo that an RSA (PKCS#1 v1.5) signature value holds:
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   digest OCTET STRING }
 * </pre>
 */
public class DigestInfo {

  private AlgorithmID digestAlgorithm;

  private byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  /**
   * Decodes a DigestInfo from its DER encoding.
   */
  public DigestInfo(byte[] encoded) throws CodingException {
    ASN1Object obj = DerCoder.decode(encoded);
    digestAlgorithm = new AlgorithmID(obj.getComponentAt(0));
    digest = (byte[])obj.getComponentAt(1).getValue();
  }

  public byte[] getDigest() {
    return digest;
  }

  /**
   * Tells whether this DigestInfo names the same digest algorithm (OID) as the given one.
   */
  public boolean checkDigestAlgorithm(AlgorithmID algorithm) {
    return digestAlgorithm.getAlgorithm().equals(algorithm.getAlgorithm());
  }

  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }
}
