// Stand-in for an outside library class (iaik.x509.ocsp.BasicOCSPResponse): a basic OCSP response
// (RFC 6960 4.2.1) parsed by BouncyCastle; its single responses, nonce and certificates are read
// and the responder's signature is verified by BouncyCastle's provider.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {

  /** id-pkix-ocsp-basic. */
  public static final ObjectID responseType =
      new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

  private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

  BasicOCSPResp response;

  public BasicOCSPResponse() {
  }

  BasicOCSPResponse(BasicOCSPResp response) {
    this.response = response;
  }

  public void decode(ASN1Object basicResponse) throws CodingException {
    try {
      response = new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(
          DerCoder.encode(basicResponse)));
    } catch (RuntimeException e) {
      throw new CodingException("Invalid BasicOCSPResponse: " + e);
    }
  }

  public SingleResponse[] getSingleResponses() {
    SingleResp[] responses = response.getResponses();
    SingleResponse[] result = new SingleResponse[responses.length];
    for (int i = 0; i < responses.length; i++) {
      result[i] = new SingleResponse(responses[i]);
    }
    return result;
  }

  /** The single response for the given certificate, or null if there is none. */
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    for (SingleResponse single : getSingleResponses()) {
      if (single.getReqCert().equals(reqCert)) {
        return single;
      }
    }
    return null;
  }

  /** The nonce octets, or null if the response has no nonce extension. */
  public byte[] getNonce() throws X509ExtensionInitException {
    Extension nonce = response.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    try {
      return nonce == null ? null
          : ASN1OctetString.getInstance(nonce.getExtnValue().getOctets()).getOctets();
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Invalid nonce extension: " + e.getMessage());
    }
  }

  public byte[] getSignature() {
    return response.getSignature();
  }

  public boolean containsCertificates() {
    return response.getCerts().length > 0;
  }

  /** Verifies the signature with the given (responder's) public key. */
  public void verify(PublicKey key) throws SignatureException, InvalidKeyException {
    boolean valid;
    try {
      valid = response.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
          .build(key));
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new InvalidKeyException("Cannot verify with this key: " + e.getMessage(), e);
    } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
      throw new SignatureException(e.getMessage(), e);
    }
    if (!valid) {
      throw new SignatureException("Signature of the OCSP response does not verify");
    }
  }

  /** Verifies the signature with the included certificates; returns the one whose key does. */
  public X509Certificate verify() throws SignatureException, CertificateException {
    for (X509CertificateHolder holder : response.getCerts()) {
      try {
        X509Certificate cert = new X509Certificate(holder.getEncoded());
        verify(cert.getPublicKey());
        return cert;
      } catch (GeneralSecurityException | java.io.IOException e) {
        // not the responder's certificate
      }
    }
    throw new SignatureException("No included certificate verifies the OCSP response");
  }

  public String toString() {
    return "BasicOCSPResponse [produced at " + response.getProducedAt() + ", "
        + response.getResponses().length + " single response(s)]";
  }
}
