// Stand-in server for tests and examples: an OCSP responder (RFC 6960 over HTTP, POST or GET) on
// localhost only, at a free port. It answers for the certificates of the CA it is given: a
// certificate whose serial number is in the revoked map is revoked (at the date mapped to it), any
// other one is good; certificates of another issuer are unknown. Responses echo the request's nonce
// and are signed with the responder key by BouncyCastle's BasicOCSPRespBuilder.
// Start: new OcspServer(caCert, responderKey, responderCert, revoked), hand getUrl() to callers.
package iaik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaRespID;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspServer extends LocalServer {

  private final X509CertificateHolder ca_;
  private final X509CertificateHolder[] certs_;
  private final PrivateKey responderKey_;
  private final X509Certificate responderCert_;
  private final Map<BigInteger, Date> revoked_;
  private final DigestCalculatorProvider digests_;

  /**
   * Starts the responder. revoked: serial number to revocation date of the CA's revoked
   * certificates; it is read at each request, so entries may be added later.
   */
  public OcspServer(X509Certificate caCert, PrivateKey responderKey, X509Certificate responderCert,
      Map<BigInteger, Date> revoked) throws Exception {
    super("/ocsp", "application/ocsp-response");
    ca_ = new JcaX509CertificateHolder(caCert);
    X509CertificateHolder responder = new JcaX509CertificateHolder(responderCert);
    certs_ = responder.equals(ca_) ? new X509CertificateHolder[] {responder}
        : new X509CertificateHolder[] {responder, ca_};
    responderKey_ = responderKey;
    responderCert_ = responderCert;
    revoked_ = revoked;
    digests_ = new JcaDigestCalculatorProviderBuilder().build();
    start();
  }

  byte[] respond(HttpExchange ex) throws Exception {
    byte[] body;
    if ("POST".equals(ex.getRequestMethod())) {
      body = ex.getRequestBody().readAllBytes();
    } else {
      String path = ex.getRequestURI().getPath();
      body = Base64.getDecoder().decode(path.substring(Math.min(path.length(), "/ocsp/".length())));
    }
    return answer(body).getEncoded();
  }

  private OCSPResp answer(byte[] body) throws Exception {
    OCSPReq req;
    try {
      req = new OCSPReq(body);
    } catch (Exception e) {
      return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
    }
    BasicOCSPRespBuilder builder =
        new BasicOCSPRespBuilder(new JcaRespID(responderCert_.getSubjectX500Principal()));
    for (Req r : req.getRequestList()) {
      CertificateStatus status;
      Date revokedAt = revoked_.get(r.getCertID().getSerialNumber());
      if (!r.getCertID().matchesIssuer(ca_, digests_)) {
        status = new UnknownStatus();
      } else if (revokedAt != null) {
        status = new RevokedStatus(revokedAt, CRLReason.unspecified);
      } else {
        status = CertificateStatus.GOOD;
      }
      builder.addResponse(r.getCertID(), status);
    }
    Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null) {
      builder.setResponseExtensions(new Extensions(nonce));
    }
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
        new JcaContentSignerBuilder(signatureAlgorithm(responderKey_)).build(responderKey_), certs_,
        new Date()));
  }
}
