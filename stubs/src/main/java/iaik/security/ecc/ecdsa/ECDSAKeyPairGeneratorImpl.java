// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl): the
// "ECDSA" key pair generator of the older elliptic-curve API ("IAIK_ECC" provider), handed on to
// BouncyCastle's EC generator on the named curve of the parameters (the JDK's cannot be made while
// another provider's EC parameters come first); gives ECPublicKey / ECPrivateKey of this package.
package iaik.security.ecc.ecdsa;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;

public class ECDSAKeyPairGeneratorImpl extends KeyPairGeneratorSpi.ECDSA {

  /** EC parameters are named (by the JDK's SunEC), so that the keys carry the curve's OID. */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (params instanceof ECParameterSpec) {
      try {
        AlgorithmParameters named = AlgorithmParameters.getInstance("EC", "SunEC");
        named.init(params);
        params = named.getParameterSpec(ECGenParameterSpec.class);
      } catch (GeneralSecurityException ex) {
        throw new InvalidAlgorithmParameterException(ex);
      }
    }
    super.initialize(params, random);
  }

  public KeyPair generateKeyPair() {
    KeyPair pair = super.generateKeyPair();
    try {
      return new KeyPair(new ECPublicKey(pair.getPublic().getEncoded()),
          new ECPrivateKey(pair.getPrivate().getEncoded()));
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }
}
