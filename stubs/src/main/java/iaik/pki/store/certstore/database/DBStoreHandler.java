// Stand-in for an outside library interface (the handler type registered with
// iaik.pki.store.certstore.database.DBStoreFactory): reads the trusted certificates of a trust
// service list database.
package iaik.pki.store.certstore.database;

import iaik.x509.X509Certificate;

import java.sql.SQLException;
import java.util.List;

public interface DBStoreHandler {

  /**
   * @param uri the database, e.g. "jdbc:sqlite:/path/tsl.db"
   * @param statuses the accepted service statuses, e.g. "accredited", "undersupervision"
   * @param serviceType the service type, e.g. "CA/QC"
   */
  List<X509Certificate> getTrustedCertificates(String uri, String[] statuses, String serviceType)
      throws SQLException;
}
