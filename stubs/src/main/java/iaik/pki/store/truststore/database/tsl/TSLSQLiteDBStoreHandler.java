// Stand-in for an outside library class
// (iaik.pki.store.truststore.database.tsl.TSLSQLiteDBStoreHandler): reads trusted certificates from
// a trust service list kept in SQLite (sqlite-jdbc), opened read-only, from the table
//   tsl_certificates(certificate BLOB -- DER, status TEXT -- e.g. 'accredited',
//                    servicetype TEXT -- e.g. 'CA/QC').
package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.certstore.database.DBStoreHandler;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;

public class TSLSQLiteDBStoreHandler implements DBStoreHandler {

  public List<X509Certificate> getTrustedCertificates(String uri, String[] statuses,
      String serviceType) throws SQLException {
    String url = uri.startsWith("jdbc:") ? uri : "jdbc:sqlite:" + uri;
    SQLiteConfig config = new SQLiteConfig();
    config.setReadOnly(true);
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    try (Connection con = DriverManager.getConnection(url, config.toProperties());
        PreparedStatement st = con.prepareStatement(
            "SELECT certificate FROM tsl_certificates WHERE servicetype = ? AND status = ?")) {
      for (String status : statuses) {
        st.setString(1, serviceType);
        st.setString(2, status.trim());
        try (ResultSet rs = st.executeQuery()) {
          while (rs.next()) {
            certs.add(new X509Certificate(rs.getBytes(1)));
          }
        }
      }
    } catch (CertificateException e) {
      throw new SQLException("Bad certificate in TSL database: " + e.getMessage(), e);
    }
    return certs;
  }
}
