// Stand-in for an outside library interface (the handler type registered with
// iaik.pki.store.truststore.TrustStoreFactory): reads the trust anchors of one kind of trust store.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.x509.X509Certificate;

import java.util.List;

public interface TrustStoreHandler {

  /** The trust store type handled, as TrustStoreProfile.getType() gives it. */
  String getType();

  List<X509Certificate> getTrustedCertificates(TrustStoreProfile profile,
      TransactionId transactionId) throws PKIException;
}
