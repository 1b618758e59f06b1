// Stand-in for an outside library class (iaik.security.ecc.provider.ECCProvider): the JCA provider
// "IAIK_ECC" of the older elliptic-curve API: its "ECDSA" key pair generator gives this API's
// keys; the other elliptic-curve services (names with "EC", e.g. SHA256withECDSA, ECDH) are
// handed on to the JDK's (SunEC) or BouncyCastle's of the same name.
package iaik.security.ecc.provider;

import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.provider.DelegatingProvider;

import java.util.Locale;

public class ECCProvider extends DelegatingProvider {

  public ECCProvider() {
    super("IAIK_ECC", "3.0", "IAIK_ECC provider stand-in (JDK and BouncyCastle EC engines)");
    add("KeyPairGenerator", "ECDSA", ECDSAKeyPairGeneratorImpl::new);
  }

  protected boolean handsOn(String type, String algorithm) {
    return algorithm.toUpperCase(Locale.ROOT).contains("EC");
  }
}
