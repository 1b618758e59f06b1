// Stand-in for an outside library class (iaik.pki.store.truststore.database.tsl.TSLTrustStoreProfile):
// a trust store of the services of a trust service list database with the given service status
// (several joined by "OR", e.g. "accreditedORundersupervision") and service type (e.g. "CA/QC").
package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.DefaultTrustStoreProfile;

public class TSLTrustStoreProfile extends DefaultTrustStoreProfile {

  private final String status;
  private final String serviceType;

  public TSLTrustStoreProfile(String status, String serviceType, String uri) {
    super(status + "/" + serviceType + "@" + uri, TSLDBTrustStoreHandler.TYPE, uri);
    this.status = status;
    this.serviceType = serviceType;
  }

  public String[] getStatuses() {
    return status.split("OR");
  }

  public String getServiceType() {
    return serviceType;
  }
}
