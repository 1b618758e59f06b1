// Stand-in for an outside library class (iaik.pki.store.certstore.CertStoreParameters): names a
// store of certificates and CRLs that path construction and revocation checking draw on.
package iaik.pki.store.certstore;

public interface CertStoreParameters {

  String getId();
}
