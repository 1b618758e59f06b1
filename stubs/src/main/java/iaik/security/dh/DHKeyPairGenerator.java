// Stand-in for an outside library class (iaik.security.dh.DHKeyPairGenerator): the IAIK
// provider's "DH" key pair generator, handed on to the JDK's (SunJCE).
package iaik.security.dh;

import iaik.security.provider.DelegatingKeyPairGenerator;

public class DHKeyPairGenerator extends DelegatingKeyPairGenerator {

  public DHKeyPairGenerator() {
    super("DH", "DH", "SunJCE");
  }
}
