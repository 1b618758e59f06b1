// Stand-in for an outside library class (iaik.pkcs.pkcs1.RSAPssParameterSpec): RSASSA-PSS
// parameters (RFC 8017) given as AlgorithmIDs; a JDK PSSParameterSpec of the same hash, MGF1 hash,
// salt length and trailer field, so the JDK's RSASSA-PSS parameters and signatures take it (they
// pick the digests by name; the hash and MGF engines given are only kept with the spec).
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.spec.PSSParameterSpec;

public class RSAPssParameterSpec extends PSSParameterSpec {

  /** The trailer field 0xBC, encoded as 1. */
  public static final int DEFAULT_TRAILER_FIELD = 1;

  private final AlgorithmID hashAlgorithm;

  private final AlgorithmID maskGenAlgorithm;

  private MessageDigest hashEngine;

  private MaskGenerationAlgorithm mgfEngine;

  /** The defaults: SHA-1, MGF1 with SHA-1, salt length 20. */
  public RSAPssParameterSpec() {
    this((AlgorithmID) AlgorithmID.sha1.clone(), mgf1((AlgorithmID) AlgorithmID.sha1.clone()), 20);
  }

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
      int saltLength) {
    super(MGF1ParameterSpec.digestName(hashAlgorithm), "MGF1",
        MGF1ParameterSpec.mgfSpec(maskGenAlgorithm), saltLength, DEFAULT_TRAILER_FIELD);
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenAlgorithm = maskGenAlgorithm;
  }

  private static AlgorithmID mgf1(AlgorithmID hash) {
    AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf.setParameter(hash.toASN1Object());
    return mgf;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  public AlgorithmID getMaskGenAlgorithm() {
    return maskGenAlgorithm;
  }

  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    this.mgfEngine = mgfEngine;
  }
}
