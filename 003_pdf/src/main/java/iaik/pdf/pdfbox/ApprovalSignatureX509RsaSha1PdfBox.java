package iaik.pdf.pdfbox;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.cms.SecurityProvider;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * An approval signature based on a legacy PDF signatures using a simplified RSA Signature. This approach is a simple PKCS#1
 * v1.5 RSA signature upon a digest of the signed document and holds the certificates in the &lt;Cert&gt; entry of the
 * signature dictionary.
 * 
 */
class ApprovalSignatureX509RsaSha1PdfBox extends ApprovalSignaturePdfBox {

  /**
   * Filled lazily by getCertificateChain. It stays null while the dictionary has no /Cert entry.
   */
  private X509Certificate[] certChain_;

  /**
   * Returns null when the dictionary has no /Cert entry. Callers treat that as "no signer
   * certificate".
   */
  static X509Certificate[] getCertChain(PDSignature pdfboxSignature) throws PdfSignatureException {
    X509Certificate[] certificateChain = null;

    // retrieve certificate from certificate field of signature dictionary
    COSDictionary sigDictionary = pdfboxSignature.getCOSObject();

    // /Cert holds the DER certificates as one string or an array of strings. generateCertificates
    // reads all of them, in the order they are stored.
    COSBase certObject = sigDictionary.getDictionaryObject("Cert");
    byte[] certArray = null;
    if (certObject instanceof COSString) {
      certArray = ((COSString) certObject).getBytes();
    } else if (certObject instanceof COSArray) {
      COSArray certElements = (COSArray) certObject;
      ByteArrayOutputStream certBytes = new ByteArrayOutputStream();
      for (int i = 0; i < certElements.size(); i++) {
        COSBase element = certElements.getObject(i);
        if (element instanceof COSString) {
          byte[] elementBytes = ((COSString) element).getBytes();
          certBytes.write(elementBytes, 0, elementBytes.length);
        }
      }
      certArray = certBytes.toByteArray();
    }
    if (certArray != null) {
      try {
        CertificateFactory cf = CertificateFactory.getInstance("X509", "IAIK");
        Collection<? extends Certificate> certCollection =
            cf.generateCertificates(new ByteArrayInputStream(certArray));
        Certificate[] certChain = (Certificate[]) certCollection.toArray(new Certificate[0]);
        // Converts the generic certificates to IAIK X509Certificate so they can be used by the
        // rest of the library.
        certificateChain = Util.convertCertificateChain(certChain);
      } catch (CertificateException e) {
        throw new PdfSignatureException("Certificates can't be parsed.", e);
      } catch (NoSuchProviderException e) {
        throw new PdfSignatureException("Certificates can't be parsed.", e);
      }
    }
    return certificateChain;
  }

  static X509Certificate verifySignature(PDSignature pdfboxSignature, NonClosingIteratingInputStream pdfStream,
      X509Certificate[] certChain) throws PdfSignatureException {

    // Verification cannot proceed without the embedded certificates; a missing /Cert entry ends
    // here.
    if (certChain == null) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    // The first certificate in /Cert is taken as the signer's; its public key checks the RSA
    // value.
    X509Certificate signerCert = certChain[0];

    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    try {
      pdfStream.reset();
      pdfStream.mark(Integer.MAX_VALUE);
      // Digested below and compared with the digest recovered from the RSA value.
      byte[] signedContent = pdfboxSignature.getSignedContent(pdfStream);
      // retrieve signature from contents field of signature dictionary
      byte[] signature = null;
      COSDictionary sigDictionary = pdfboxSignature.getCOSObject();
      COSString sigString = (COSString) sigDictionary.getDictionaryObject(COSName.CONTENTS);
      // The dictionary value is preferred. The file is read through the byte range only when the
      // dictionary has no Contents entry.
      if (sigString != null) {
        signature = sigString.getBytes();
      }
      if (signature == null) {
        pdfStream.reset();
        pdfStream.mark(Integer.MAX_VALUE);
        signature = pdfboxSignature.getContents(pdfStream);
      }

      // Contents holds a DER OCTET STRING that wraps the raw RSA signature value. Anything else
      // fails the cast or raises a CodingException.
      OCTET_STRING sigOct = (OCTET_STRING) DerCoder.decode(signature);
      signature = sigOct.getWholeValue();

      // Decrypting with the public key and PKCS#1 v1.5 padding recovers the encoded DigestInfo
      // that the signer encrypted.
      Cipher rsa = provider.getCipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, signerCert.getPublicKey(),
          (AlgorithmParameters) null);
      byte[] encodedDigestInfo = rsa.doFinal(signature);
      DigestInfo di = new DigestInfo(encodedDigestInfo);
      // The digest algorithm is taken from the recovered DigestInfo, not fixed to SHA-1. The
      // document is hashed with whatever algorithm the signer named.
      AlgorithmID digestAlg = di.getDigestAlgorithm();
      MessageDigest md = provider.getMessageDigest(digestAlg);
      byte[] digest = md.digest(signedContent);
      byte[] diDigest = di.getDigest();
      // A length or byte difference between the two digests fails verification. No exception means
      // the value matched the signer certificate.
      if (!Arrays.equals(digest, diDigest)) {
        throw new PdfSignatureException("Signature verification error: digest mismatch!");
      }
    } catch (IOException e) {
      throw new PdfSignatureException("Signature can't be read.", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (InvalidKeyException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (NoSuchAlgorithmException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (BadPaddingException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (IllegalBlockSizeException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("Signature verification error", e);
    }

    return signerCert;
  }

  /**
   * @param pdfboxSignature the signature dictionary to represent
   * @param signedPdfFilename the signed PDF to which the signature dictionary belongs
   * @param name the name of the signature
   * @throws IOException an I/O error occurs
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#ApprovalSignaturePdfBox(PDSignature, String, String)
   */
  protected ApprovalSignatureX509RsaSha1PdfBox(PDSignature pdfboxSignature, String signedPdfFilename, String name)
      throws IOException {
    super(pdfboxSignature, signedPdfFilename, name);
  }

  /**
   * @param pdfboxSignature the signature dictionary to represent
   * @param signedPdfStream the signed PDF to which the signature dictionary belongs, encapsulated as a
   *     {@link NonClosingIteratingInputStream}
   * @param name the name of the signature
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#ApprovalSignaturePdfBox(PDSignature, NonClosingIteratingInputStream, String)
   */
  protected ApprovalSignatureX509RsaSha1PdfBox(PDSignature pdfboxSignature,
      NonClosingIteratingInputStream signedPdfStream, String name) {
    super(pdfboxSignature, signedPdfStream, name);
  }

  /**
   * @return the signing time stored in the signature dictionary.
   */
  @Override
  public Calendar getSigningTime() {
    // This kind of signature has no timestamp token, so only the dictionary date is available. It
    // can be null if the dictionary has none.
    return pdfboxSignature_.getSignDate();
  } 

  /**
   * @return the signer certificate from the certificates embedded in the signature, or null if no certificates are present.
   * @throws PdfSignatureException
   *           if the certificates can't be parsed.
   * @see ApprovalSignaturePdfBox#getSignerCertificate()
   */
  @Override
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    X509Certificate[] certChain = getCertificateChain(null);
    // The first certificate is the signer's, matching verifySignature.
    return certChain == null ? null : certChain[0];
  }

  /**
   * Returns the certificates chain contained in this signature. The certificates are read from the <i>/Cert</i> entry of
   * the signature dictionary.
   * 
   * @param cadesSignature
   *          parameter has no role here, no ATS handling or similar intended here.
   * @return the certificate chain from the signature dictionary.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be read.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @see ApprovalSignaturePdfBox#getCertificateChain(CadesSignature)
   */
  @Override
  public X509Certificate[] getCertificateChain(CadesSignature cadesSignature) throws PdfSignatureException,
      CmsCadesException {
    // A null result is not cached, so a dictionary without /Cert is read again on every call.
    if (certChain_ == null) {
      certChain_ = getCertChain(pdfboxSignature_);
    }
    return certChain_;
  }

  /**
   * Verifies the signature value with the embedded certificate, if the certificate is removed the verification of the
   * signature value will fail.
   * 
   * @return the certificate used to verify the signature value, as retrieved via getSignerCertificate().
   * @exception PdfSignatureException
   *              if the signature verification data can't be got, if the signature can't be verified now.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @throws CMSSignatureException
   *              never thrown here.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#verifySignatureValue()
   */
  @Override
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    // verifySignature reads certChain_ directly, so the chain must be loaded first.
    if (certChain_ == null) {
      // this fetches the cert chain and stores it, if not done yet.
      getCertificateChain(null);
    }
    // Throws if no certificates are embedded. The stream is reset inside, so repeated calls read
    // the document from its start.
    return verifySignature(pdfboxSignature_, pdfStream_, certChain_);
  }

  /**
   * @return always null: this approach does not yield a CMS signature.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws IOException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getCMSSignature()
   */
  @Override
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    return null;
  }

  /**
   * @return always null: this approach does not yield a CMS signature.
   * @throws IOException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getEncodedCmsSignature()
   */
  @Override
  public byte[] getEncodedCmsSignature() throws IOException {
    return null;
  }

  /**
   * @return always null: this approach does not yield a CMS signature.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getRevocationInformation()
   */
  @Override
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  /**
   * @return always null: this approach does not yield a CMS signature.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getOcspRevocationStatus()
   */
  @Override
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  /**
   * @return never returns.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @throws UnsupportedOperationException
   *           always thrown, not supported for this kind of signature.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getCrlRevocationStatus()
   */
  @Override
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  /**
   * @return always null: not supported for this kind of signature.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getSignatureTimeStampToken()
   */
  @Override
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  /**
   * @return always an empty array: not supported for this kind of signature.
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#getSignatureTimeStamps()
   */
  @Override
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    return new SignatureTimeStamp[0];
  }

  /**
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @throws TspVerificationException
   *           never thrown.
   * @throws UnsupportedOperationException
   *           always thrown, not supported for this kind of signature.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#verifySignatureTimestampImprint()
   */
  @Override
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  /**
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @throws TspVerificationException
   *           never thrown.
   * @throws UnsupportedOperationException
   *           always thrown, not supported for this kind of signature.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#verifySignatureTimestamps()
   */
  @Override
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  /**
   * @throws PdfSignatureException
   *           never thrown.
   * @throws CmsCadesException
   *           never thrown.
   * @throws TspVerificationException
   *           never thrown.
   * @throws UnsupportedOperationException
   *           always thrown, not supported for this kind of signature.
   * @see iaik.pdf.pdfbox.ApprovalSignaturePdfBox#verifySignatureTimestampImprint(X509Certificate)
   */
  @Override
  public void verifySignatureTimestampImprint(X509Certificate tsa_certificate) throws PdfSignatureException,
      CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

}
