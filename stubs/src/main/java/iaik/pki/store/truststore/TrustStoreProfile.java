// Stand-in for an outside library class (iaik.pki.store.truststore.TrustStoreProfile): names a trust
// store: its type ("directory", "TSL") and where it is.
package iaik.pki.store.truststore;

public interface TrustStoreProfile {

  String getId();

  String getType();

  String getURI();
}
