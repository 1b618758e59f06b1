// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl): the
// "ECDSA" key pair generator of the older elliptic-curve API ("IAIK_ECC" provider), handed on to
// the JDK's EC generator (SunEC); gives ECPublicKey / ECPrivateKey of this package.
package iaik.security.ecc.ecdsa;

import iaik.security.provider.DelegatingKeyPairGenerator;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.ProviderException;

public class ECDSAKeyPairGeneratorImpl extends DelegatingKeyPairGenerator {

  public ECDSAKeyPairGeneratorImpl() {
    super("ECDSA", "EC", "SunEC");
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
