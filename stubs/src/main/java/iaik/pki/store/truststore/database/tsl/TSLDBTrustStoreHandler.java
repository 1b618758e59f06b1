// Stand-in for an outside library class
// (iaik.pki.store.truststore.database.tsl.TSLDBTrustStoreHandler): the trust store handler for TSL
// profiles; reads the anchors through the DB store handler registered for the database's type.
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.truststore.TrustStoreHandler;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.sql.SQLException;
import java.util.List;

public class TSLDBTrustStoreHandler implements TrustStoreHandler {

  static final String TYPE = "TSL";

  public String getType() {
    return TYPE;
  }

  public List<X509Certificate> getTrustedCertificates(TrustStoreProfile profile,
      TransactionId transactionId) throws PKIException {
    if (!(profile instanceof TSLTrustStoreProfile)) {
      throw new PKIException("Not a TSL trust store profile: " + profile.getId());
    }
    TSLTrustStoreProfile tsl = (TSLTrustStoreProfile) profile;
    try {
      return DBStoreFactory.getDBStoreHandler(tsl.getURI()).getTrustedCertificates(tsl.getURI(),
          tsl.getStatuses(), tsl.getServiceType());
    } catch (SQLException e) {
      throw new PKIException("Cannot read TSL database " + tsl.getURI() + ": " + e.getMessage(), e);
    }
  }
}
