// Stand-in for an outside library class (iaik.pkcs.pkcs7.DigestInfo): the PKCS#1/PKCS#7 DigestInfo
// SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }, DER-encoded and decoded.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {

  private final AlgorithmID digestAlgorithm;

  private final byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  public DigestInfo(byte[] encoded) throws CodingException {
    ASN1Object sequence = DerCoder.decode(encoded);
    if (sequence.countComponents() != 2 || !(sequence.getComponentAt(1) instanceof OCTET_STRING)) {
      throw new CodingException("DigestInfo must be an AlgorithmIdentifier and an OCTET STRING");
    }
    digestAlgorithm = new AlgorithmID(sequence.getComponentAt(0));
    digest = (byte[]) sequence.getComponentAt(1).getValue();
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public byte[] getDigest() {
    return digest;
  }

  /** Whether the digest algorithm has the OID of the given one (parameters not compared). */
  public boolean checkDigestAlgorithm(AlgorithmID algorithm) {
    return digestAlgorithm.getAlgorithm().equals(algorithm.getAlgorithm());
  }

  public byte[] toByteArray() {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(digestAlgorithm.toASN1Object());
    sequence.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(sequence);
  }
}
