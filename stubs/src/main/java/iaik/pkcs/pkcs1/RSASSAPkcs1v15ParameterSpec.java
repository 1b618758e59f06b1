// Stand-in for an outside library class (iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec): names the
// hash algorithm of an RSASSA-PKCS1-v1_5 signature over a ready-made hash.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class RSASSAPkcs1v15ParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID hashAlgorithm;

  public RSASSAPkcs1v15ParameterSpec(AlgorithmID hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }
}
