package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the contents of the streams of a document security store (DSS), as read with PDFBox or
 * iText.
 */
public class DssValidationData {

  /**
   * @return the validation data of the given encodings of certificates, CRLs and OCSP responses,
   *         as read from a DSS (with PDFBox or iText)
   * @throws PdfSignatureException if one of them can't be parsed
   */
  public static CertificateValidationData parse(List<byte[]> certs, List<byte[]> crls, List<byte[]> ocsps)
      throws PdfSignatureException {
    // Parsing goes in the order certificates, CRLs, OCSP responses. The first failure aborts
    // everything, and empty lists give empty arrays.
    try {
      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      for (byte[] encoding : certs) {
        certList.add(new X509Certificate(encoding));
      }
      List<X509CRL> crlList = new ArrayList<X509CRL>();
      for (byte[] encoding : crls) {
        crlList.add(new X509CRL(encoding));
      }
      List<OCSPResponse> ocspList = new ArrayList<OCSPResponse>();
      for (byte[] encoding : ocsps) {
        ocspList.add(new OCSPResponse(encoding));
      }
      return new CertificateValidationData(certList.toArray(new X509Certificate[0]),
          crlList.toArray(new X509CRL[0]), ocspList.toArray(new OCSPResponse[0]));
    } catch (CertificateException e) {
      throw new PdfSignatureException("Certificate of the DSS can't be parsed.", e);
    } catch (CRLException e) {
      throw new PdfSignatureException("CRL of the DSS can't be parsed.", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("OCSP response of the DSS can't be parsed.", e);
    }
  }
}
