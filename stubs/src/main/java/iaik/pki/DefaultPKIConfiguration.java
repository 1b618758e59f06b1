// Stand-in for an outside library class (iaik.pki.DefaultPKIConfiguration): the factory-wide PKI
// settings: cert stores, chaining mode ("pkix" = shell model, "chain" = chain model), whether
// results keep revocation information, and alternative CRL distribution points per issuer.
package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultPKIConfiguration {

  private final CertStoreParameters[] certStoreParameters;
  private boolean keepRevocationInfo;
  private Map<String, List<String>> alternativeDPs = Collections.emptyMap();
  private boolean chainModel;

  public DefaultPKIConfiguration(CertStoreParameters[] certStoreParameters) {
    this.certStoreParameters = certStoreParameters == null ? new CertStoreParameters[0]
        : certStoreParameters.clone();
  }

  public CertStoreParameters[] getCertStoreParameters() {
    return certStoreParameters.clone();
  }

  public void setKeepRevocationInfo(boolean keepRevocationInfo) {
    this.keepRevocationInfo = keepRevocationInfo;
  }

  public boolean getKeepRevocationInfo() {
    return keepRevocationInfo;
  }

  /**
   * @param dps CRL URLs keyed by the lower-case hex SHA-1 hash of the issuer certificate
   */
  public void setAlternativeDPsFromIssuerCertHash(Map<String, List<String>> dps) {
    alternativeDPs = dps == null ? Collections.<String, List<String>>emptyMap() : dps;
  }

  public Map<String, List<String>> getAlternativeDPsFromIssuerCertHash() {
    return alternativeDPs;
  }

  /** "pkix" (shell model) or "chain" (chain model). */
  public void setChainingMode(String mode) {
    if (!"pkix".equalsIgnoreCase(mode) && !"chain".equalsIgnoreCase(mode)) {
      throw new IllegalArgumentException("Unknown chaining mode: " + mode);
    }
    chainModel = "chain".equalsIgnoreCase(mode);
  }

  public boolean isChainModel() {
    return chainModel;
  }
}
