// Stand-in for an outside library class (iaik.security.dh.DHKeyPairGenerator): the IAIK
// provider's "DH" key pair generator, handed on to the JDK's (SunJCE).
package iaik.security.dh;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class DHKeyPairGenerator extends KeyPairGenerator {

  private final KeyPairGenerator generator;

  public DHKeyPairGenerator() {
    super("DH");
    try {
      generator = KeyPairGenerator.getInstance("DH", "SunJCE");
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }

  public void initialize(int keySize, SecureRandom random) {
    generator.initialize(keySize, random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    generator.initialize(params, random);
  }

  public KeyPair generateKeyPair() {
    return generator.generateKeyPair();
  }
}
