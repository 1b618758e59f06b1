/*
 * Gathers the time stamps of a PAdES signature. Signature and content time stamps are copied from
 * the CAdES layer, and document time stamps are built from the PDF's DocumentTimestamp list. The
 * sig-and-refs, refs-only and archive getters return empty sets. extractPOES validates the
 * document time stamps at a given time and turns each trusted one into proofs of existence for the
 * signature, the DSS validation data and the time stamp itself.
 */
package iaik.ades.pades;

import iaik.ades.AdESSignature;
import iaik.ades.POEFormatImpl;
import iaik.ades.POEType;
import iaik.ades.TimeStamp;
import iaik.ades.cades.CAdESTimeStamps;
import iaik.asn1.CodingException;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.validation.POEContainer;
import iaik.esi.sva.validation.TSTValidation;
import iaik.esi.sva.validation.TSTValidationReport;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of TimeStamps for PAdES.
 */
public class PAdESTStamps implements PAdESTimeStamps {

  /**
   * Built by PAdESUtil.getDocumentTimeStamps; extractPOES casts each entry's getTimeStamp() to
   * DocumentTimestamp.
   */
  private Set<TimeStamp> documentTimeStamps;
  protected Set<TimeStamp> signatureTimeStamps_;
  protected Set<TimeStamp> contentTimeStamps_;

  /**
   * The list holds DocumentTimestamp objects; if one of their tokens cannot be read, a
   * PdfSignatureException ends construction.
   */
  public PAdESTStamps(CAdESTimeStamps cadesTimeStamps, List timestamps) throws CodingException, CmsCadesException, PdfSignatureException {
    this.signatureTimeStamps_ = new HashSet<TimeStamp>((cadesTimeStamps.getSignatureTimeStamps()));
    this.contentTimeStamps_ = new HashSet<TimeStamp>((cadesTimeStamps.getContentTimeStamps()));
    this.documentTimeStamps = PAdESUtil.getDocumentTimeStamps(timestamps);
  }

  /**
   * Returns a set containing all the signature time stamps contained in this SignatureTimeStamps object.
   *
   * @return A set containing all the signature time stamps contained in this SignatureTimeStamps object.
   */
  public Set<TimeStamp> getSignatureTimeStamps() {
    // This is the internal set, not a copy, so changes made by a caller show up here.
    return signatureTimeStamps_;
  }

  /**
   * These are not possible in PAdES
   */
  public Set<TimeStamp> getSigAndRefsTimeStamps() {
    // A new empty set is created on every call, so a caller that adds to it affects no one else.
    return new HashSet<TimeStamp>();
  }

  /**
   * These are not possible in PAdES
   */
  public Set<TimeStamp> getRefsOnlyTimeStamps() {
    return new HashSet<TimeStamp>();
  }

  /**
   * Returns a set containing all the content time stamps contained in this SignatureTimeStamps object.
   *
   * @return A set containing all the content time stamps contained in this SignatureTimeStamps object.
   */
  public Set<TimeStamp> getContentTimeStamps() {
    return contentTimeStamps_;
  }

  public Set<TimeStamp> getDocumentTimeStamps() {
      return documentTimeStamps;
  }

  /**
   * Returns an empty set of archive time stamps.
   *
   * @return an empty set of archive time stamps.
   */
  public Set<TimeStamp> getArchiveTimeStamps() {
    return new HashSet<TimeStamp>();
  }

  /**
   * {@inheritDoc}
   */
  public POEContainer extractPOES(Date validationTime, ValidationData data, ValidationReport report) {
    AdESSignature adESSignature = data.getAdESSignature();
    POEContainer container = new POEContainer();

    // Only document time stamps are candidates here. With none, the result is an empty container.
    List<TimeStamp> candidates = new ArrayList<TimeStamp>(documentTimeStamps);
    if (candidates.isEmpty()) {
      return container;
    }

    TSTValidationReport tstReport = new TSTValidationReport("Archive Timestamp extraction/validation");
    tstReport.addCandidateTimeStamps(candidates);

    // The time stamp validation is run as of validationTime, not the current time.
    TSTValidation tstValidation = (TSTValidation)ValidationFactory.getValidation(ValidationFactory.InternalValidation.TST);
    tstValidation.setTimeStrategy(new SpecificTimeStrategy(validationTime));
    tstValidation.enableDeleteSubsequent();

    try {
        tstValidation.validate(data, tstReport);
    } catch (ValidationException e) {
        return new POEContainer();
    }

    List<TimeStamp> trustedTimeStamps = tstReport.getTrustedTimeStamps();

    // Every POE added for one trusted stamp uses the signing time taken from its
    // DocumentTimestamp, not the token's genTime.
    for (TimeStamp timestamp: trustedTimeStamps) {
        DocumentTimestamp timeStamperring = (DocumentTimestamp)timestamp.getTimeStamp();
        Date date = timeStamperring.getSigningTime().getTime();
        String sigAlg = timestamp.getSignatureAlgorithm();
        POEType poeType = POEType.DOC;
        // The signature's POE is added before the try block, so it stays even if reading the LTV
        // parameters fails later.
        container.addPOE(adESSignature, date); // POE of sigVal/signerInfo
        try {
            // The DSS global data is stamped first, then each entry in the per-signature
            // validation data map, all with the same date.
            PadesLTVParameters ltvParams = timeStamperring.getLTVParams();
            CertificateValidationData certificateValidationData = ltvParams.getGlobalValidationData();

            for (X509Certificate cert : certificateValidationData.getCertificates()) {
                container.addPOE(cert, date);
            }
            for (X509CRL crl : certificateValidationData.getCrls()) {
                container.addPOE(crl, date);
            }
            for (OCSPResponse ocsp : certificateValidationData.getOcspResponses()) {
                container.addPOE(ocsp, date);
            }
            for (CertificateValidationData vd : ltvParams.getValidationData().values()) {
                // Reassigning the variable lets each map entry go through the same three loops as
                // the global data.
                certificateValidationData = vd;
                for (X509Certificate cert : certificateValidationData.getCertificates()) {
                    container.addPOE(cert, date);
                }
                for (X509CRL crl : certificateValidationData.getCrls()) {
                    container.addPOE(crl, date);
                }
                for (OCSPResponse ocsp : certificateValidationData.getOcspResponses()) {
                    container.addPOE(ocsp, date);
                }
            }
            // POE of the time stamp itself
            POEFormatImpl poeFormat = new POEFormatImpl(date, sigAlg, poeType, timestamp.getSignatureCertificate(),
                timestamp.getSignatureCertificateValidationData().getCertificateData(),
                timestamp.getSignatureCertificateValidationData().getRevocationData());

            // The time stamp's own POE comes last. It is skipped when the LTV parameters throw,
            // though the loop still goes on to the next trusted stamp.
            container.addPOE(poeFormat);
        } catch (PdfSignatureException e) {
            // Should not happen
        } catch (IOException e) {
            // Should not happen
        }
    }

    // The container holds POEs only from trusted document time stamps.
    return container;
  }
}
