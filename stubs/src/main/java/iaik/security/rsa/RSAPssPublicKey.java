// Stand-in for an outside library class (iaik.security.rsa.RSAPssPublicKey): an RSASSA-PSS public
// key (RFC 4055) handed on to the JDK's key; its PSS parameters are given as an
// iaik.pkcs.pkcs1.RSAPssParameterSpec (null if the key has none).
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class RSAPssPublicKey extends RSAPublicKey {

  private final AlgorithmParameterSpec params;

  public RSAPssPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
    params = RSAPssParameters.fromKeyAlgorithm(
        SubjectPublicKeyInfo.getInstance(encoded).getAlgorithm());
  }

  public AlgorithmParameterSpec getParams() {
    return params;
  }
}
