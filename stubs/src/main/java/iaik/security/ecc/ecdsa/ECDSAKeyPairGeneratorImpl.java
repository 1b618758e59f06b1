// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl): the
// "ECDSA" key pair generator of the older elliptic-curve API ("IAIK_ECC" provider), handed on to
// the JDK's EC generator (SunEC); gives ECPublicKey / ECPrivateKey of this package.
package iaik.security.ecc.ecdsa;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSAKeyPairGeneratorImpl extends KeyPairGenerator {

  private final KeyPairGenerator generator;

  public ECDSAKeyPairGeneratorImpl() {
    super("ECDSA");
    try {
      generator = KeyPairGenerator.getInstance("EC", "SunEC");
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
    KeyPair pair = generator.generateKeyPair();
    try {
      return new KeyPair(new ECPublicKey(pair.getPublic().getEncoded()),
          new ECPrivateKey(pair.getPrivate().getEncoded()));
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }
}
