package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

/**
 * The PKCS#1 DigestInfo that an RSA (PKCS#1 v1.5) signature value holds:
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   digest OCTET STRING }
 * </pre>
 */
public class DigestInfo extends iaik.pkcs.pkcs7.DigestInfo {

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    super(digestAlgorithm, digest);
  }

  /**
   * Decodes a DigestInfo from its DER encoding.
   */
  public DigestInfo(byte[] encoded) throws CodingException {
    // The parsing is done by the PKCS#7 DigestInfo; this class only gives it a CMS package type.
    super(encoded);
  }
}
