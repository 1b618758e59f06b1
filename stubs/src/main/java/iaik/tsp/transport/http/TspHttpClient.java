// Stand-in for an outside library class: sends a time-stamp request to a TSA over the HTTP
// connection it is given (RFC 3161 section 3.4: POST, application/timestamp-query) and reads the
// application/timestamp-reply. Headers the caller set on the connection (e.g. basic
// authentication) are sent along.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class TspHttpClient {

  private final HttpURLConnection con_;

  public TspHttpClient(HttpURLConnection con) {
    con_ = con;
  }

  public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
    byte[] body = request.getEncoded();
    con_.setDoOutput(true);
    con_.setDoInput(true);
    con_.setRequestMethod("POST");
    con_.setRequestProperty("Content-Type", "application/timestamp-query");
    con_.setRequestProperty("Accept", "application/timestamp-reply");
    try (OutputStream out = con_.getOutputStream()) {
      out.write(body);
    }
    int code = con_.getResponseCode();
    if (code / 100 != 2) {
      return new TspHttpResponse(null, "HTTP " + code + " " + con_.getResponseMessage());
    }
    String type = con_.getContentType();
    if (type == null || !type.toLowerCase().startsWith("application/timestamp-re")) {
      return new TspHttpResponse(null, "Unexpected content type: " + type);
    }
    try (InputStream in = con_.getInputStream()) {
      return new TspHttpResponse(new TimeStampResp(in.readAllBytes()), null);
    }
  }
}
