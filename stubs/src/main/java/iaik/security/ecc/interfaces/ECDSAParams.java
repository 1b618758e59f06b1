// Stand-in for an outside library class (iaik.security.ecc.interfaces.ECDSAParams): EC domain
// parameters of the older elliptic-curve API: the base point G and its order R.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public interface ECDSAParams extends AlgorithmParameterSpec {

  BigInteger getR();

  ECPoint getG();
}
