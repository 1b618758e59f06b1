// Stand-in for an outside library class (iaik.pkcs.pkcs1.RSAOaepParameterSpec): RSAES-OAEP
// parameters (RFC 8017) given as AlgorithmIDs; a JDK OAEPParameterSpec of the same hash, MGF1 hash
// and label, so the JDK's OAEP parameters and ciphers take it (they pick the digests by name and
// encode their own way; engines and the encode-defaults flag given are only kept with the spec).
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RSAOaepParameterSpec extends OAEPParameterSpec {

  private MessageDigest hashEngine;

  private MaskGenerationAlgorithm mgfEngine;

  private Boolean encodeDefaultValues;

  /** pSourceAlgorithm is pSpecified with the label as its OCTET STRING parameter. */
  public RSAOaepParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
      AlgorithmID pSourceAlgorithm) {
    super(MGF1ParameterSpec.digestName(hashAlgorithm), "MGF1",
        MGF1ParameterSpec.mgfSpec(maskGenAlgorithm), pSource(pSourceAlgorithm));
  }

  private static PSource pSource(AlgorithmID pSourceAlgorithm) {
    return pSourceAlgorithm.getParameter() == null ? PSource.PSpecified.DEFAULT
        : new PSource.PSpecified((byte[]) pSourceAlgorithm.getParameter().getValue());
  }

  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    this.mgfEngine = mgfEngine;
  }

  /** Whether an encoding of these parameters is to write default values too. */
  public void setEncodeDefaultValues(Boolean encodeDefaultValues) {
    this.encodeDefaultValues = encodeDefaultValues;
  }
}
