package iaik.pdf.pdfbox;

import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.ApprovalSignatureCMS;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Concrete implementation of ApprovalSignature. Uses PDFBox for the implementation.
 * 
 */
public class ApprovalSignaturePdfBox extends PdfSignatureDetailsPdfBox implements ApprovalSignature {

  /**
   * the CMS signature object.
   */
  protected CadesSignature cmsSignature_ = null;

  /**
   * the raw bytes of the CMS signature
   */
  protected byte[] signatureBytes_;

  /**
   * the bytes that are covered by this signatures
   */
  private int[] byteRange_;

  /**
   * Constructor with the file name of the signed PDF.
   * @param pdfboxSignature the signature dictionary to represent
   * @param signedPdfFilename the signed PDF to which the signature dictionary belongs
   * @param name the name of the signature
   * @throws IOException an I/O error occurs
   */
  protected ApprovalSignaturePdfBox(PDSignature pdfboxSignature, String signedPdfFilename, String name)
      throws IOException {
    super(pdfboxSignature, signedPdfFilename, name);
    // Kept as read from the dictionary, so getByteRange returns it even when the validation below
    // marks it inconsistent.
    byteRange_ = pdfboxSignature.getByteRange();
    // Reads pdfStream_, documentLength_ and pdfboxSignature_ from the superclass, so it has to run
    // after the super call. It also sets byteRangeCorrect_, which
    // isWholeDocumentCoveredByByteRange reports.
    signatureBytes_ = validateByteRangeAndGetCMSSignature(byteRange_);
  }

  /**
   * Constructor with the signed PDF as {@link NonClosingIteratingInputStream}.
   * @param pdfboxSignature the signature dictionary to represent
   * @param signedPdfStream the signed PDF to which the signature dictionary belongs
   * @param name the name of the signature
   */
  protected ApprovalSignaturePdfBox(PDSignature pdfboxSignature, NonClosingIteratingInputStream signedPdfStream, String name) {
    super(pdfboxSignature, signedPdfStream, name);
    byteRange_ = pdfboxSignature.getByteRange();
    // Same rules as the file-based constructor. The byte range is read from the dictionary again
    // here, not taken from byteRange_.
    signatureBytes_ = validateByteRangeAndGetCMSSignature(pdfboxSignature.getByteRange());
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.ApprovalSignature#getCMSSignature()
   */
  @Override
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    // Parsed lazily and cached. A call that throws leaves the cache null, so the next call parses
    // again from the start.
    if (cmsSignature_ == null) {
      // Timestamp subfilter signatures have no CMS signature, so null comes back. Every accessor
      // below that uses the result then works on null.
      if (!pdfboxSignature_.getSubFilter().equals(Constants.TSPSUBFILTER)) {
        // Reset then mark with the largest limit, so the whole document can be read again and a
        // later reset goes back to its start. The same pattern is used everywhere the shared
        // stream is read.
        pdfStream_.reset();
        pdfStream_.mark(Integer.MAX_VALUE);
        byte[] signedContent = pdfboxSignature_.getSignedContent(pdfStream_);

        try {
          String subfilter = pdfboxSignature_.getSubFilter();
          // Only subfilters listed in the mapping are parsed. Any other subfilter fails with an
          // exception instead of returning null.
          if (!(PdfSignatureInstancePdfbox.subFilterMapping.containsKey(COSName.getPDFName(subfilter)))) {
            throw new PdfSignatureException("Signature type " + subfilter + " not supported.");
          }

          CadesSignature sig;

          // For the SHA-1 subfilter the signed bytes are hashed first. The CMS structure then
          // signs that 20-byte digest rather than the document bytes.
          if (subfilter.equalsIgnoreCase(Constants.SHA1SUBFILTER)) {
            MessageDigest md;
            try {
              // The IAIK provider is preferred. If it is not installed, the default provider is
              // used; any other failure is reported as a digest error below.
              md = MessageDigest.getInstance("SHA1", "IAIK");
            } catch (NoSuchProviderException e) {
              md = MessageDigest.getInstance("SHA1");
            }
            byte[] implicitData = md.digest(signedContent);
            // mode 1: implicit, the SHA-1 digest is the encapsulated content
            sig = new CadesSignature(signatureBytes_, implicitData, 1);
          } else {
            // mode 2: explicit, the signed content is given separately
            sig = new CadesSignature(signatureBytes_, signedContent, 2);
          }

          // check for parallel signatures
          SignerInfo[] signerInfos = sig.getSignedDataObject().getSignerInfos();
          // A PDF signature must hold exactly one signer. Zero or two or more signer infos are
          // rejected, so index 0 used by the other methods always refers to that signer.
          if (signerInfos.length == 0) {
            throw new PdfSignatureException("No signer info found.");
          } else if (signerInfos.length > 1) {
            throw new PdfSignatureException("multiple parallel signatures not allowed in PDF signatures.");
          }

          // Cached only after the signer count check passes, so an invalid structure is never
          // returned by a later call.
          cmsSignature_ = sig;

        } catch (GeneralSecurityException nspe) {
          throw new PdfSignatureException("Could not calculate digest for signature validation.", nspe);
        } catch (CmsCadesException e) {
          // The cause is passed on when there is one, so the caller sees the underlying error
          // rather than the wrapper.
          if (e.getCause() != null) {
            throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", e.getCause());
          }

          throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", e);
        }
      } else {
        return null;
      }
    }

    return cmsSignature_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.ApprovalSignature#getEncodedCmsSignature()
   */
  @Override
  public byte[] getEncodedCmsSignature() throws IOException {
    if (!pdfboxSignature_.getSubFilter().equals(Constants.TSPSUBFILTER)) {

      return signatureBytes_;
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Calendar getSigningTime() {
    try {
      // Index 0 is the only signer info allowed. If there is no timestamp token, or any exception
      // occurs, the sign date from the dictionary is used instead. This includes a null CMS
      // signature.
      TimeStampToken timeStamp = getCMSSignature().getSignatureTimeStampToken(0);
      if (timeStamp != null) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeStamp.getTSTInfo().getGenTime());
        return calendar;
      } else {
        return pdfboxSignature_.getSignDate();
      }
    } catch (Exception e) {
      return pdfboxSignature_.getSignDate();
    }
  }

  /**
   * Retrieves the revocation and certificate data embedded in the signature.
   * 
   * @return the revocation and certificate data. Null is returned if no RevocationInfoArchival object is embedded in the
   *         signature.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be read.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      // cmsSignature is null for the timestamp subfilter and is passed on as is.
      return ApprovalSignatureCMS.getRevocationInformation(cmsSignature);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Retrieves the revocation state of the signer certificate from the OCSP response embedded in the signature.
   * 
   * @return the revocation state of the signer certificate. Null is returned if no RevocationInfoArchival object is embedded
   *         in the signature.
   * @exception PdfSignatureException
   *              if the document can't be opened.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      RevocationInfoArchival revocationInfos = getRevocationInformation();
      // Without embedded revocation data there is no OCSP status to report, so null is returned,
      // as documented.
      if (revocationInfos == null) {
        return null;
      }
      return ApprovalSignatureCMS.getOcspRevocationStatus(cmsSignature, revocationInfos);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Checks the CRL revocation information embedded in this signature.
   * 
   * @return the CRL revocation status as determined by {@link ApprovalSignatureCMS}.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be read.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      RevocationInfoArchival revocationInfos = getRevocationInformation();
      // revocationInfos may be null here; it is passed on unchecked.
      return ApprovalSignatureCMS.getCrlRevocationStatus(cmsSignature, revocationInfos);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Returns the signer certificate contained in this signature.
   * 
   * @return the signer certificate from the CMS signature.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be read.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      return ApprovalSignatureCMS.getSignerCertificate(cmsSignature);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Returns the certificates chain contained in this signature.
   * 
   * @param cadesSignature
   *          ignored; the CMS signature of this object is used.
   * @return the certificate chain from the CMS signature.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be read.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public X509Certificate[] getCertificateChain(CadesSignature cadesSignature) throws PdfSignatureException,
      CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      return ApprovalSignatureCMS.getCertificateChain(cmsSignature);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Verifies the signature value with the embedded certificate, if the certificate is removed the verification of the
   * signature value will fail.
   * 
   * @return the certificate used to verify the signature value, as retrieved via getSignerCertificate().
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @throws CMSSignatureException
   *              if the signature is diffent from the computed digest.
   */
  @Override
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      return ApprovalSignatureCMS.verifySignatureValue(cmsSignature);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Returns the signature TimeStampToken. Null is returned if no token object is present.
   * 
   * @return the signature TimeStampToken or null if not present.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      return cmsSignature.getSignatureTimeStampToken(0);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Returns the signature timestamps that apply to this signature.
   * 
   * @return array of signature timestamps.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   */
  @Override
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      return cmsSignature.getSignatureTimeStamps(0);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Verify the signature timestamp imprint. This does not verifies the TimeStampToken itself. A digest is calculated on the
   * embedded signature data and compared with the digest within the TimeStampToken.
   * 
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @throws TspVerificationException
   *              if the digests are diffent.
   */
  @Override
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      // A null certificate means the TSA certificate inside the token is used, as documented for
      // the overload below.
      cmsSignature.verifySignatureTimestampImprint(0, null);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Verifies the signature timestamp tokens embedded in this signature.
   * 
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @throws TspVerificationException
   *              if the timestamp token does not validate.
   */
  @Override
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      SignatureTimeStamp[] sigTsps = cmsSignature.getSignatureTimeStamps(0);
      // An empty array means nothing is checked and no exception is thrown.
      for (SignatureTimeStamp tsp : sigTsps) {
        tsp.verifyTimeStampToken(null);
      }
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * Verify the signature timestamp imprint. This does not verifies the TimeStampToken itself. A digest is calculated on the
   * embedded signature data and compared with the digest within the TimeStampToken.
   * @param tsa_certificate
   *          the TSA certificate to verify the timestamp or null if the signer certificate is to be used.
   * @exception PdfSignatureException
   *              if the signature verificationData objects can't be got.
   * @exception CmsCadesException
   *              if accessing the signature failed.
   * @throws TspVerificationException
   *              if the digests are diffent.
   */
  @Override
  public void verifySignatureTimestampImprint(X509Certificate tsa_certificate) throws PdfSignatureException,
      CmsCadesException, TspVerificationException {
    try {
      CadesSignature cmsSignature = getCMSSignature();
      cmsSignature.verifySignatureTimestampImprint(0, tsa_certificate);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @param byteRange
   *          the PDF signatures byte range
   * @return the CMS signature bytes
   */
  protected byte[] validateByteRangeAndGetCMSSignature(int[] byteRange) {
    // the byte range has to start at 0, have positive values and end at the end of the document
    byteRangeCorrect_ = byteRange[0] == 0 && byteRange[1] > 0 && byteRange[2] > 0 && byteRange[3] > 0;
    // The second range must end exactly at the end of the file. Example: with a length of 10000,
    // the range [0, 4000, 4500, 5500] passes because 4500 + 5500 = 10000.
    byteRangeCorrect_ &= (byteRange[2] + byteRange[3] == documentLength_);
    byte[] signature;

    // Only a consistent range is trusted to locate the Contents hex string inside the file.
    if (byteRangeCorrect_) {
      try {
        pdfStream_.reset();
        pdfStream_.mark(Integer.MAX_VALUE);
        // Reads the bytes between the two ranges, that is, the Contents value as stored in the
        // file.
        signature = pdfboxSignature_.getContents(pdfStream_);
      } catch (Exception e) {
        // If reading through the range fails, the parsed dictionary value is used and the range is
        // marked as not covering the document.
        signature = ((COSString) pdfboxSignature_.getCOSObject().getDictionaryObject(COSName.CONTENTS)).getBytes();
        byteRangeCorrect_ = false;
      }
    } else {
      // inconsistent byte range: take the contents from the signature dictionary
      signature = ((COSString) pdfboxSignature_.getCOSObject().getDictionaryObject(COSName.CONTENTS)).getBytes();
    }
    return signature;
  }

  /**
   * Returns the byte range of the signature. That is the ranges were signature was calculated of. If the ranges are consistent
   * with the document, <i>isWholeDocumentCoveredByByteRange()</i> returns <i>true</i>, otherwise it returns <i>false</i>.
   * 
   * @return the byte range
   * @see #isWholeDocumentCoveredByByteRange()
   */
  @Override
  public int[] getByteRange() {
    // The stored array itself is returned, so changes by the caller affect this object.
    return byteRange_;
  }

  /**
   * Tells if the signature actually covers the whole documents.
   * 
   * @return <code>true</code> if the constructor found consistant byte ranges, <code>false</code> otherwise.
   */
  @Override
  public boolean isWholeDocumentCoveredByByteRange() {
    // Set once at construction; it does not change afterwards.
    return byteRangeCorrect_;
  }
}
