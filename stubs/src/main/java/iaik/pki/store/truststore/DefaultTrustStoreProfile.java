// Stand-in for an outside library class (iaik.pki.store.truststore.DefaultTrustStoreProfile): a trust
// store profile; type "directory": every certificate file (DER or PEM) in the folder at the URI is
// a trust anchor.
package iaik.pki.store.truststore;

public class DefaultTrustStoreProfile implements TrustStoreProfile {

  private final String id;
  private final String type;
  private final String uri;

  public DefaultTrustStoreProfile(String id, String type, String uri) {
    this.id = id;
    this.type = type;
    this.uri = uri;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getURI() {
    return uri;
  }
}
