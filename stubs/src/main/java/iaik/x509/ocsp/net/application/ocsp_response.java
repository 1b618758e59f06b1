// Stand-in for an outside library class (iaik.x509.ocsp.net.application.ocsp_response): the URL
// content handler for application/ocsp-response; reads the body as an OCSPResponse.
package iaik.x509.ocsp.net.application;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

public class ocsp_response extends ContentHandler {

  public Object getContent(URLConnection connection) throws IOException {
    try (InputStream in = connection.getInputStream()) {
      return new OCSPResponse(in);
    } catch (CodingException e) {
      throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
    }
  }
}
