package iaik.ades.pades;

import iaik.ades.AdESSignatureType;
import iaik.ades.TimeStamp;
import iaik.ades.cades.CAdESCertificateValidationData;
import iaik.ades.cades.CAdESSignatureWrapper;
import iaik.ades.cades.CAdESTimeStamps;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class PAdESSignatureWrapper extends CAdESSignatureWrapper {

  /**
   * Wraps a given SignerInfo to a single AdESSignature.
   *
   * @param appSig
   *          the approval signature of the document which has this signature
   * @param signedDataObject
   *          The SignedData object the given SignerInfo belongs to
   * @param signerInfo
   *          the signer info to wrap
   * @param signerCert
   *          the corresponding signer certificate
   * @param dssDictionary
   *          the DSS dictionary
   * @param timestamps
   *          List of DocumentTimestamps
   */
  public PAdESSignatureWrapper(ApprovalSignature appSig, SignedDataStream signedDataObject, SignerInfo signerInfo,
      X509Certificate signerCert, PadesLTVParameters dssDictionary, List timestamps)
      throws CMSException, CmsCadesException, PdfSignatureException {
    // The superclass fills signingTime_, validationData_ and timeStamps_ from the CMS data; the
    // steps below overwrite them with PDF-aware values.
    super(signedDataObject, signerInfo, signerCert);

    // determine signing time
    Date cmsSigningTime = signerInfo.getSignedAttribute(ObjectID.signingTime) != null ? signingTime_ : null;
    try {
      Date signingTime = appSig.getSignatureDictionaryDate().getTime();
      // check if signing time is null
      if (signingTime != null) {
        signingTime_ = signingTime;
      }
    } catch (NullPointerException e) {
      signingTime_ = cmsSigningTime;
    }

    // The cast relies on the superclass having built CAdES validation data; the DSS contents are
    // merged on top of it.
    validationData_ = new PAdESCertificateValidationData((CAdESCertificateValidationData) validationData_, dssDictionary);

    try {
      // Document time stamps from the PDF are added alongside the CAdES signature and content time
      // stamps.
      timeStamps_ = new PAdESTStamps((CAdESTimeStamps) timeStamps_, timestamps);
    } catch (CodingException e) {
      throw new CMSException("Error while wrapping the signature");
    } catch (CmsCadesException e) {
      throw new CMSException("Error while wrapping the signature");
    }
  }

  /**
   * Creates a new PAdESSignatureWrapper.
   *
   * @param appSig
   *          the approval signature of the document which has this signature
   * @param signedDataObject
   *          the SignedData object that contains this signature
   * @param signerInfo
   *          the signerInfo corresponding to this signature
   * @param signerCert
   *          the corresponding signer certificate
   * @param timeStamps
   *          the RFC3161 Documenttimestamps for this signature
   * @throws CMSException
   *           if an CMS exception occurs e.g. when validating
   * @throws PdfSignatureException
   *           if an AdESSignature could not be created
   * @throws CmsCadesException
   *           if an CmsCadesException exception occurs e.g. when validating
   */
  public PAdESSignatureWrapper(ApprovalSignature appSig, SignedDataStream signedDataObject,
    SignerInfo signerInfo, X509Certificate signerCert, ArrayList<DocumentTimestamp> timeStamps)
    throws CMSException, CmsCadesException, PdfSignatureException {
    // No DSS dictionary is passed, so validation data comes only from the CMS structure.
    this(appSig, signedDataObject, signerInfo, signerCert, null, timeStamps);
  }

  /**
   * Returns the signature's type.
   *
   * @return AdESSignatureType
   */
  public AdESSignatureType getType() {
    return AdESSignatureType.PAdES;
  }

  /**
   * Returns a set containing all content time stamps.
   *
   * @return The set containing all content time stamps.
   */
  public Set<TimeStamp> getContentTimeStamp() {
    return ((PAdESTStamps) timeStamps_).getContentTimeStamps();
  }
}
