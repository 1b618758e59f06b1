// Stand-in for an outside library class (iaik.security.ecc.parameter.ECCParameterFactory): named
// EC domain parameters (e.g. "secp256r1", "prime256v1", "P-256", "brainpoolP256r1") of the older
// elliptic-curve API, looked up in BouncyCastle's ECNamedCurveTable.
package iaik.security.ecc.parameter;

import iaik.security.ecc.ecdsa.ECDSAParameter;

import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

public class ECCParameterFactory {

  private static final ECCParameterFactory INSTANCE = new ECCParameterFactory();

  public static ECCParameterFactory getInstance() {
    return INSTANCE;
  }

  public ECDSAParameter getParameterByName(String name) throws InvalidParameterSpecException {
    X9ECParameters curve = ECNamedCurveTable.getByName(name);
    if (curve == null) {
      throw new InvalidParameterSpecException("Unknown curve: " + name);
    }
    return new ECDSAParameter(EC5Util.convertToSpec(curve));
  }
}
