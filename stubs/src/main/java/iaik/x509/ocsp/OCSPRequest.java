// Stand-in for an outside library class (iaik.x509.ocsp.OCSPRequest): an OCSP request (RFC 6960
// 4.1) built and DER-encoded by BouncyCastle, with an optional nonce and an optional signature of
// the requestor made through the JCA.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509ExtensionInitException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class OCSPRequest {

  private Request[] requests = new Request[0];

  private byte[] nonce;

  private GeneralName requestorName;

  private X509Certificate[] certificates;

  private byte[] signed;

  public void setRequestList(Request[] requests) {
    this.requests = requests;
    signed = null;
  }

  public void setNonce(byte[] nonce) {
    this.nonce = nonce;
    signed = null;
  }

  public byte[] getNonce() throws X509ExtensionInitException {
    return nonce;
  }

  public void setRequestorName(GeneralName requestorName) {
    this.requestorName = requestorName;
    signed = null;
  }

  /** The certificates sent along with a signed request (the requestor's first). */
  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
    signed = null;
  }

  /** Signs the request with the requestor's key (the signature algorithm by its OID). */
  public void sign(AlgorithmID signatureAlgorithm, PrivateKey key) throws OCSPException {
    try {
      String name = new DefaultAlgorithmNameFinder().getAlgorithmName(
          new ASN1ObjectIdentifier(signatureAlgorithm.getAlgorithm().getID()));
      ContentSigner signer = new JcaContentSignerBuilder(name).build(key);
      X509CertificateHolder[] chain = new X509CertificateHolder[certificates == null ? 0
          : certificates.length];
      for (int i = 0; i < chain.length; i++) {
        chain[i] = new X509CertificateHolder(certificates[i].getEncoded());
      }
      signed = build().build(signer, chain).getEncoded();
    } catch (Exception e) {
      throw new OCSPException("Cannot sign OCSP request: " + e);
    }
  }

  private OCSPReqBuilder build() throws Exception {
    OCSPReqBuilder builder = new OCSPReqBuilder();
    for (Request request : requests) {
      builder.addRequest(new CertificateID(request.reqCert.id.certID));
    }
    if (nonce != null) {
      builder.setRequestExtensions(new Extensions(new Extension(
          OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce).getEncoded())));
    }
    if (requestorName != null) {
      builder.setRequestorName(org.bouncycastle.asn1.x509.GeneralNames.getInstance(
          DerCoder.encode(new GeneralNames(requestorName).toASN1Object())).getNames()[0]);
    }
    return builder;
  }

  /** The DER encoding: the signed request if sign was called, else the unsigned one. */
  public byte[] getEncoded() throws CodingException {
    if (signed != null) {
      return signed.clone();
    }
    try {
      return build().build().getEncoded();
    } catch (Exception e) {
      throw new CodingException("Cannot encode OCSP request: " + e);
    }
  }
}
