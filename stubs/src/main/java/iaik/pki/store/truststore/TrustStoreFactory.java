// Stand-in for an outside library class (iaik.pki.store.truststore.TrustStoreFactory): the trust
// anchors of a trust store profile: "directory" stores are read here, other types by the handler
// registered for them.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertificateFinder;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.x509.X509Certificate;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TrustStoreFactory {

  private static final Map<String, TrustStoreHandler> HANDLERS =
      new ConcurrentHashMap<String, TrustStoreHandler>();

  private TrustStoreFactory() {
  }

  public static void addTrustStoreHandler(TrustStoreHandler handler) {
    HANDLERS.put(handler.getType().toLowerCase(), handler);
  }

  public static List<X509Certificate> getTrustedCertificates(TrustStoreProfile profile,
      TransactionId transactionId) throws PKIException {
    if (profile == null) {
      throw new PKIException("No trust store profile.");
    }
    String type = String.valueOf(profile.getType()).toLowerCase();
    if (type.equals("directory")) {
      if (profile.getURI() == null || !new File(profile.getURI()).isDirectory()) {
        throw new PKIException("Trust store folder not found: " + profile.getURI());
      }
      return new CertificateFinder(new CertStoreParameters[] {new DefaultDirectoryCertStoreParameters(
          profile.getId(), profile.getURI(), false, true)}).getAllCertificates();
    }
    TrustStoreHandler handler = HANDLERS.get(type);
    if (handler == null) {
      throw new PKIException("No trust store handler for type " + profile.getType());
    }
    return handler.getTrustedCertificates(profile, transactionId);
  }
}
