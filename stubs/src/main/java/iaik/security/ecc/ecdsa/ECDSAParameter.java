// Stand-in for an outside library class (iaik.security.ecc.ecdsa.ECDSAParameter): EC domain
// parameters of the older elliptic-curve API as a JDK ECParameterSpec; equal when curve,
// generator, order and cofactor are.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

public class ECDSAParameter extends ECParameterSpec implements ECDSAParams {

  public ECDSAParameter(ECParameterSpec spec) {
    super(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
  }

  public BigInteger getR() {
    return getOrder();
  }

  public ECPoint getG() {
    return new ECPoint(getGenerator(), getCurve());
  }

  public boolean equals(Object other) {
    if (!(other instanceof ECParameterSpec)) {
      return false;
    }
    ECParameterSpec spec = (ECParameterSpec) other;
    return getCurve().equals(spec.getCurve()) && getGenerator().equals(spec.getGenerator())
        && getOrder().equals(spec.getOrder()) && getCofactor() == spec.getCofactor();
  }

  public int hashCode() {
    return getCurve().hashCode() ^ getOrder().hashCode();
  }
}
