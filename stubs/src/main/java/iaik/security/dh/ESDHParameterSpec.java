// Stand-in for an outside library class (iaik.security.dh.ESDHParameterSpec): X9.42 Diffie-Hellman
// domain parameters p, g and q as RFC 2631 ephemeral-static DH uses them; equal when p, g and q
// are.
package iaik.security.dh;

import java.math.BigInteger;
import java.util.Objects;

import javax.crypto.spec.DHParameterSpec;

public class ESDHParameterSpec extends DHParameterSpec {

  private final BigInteger q;

  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
    super(p, g);
    this.q = q;
  }

  public BigInteger getQ() {
    return q;
  }

  public boolean equals(Object other) {
    if (!(other instanceof ESDHParameterSpec)) {
      return false;
    }
    ESDHParameterSpec spec = (ESDHParameterSpec) other;
    return getP().equals(spec.getP()) && getG().equals(spec.getG()) && Objects.equals(q, spec.q);
  }

  public int hashCode() {
    return getP().hashCode() ^ getG().hashCode();
  }
}
