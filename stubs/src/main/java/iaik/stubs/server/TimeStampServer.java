// Stand-in server for tests and examples: a time-stamp authority (RFC 3161 over HTTP) on localhost
// only, at a free port. It answers each POSTed application/timestamp-query with a token that
// BouncyCastle's TimeStampTokenGenerator signs over the request's imprint, with the key and
// certificate it is given (the certificate needs a critical extended key usage of timeStamping).
// It can be told to refuse every request (for error paths).
// Start: new TimeStampServer(key, cert), hand getUrl() to callers, close() when done.
package iaik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigInteger;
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
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampServer extends LocalServer {

  /** The policy given to tokens whose request names none (ETSI best-practices policy). */
  private static final String DEFAULT_POLICY = "0.4.0.2023.1.1";

  private final TimeStampResponseGenerator generator_;
  private final AtomicLong serial_ = new AtomicLong(System.currentTimeMillis());
  private volatile boolean refusing_;

  /**
   * Starts the authority. chain: further certificates put into tokens after cert (may be empty).
   */
  public TimeStampServer(PrivateKey key, X509Certificate cert, X509Certificate... chain) throws Exception {
    super("/tsa", "application/timestamp-reply");
    TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
        new JcaSimpleSignerInfoGeneratorBuilder().build(signatureAlgorithm(key), key, cert),
        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
        new ASN1ObjectIdentifier(DEFAULT_POLICY));
    List<X509Certificate> certs = new ArrayList<>(Arrays.asList(chain));
    certs.add(0, cert);
    tokenGen.addCertificates(new JcaCertStore(certs));
    generator_ = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
    start();
  }

  /** While set, every request is answered with status rejection (failure info systemFailure). */
  public void setRefusing(boolean refusing) {
    refusing_ = refusing;
  }

  byte[] respond(HttpExchange ex) throws Exception {
    if (!"POST".equals(ex.getRequestMethod())) {
      return null;
    }
    byte[] body = ex.getRequestBody().readAllBytes();
    if (refusing_) {
      return generator_.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.systemFailure,
          "time stamping refused").getEncoded();
    }
    TimeStampRequest req;
    try {
      req = new TimeStampRequest(body);
    } catch (Exception e) {
      return generator_.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
          "request cannot be parsed").getEncoded();
    }
    return generator_.generate(req, BigInteger.valueOf(serial_.incrementAndGet()), new Date())
        .getEncoded();
  }
}
