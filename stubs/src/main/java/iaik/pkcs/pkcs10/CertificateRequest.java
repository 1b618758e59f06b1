// Stand-in for an outside library class (iaik.pkcs.pkcs10.CertificateRequest): a PKCS#10
// certification request (RFC 2986), read from DER and parsed by BouncyCastle, written back as DER.
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateRequest {

  private final PKCS10CertificationRequest request;

  public CertificateRequest(InputStream in) throws IOException, PKCSParsingException {
    try {
      request = new PKCS10CertificationRequest(new ASN1InputStream(in).readObject().getEncoded());
    } catch (RuntimeException | org.bouncycastle.pkcs.PKCSIOException e) {
      throw new PKCSParsingException("Invalid certification request: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(request.getEncoded());
  }
}
