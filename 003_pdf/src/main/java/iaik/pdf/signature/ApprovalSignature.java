package iaik.pdf.signature;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;

/**
 * An approval signature of a PDF document: a CMS signature (adbe.pkcs7.detached,
 * adbe.pkcs7.sha1, ETSI.CAdES.detached) or a plain RSA signature (adbe.x509.rsa_sha1) over the
 * byte ranges of the document.
 */
public interface ApprovalSignature extends PdfSignatureDetails {

  /**
   * @return the parsed CMS signature, or null if the signature is no CMS signature
   * @throws PdfSignatureException if the CMS signature can't be parsed or holds not exactly one signer
   * @throws IOException if the document can't be read
   */
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException;

  /**
   * @return the Contents value of the signature dictionary (the encoded CMS signature), or null
   *         if the signature is no CMS signature
   * @throws IOException if the document can't be read
   */
  public byte[] getEncodedCmsSignature() throws IOException;

  /**
   * @return the revocation information (adbe-revocationInfoArchival) signed with the signature,
   *         or null if there is none
   */
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException;

  /**
   * @return the status of the signer certificate in the OCSP responses signed with the
   *         signature, or null if there are none
   */
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException;

  /**
   * @return true if a CRL signed with the signature lists the signer certificate
   */
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException;

  /**
   * @return the certificate of the signer
   */
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException;

  /**
   * @param cadesSignature not used; the signature of this object is read
   * @return the certificates included in the signature
   */
  public X509Certificate[] getCertificateChain(CadesSignature cadesSignature) throws PdfSignatureException,
      CmsCadesException;

  /**
   * Verifies the signature value over the signed byte ranges.
   * @return the signer certificate
   * @throws CMSSignatureException if the signature value is invalid
   */
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException;

  /**
   * @return the signature time stamp token, or null if there is none
   */
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException;

  /**
   * @return all signature time stamps (may be empty)
   */
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException;

  /**
   * Verifies the signature time stamp with the TSA certificate contained in it and checks its
   * imprint against the signature value.
   */
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException;

  /**
   * Verifies all signature time stamps.
   */
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException;

  /**
   * Verifies the signature time stamp with the given TSA certificate and checks its imprint
   * against the signature value.
   * @param tsa_certificate the TSA certificate, or null to use the one in the time stamp
   */
  public void verifySignatureTimestampImprint(X509Certificate tsa_certificate) throws PdfSignatureException,
      CmsCadesException, TspVerificationException;

  /**
   * @return the byte range of the signature
   */
  public int[] getByteRange();

  /**
   * @return true if the byte range is consistent and reaches to the end of the document
   */
  public boolean isWholeDocumentCoveredByByteRange();
}
