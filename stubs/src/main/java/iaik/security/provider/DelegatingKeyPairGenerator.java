// Stand-in helper for the outside library's key pair generators (iaik.security.dh.DHKeyPairGenerator):
// a KeyPairGenerator that hands everything on to the JDK's generator of the given algorithm and
// provider.
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class DelegatingKeyPairGenerator extends KeyPairGenerator {

  private final KeyPairGenerator generator;

  protected DelegatingKeyPairGenerator(String name, String algorithm, String provider) {
    super(name);
    try {
      generator = KeyPairGenerator.getInstance(algorithm, provider);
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
