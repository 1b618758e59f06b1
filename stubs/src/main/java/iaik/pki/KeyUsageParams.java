// Stand-in for an outside library class (iaik.pki.KeyUsageParams): alternative key usage
// requirements for the end entity certificate; one matching parameter suffices.
package iaik.pki;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class KeyUsageParams {

  private final List<KeyUsageParam> params = new ArrayList<KeyUsageParam>();

  public void addParam(KeyUsageParam param) {
    params.add(param);
  }

  boolean matches(X509Certificate cert) {
    for (KeyUsageParam p : params) {
      if (p.matches(cert.getKeyUsage())) {
        return true;
      }
    }
    return params.isEmpty();
  }
}
