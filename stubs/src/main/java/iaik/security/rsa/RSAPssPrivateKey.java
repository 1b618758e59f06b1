// Stand-in for an outside library class (iaik.security.rsa.RSAPssPrivateKey): an RSASSA-PSS
// private key (RFC 4055) handed on to the JDK's key; its PSS parameters are given as an
// iaik.pkcs.pkcs1.RSAPssParameterSpec (null if the key has none).
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class RSAPssPrivateKey extends RSAPrivateKey {

  private final AlgorithmParameterSpec params;

  public RSAPssPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
    params = RSAPssParameters.fromKeyAlgorithm(
        PrivateKeyInfo.getInstance(encoded).getPrivateKeyAlgorithm());
  }

  public AlgorithmParameterSpec getParams() {
    return params;
  }
}
