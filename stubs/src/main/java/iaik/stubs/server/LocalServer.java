// Stand-in server helper: what the local servers of tests and examples (OcspServer,
// TimeStampServer) share: an HTTP server on localhost only, at a free port, that answers the
// requests to its path with the bytes respond() gives (HTTP 405 for none, 500 if it fails).
package iaik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;

abstract class LocalServer implements AutoCloseable {

  private final HttpServer server_;
  private final String path_;
  private final String contentType_;

  LocalServer(String path, String contentType) throws IOException {
    path_ = path;
    contentType_ = contentType;
    server_ = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
    server_.createContext(path, this::handle);
  }

  /** Starts serving; called by the subclass once it is set up. */
  void start() {
    server_.start();
  }

  /** The answer to the request, or null if its method is not served. */
  abstract byte[] respond(HttpExchange ex) throws Exception;

  /** The URL to hand to callers, e.g. http://localhost:40123/tsa. */
  public String getUrl() {
    return "http://localhost:" + server_.getAddress().getPort() + path_;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      byte[] out = respond(ex);
      if (out == null) {
        ex.sendResponseHeaders(405, -1);
        return;
      }
      ex.getResponseHeaders().set("Content-Type", contentType_);
      ex.sendResponseHeaders(200, out.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(out);
      }
    } catch (Exception e) {
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  /** SHA-256 with the key's signature algorithm, e.g. "SHA256withRSA", "SHA256withECDSA". */
  static String signatureAlgorithm(PrivateKey key) {
    return "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
  }

  public void close() {
    server_.stop(0);
  }
}
