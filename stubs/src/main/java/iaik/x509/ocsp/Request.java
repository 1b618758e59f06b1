// Stand-in for an outside library class (iaik.x509.ocsp.Request): one request of an OCSP request,
// for the certificate given by a ReqCert.
package iaik.x509.ocsp;

public class Request {

  final ReqCert reqCert;

  public Request(ReqCert reqCert) {
    this.reqCert = reqCert;
  }
}
