// Stand-in for an outside library class (iaik.pki.store.revocation.DBCRLRevocationSource): a CRL
// kept in a cert store; its encoding is read from the store when asked for.
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DBCRLRevocationSource extends CRLRevocationSource {

  private final File file;

  public DBCRLRevocationSource(File file, java.security.cert.X509CRL parsed,
      X509Certificate issuer) {
    super(parsed, issuer);
    this.file = file;
  }

  /** The DER (or PEM) encoding of the CRL as stored. */
  public byte[] getCRL() throws IOException {
    return Files.readAllBytes(file.toPath());
  }
}
