/*
 * Reads one approval signature and picks its path from the SubFilter name. CMS signatures are
 * parsed once into a CadesSignature, cached, and handed to ApprovalSignatureCMS, where each query
 * uses signer info index 0. For adbe.x509.rsa_sha1, the certificates come from the Cert entry and
 * the RSA value is checked here. Queries that make no sense for that form return null or an empty
 * array, while verification calls throw UnsupportedOperationException.
 */
package iaik.pdf.itext;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignedData;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.ApprovalSignatureCMS;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfString;

/**
 * An approval signature read with iText: a CMS signature (adbe.pkcs7.detached, adbe.pkcs7.sha1,
 * ETSI.CAdES.detached), handled by {@link ApprovalSignatureCMS} as for PDFBox, or a plain RSA
 * signature (adbe.x509.rsa_sha1) with the certificates in the Cert entry, which has no CMS
 * signature, revocation information or time stamps.
 */
public class ApprovalSignatureItext extends PdfSignatureDetailsItext implements ApprovalSignature {

  /**
   * Cache filled by getCMSSignature only after parsing and the one-signer check succeed. It stays
   * null for rsa_sha1 signatures and after a failed parse, so every later call tries again.
   */
  private CadesSignature cmsSignature_;

  /**
   * @param signature the signature dictionary
   * @param pdf the document
   * @param name the name of the signature field
   */
  ApprovalSignatureItext(PdfDictionary signature, byte[] pdf, String name) {
    super(signature, pdf, name);
  }

  /**
   * A missing SubFilter compares unequal, so such a signature is handled as a CMS signature.
   */
  private boolean isRsaSha1() {
    return PdfName.ADBE_X509_RSA_SHA1.equals(signature_.getAsName(PdfName.SUBFILTER));
  }

  /**
   * Returns the exception rather than throwing it, so callers write "throw unsupported()" and the
   * compiler still sees the branch end.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  @Override
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    // Returns null for rsa_sha1 signatures, since that form holds no CMS structure.
    if (cmsSignature_ == null && !isRsaSha1()) {
      byte[] signedContent = getSignedContent();
      try {
        CadesSignature signature;
        // For adbe.pkcs7.sha1, the SignedData encapsulates the SHA-1 digest of the byte ranges as
        // its content, so that digest is given as implicit content instead of the bytes
        // themselves.
        if (Constants.SHA1SUBFILTER.equals(getSubfilter())) {
          // the SHA-1 digest of the byte ranges is the encapsulated content
          signature = new CadesSignature(getContents(), MessageDigest.getInstance("SHA-1").digest(signedContent),
              SignedData.IMPLICIT);
        } else {
          // Every other CMS subfilter is detached, so the byte ranges are passed as the external
          // signed content.
          signature = new CadesSignature(getContents(), signedContent, SignedData.EXPLICIT);
        }
        // The rest of this class addresses signer index 0 only, so a SignedData with zero or
        // several signer infos is rejected and not cached.
        if (signature.getSignerInfos().length != 1) {
          throw new PdfSignatureException("A PDF signature must hold exactly one signer info.");
        }
        cmsSignature_ = signature;
      } catch (GeneralSecurityException e) {
        throw new PdfSignatureException("Could not calculate digest for signature validation.", e);
      } catch (CmsCadesException e) {
        // Passes on the underlying cause when there is one, so the caller sees the original parse
        // or verification error.
        throw new PdfSignatureException("CMS signature could not be extracted or is invalid.",
            e.getCause() != null ? e.getCause() : e);
      }
    }
    return cmsSignature_;
  }

  // the CMS signature, for the methods that report CmsCadesException
  private CadesSignature cms() throws PdfSignatureException, CmsCadesException {
    // Adapts the IOException of getCMSSignature to the CmsCadesException that the interface
    // methods declare.
    try {
      return getCMSSignature();
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  @Override
  public byte[] getEncodedCmsSignature() throws IOException {
    return isRsaSha1() ? null : getContents();
  }

  @Override
  public Calendar getSigningTime() {
    // Any failure, including an unparsable token, is swallowed, and the date of the signature
    // dictionary is returned instead.
    try {
      TimeStampToken timeStamp = getSignatureTimeStampToken();
      if (timeStamp != null) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStamp.getTSTInfo().getGenTime());
        return calendar;
      }
    } catch (Exception e) {
      // the signing time of the dictionary is used
    }
    return getSignatureDictionaryDate();
  }

  @Override
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    return isRsaSha1() ? null : ApprovalSignatureCMS.getRevocationInformation(cms());
  }

  @Override
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    RevocationInfoArchival revocationInfos = getRevocationInformation();
    // For rsa_sha1 the revocation information is null, so this returns null without touching the
    // CMS signature.
    return revocationInfos == null ? null : ApprovalSignatureCMS.getOcspRevocationStatus(cms(), revocationInfos);
  }

  @Override
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    // Unlike the OCSP query, a boolean result can't signal "not applicable", so this throws
    // instead.
    if (isRsaSha1()) {
      throw unsupported();
    }
    return ApprovalSignatureCMS.getCrlRevocationStatus(cms(), getRevocationInformation());
  }

  @Override
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    if (isRsaSha1()) {
      // The first certificate read from the Cert entry is taken as the signer's, and null is
      // returned if there is no Cert entry.
      X509Certificate[] certChain = getCertificateChain(null);
      return certChain == null ? null : certChain[0];
    }
    return ApprovalSignatureCMS.getSignerCertificate(cms());
  }

  /**
   * @return the certificates of the CMS signature, or those of the Cert entry for
   *         adbe.x509.rsa_sha1 (null if there is none)
   */
  @Override
  public X509Certificate[] getCertificateChain(CadesSignature cadesSignature) throws PdfSignatureException,
      CmsCadesException {
    if (!isRsaSha1()) {
      return ApprovalSignatureCMS.getCertificateChain(cms());
    }
    PdfObject certs = signature_.getDirectObject(PdfName.CERT);
    if (certs == null) {
      return null;
    }
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      ArrayList<Certificate> chain = new ArrayList<Certificate>();
      // Cert may be a single string or an array of strings; a single string is wrapped so that
      // both cases share one loop.
      PdfArray array = certs.isArray() ? (PdfArray) certs : new PdfArray(certs);
      for (int i = 0; i < array.size(); i++) {
        PdfString cert = array.getAsString(i);
        // generateCertificates may yield several certificates from one string, and all of them are
        // appended in order.
        chain.addAll(factory.generateCertificates(new ByteArrayInputStream(cert.getOriginalBytes())));
      }
      return Util.convertCertificateChain(chain.toArray(new Certificate[0]));
    } catch (GeneralSecurityException e) {
      throw new PdfSignatureException("Certificates can't be parsed.", e);
    }
  }

  @Override
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    if (!isRsaSha1()) {
      return ApprovalSignatureCMS.verifySignatureValue(cms());
    }
    X509Certificate[] certChain = getCertificateChain(null);
    if (certChain == null) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    try {
      // Contents: an OCTET STRING holding the PKCS#1 v1.5 signature value over the byte ranges
      byte[] value = ((OCTET_STRING) DerCoder.decode(new ByteArrayInputStream(getContents()))).getWholeValue();
      // Decrypting with the signer's public key and PKCS#1 padding recovers the DER DigestInfo
      // that was signed.
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, certChain[0].getPublicKey());
      DigestInfo digestInfo = new DigestInfo(rsa.doFinal(value));
      // The digest algorithm is taken from the recovered DigestInfo itself. The byte ranges are
      // hashed with it and compared with the digest it carries.
      byte[] digest = digestInfo.getDigestAlgorithm().getMessageDigestInstance().digest(getSignedContent());
      if (!Arrays.equals(digest, digestInfo.getDigest())) {
        throw new PdfSignatureException("Signature verification error: digest mismatch!");
      }
      // The signer certificate is returned only when the recomputed digest matches.
      return certChain[0];
    } catch (GeneralSecurityException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (IOException e) {
      throw new PdfSignatureException("Signature can't be read.", e);
    }
  }

  @Override
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    // Returns null, not an exception, for rsa_sha1, so getSigningTime falls back to the dictionary
    // date.
    return isRsaSha1() ? null : cms().getSignatureTimeStampToken(0);
  }

  @Override
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    // An empty array lets callers loop without a check, while verifySignatureTimestamps still
    // rejects rsa_sha1 explicitly.
    return isRsaSha1() ? new SignatureTimeStamp[0] : cms().getSignatureTimeStamps(0);
  }

  @Override
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException,
      TspVerificationException {
    // Delegates with no TSA certificate given.
    verifySignatureTimestampImprint(null);
  }

  @Override
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    if (isRsaSha1()) {
      throw unsupported();
    }
    // Each signature time stamp of signer 0 is verified in turn, and the first failure ends the
    // loop with its exception.
    for (SignatureTimeStamp timeStamp : getSignatureTimeStamps()) {
      timeStamp.verifyTimeStampToken(null);
    }
  }

  @Override
  public void verifySignatureTimestampImprint(X509Certificate tsa_certificate) throws PdfSignatureException,
      CmsCadesException, TspVerificationException {
    if (isRsaSha1()) {
      throw unsupported();
    }
    // The imprint check runs on signer index 0, like every other CMS query here.
    cms().verifySignatureTimestampImprint(0, tsa_certificate);
  }
}
