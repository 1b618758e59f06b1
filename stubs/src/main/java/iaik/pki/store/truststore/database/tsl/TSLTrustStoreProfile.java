// Stand-in for an outside library class (iaik.pki.store.truststore.database.tsl.TSLTrustStoreProfile):
// a trust store of the services of a trust service list database with the given service status
// (several joined by "OR", e.g. "accreditedORundersupervision") and service type (e.g. "CA/QC").
package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.TrustStoreProfile;

public class TSLTrustStoreProfile implements TrustStoreProfile {

  private final String status;
  private final String serviceType;
  private final String uri;

  public TSLTrustStoreProfile(String status, String serviceType, String uri) {
    this.status = status;
    this.serviceType = serviceType;
    this.uri = uri;
  }

  public String getId() {
    return status + "/" + serviceType + "@" + uri;
  }

  public String getType() {
    return TSLDBTrustStoreHandler.TYPE;
  }

  public String getURI() {
    return uri;
  }

  public String[] getStatuses() {
    return status.split("OR");
  }

  public String getServiceType() {
    return serviceType;
  }
}
