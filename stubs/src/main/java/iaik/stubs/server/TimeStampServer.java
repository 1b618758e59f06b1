// Stand-in server for tests and examples: a time-stamp authority (RFC 3161 over HTTP) on localhost
// only, at a free port. It answers each POSTed application/timestamp-query with a token that
// BouncyCastle's TimeStampTokenGenerator signs over the request's imprint, with the key and
// certificate it is given (the certificate needs a critical extended key usage of timeStamping).
// It can be told to ask for basic authentication or to refuse every request (for error paths).
// Start: new TimeStampServer(key, cert), hand getUrl() to callers, close() when done.
package iaik.stubs.server;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampServer implements AutoCloseable {

  /** The policy given to tokens whose request names none (ETSI best-practices policy). */
  public static final String DEFAULT_POLICY = "0.4.0.2023.1.1";

  private final HttpServer server_;
  private final HttpContext context_;
  private final TimeStampResponseGenerator generator_;
  private final AtomicLong serial_ = new AtomicLong(System.currentTimeMillis());
  private volatile boolean refusing_;

  /**
   * Starts the authority. chain: further certificates put into tokens after cert (may be empty).
   */
  public TimeStampServer(PrivateKey key, X509Certificate cert, X509Certificate... chain) throws Exception {
    String sigAlg = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
        new JcaSimpleSignerInfoGeneratorBuilder().build(sigAlg, key, cert),
        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
        new ASN1ObjectIdentifier(DEFAULT_POLICY));
    List<X509Certificate> certs = new ArrayList<>(Arrays.asList(chain));
    certs.add(0, cert);
    tokenGen.addCertificates(new JcaCertStore(certs));
    generator_ = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
    server_ = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
    context_ = server_.createContext("/tsa", this::handle);
    server_.start();
  }

  /** The URL to hand to callers, e.g. http://localhost:40123/tsa. */
  public String getUrl() {
    return "http://localhost:" + server_.getAddress().getPort() + "/tsa";
  }

  /** From now on, asks for HTTP basic authentication with this user and password. */
  public void setCredentials(String user, String password) {
    context_.setAuthenticator(new BasicAuthenticator("tsa") {
      public boolean checkCredentials(String u, String p) {
        return user.equals(u) && password.equals(p);
      }
    });
  }

  /** While set, every request is answered with status rejection (failure info systemFailure). */
  public void setRefusing(boolean refusing) {
    refusing_ = refusing;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      if (!"POST".equals(ex.getRequestMethod())) {
        ex.sendResponseHeaders(405, -1);
        return;
      }
      byte[] body = ex.getRequestBody().readAllBytes();
      TimeStampResponse resp;
      if (refusing_) {
        resp = generator_.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.systemFailure,
            "time stamping refused");
      } else {
        TimeStampRequest req;
        try {
          req = new TimeStampRequest(body);
        } catch (Exception e) {
          req = null;
        }
        if (req == null) {
          resp = generator_.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
              "request cannot be parsed");
        } else {
          resp = generator_.generate(req, BigInteger.valueOf(serial_.incrementAndGet()), new Date());
        }
      }
      byte[] out = resp.getEncoded();
      ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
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

  public void close() {
    server_.stop(0);
  }
}
