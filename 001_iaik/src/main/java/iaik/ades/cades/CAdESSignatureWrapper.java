package iaik.ades.cades;

import iaik.ades.AdESForm;
import iaik.ades.AdESSignature;
import iaik.ades.AdESSignatureType;
import iaik.ades.BaseLineProfile;
import iaik.ades.CertificateValidationData;
import iaik.ades.TimeStamp;
import iaik.ades.TimeStamps;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.PolicyConfiguration;
import iaik.esi.sva.exception.CryptoVerification.NoSignedObjectFoundException;
import iaik.esi.sva.exception.CryptoVerification.ObjectIntegrityCheckFailedException;
import iaik.esi.sva.exception.CryptoVerification.SignatureNotVerifiedException;
import iaik.esi.sva.exception.SignersCertId.DigestVerificationFailedException;
import iaik.esi.sva.exception.SignersCertId.IssuerSerialNotMatchingException;
import iaik.esi.sva.exception.SignersCertId.NoCertDigestIncludedException;
import iaik.esi.sva.exception.SignersCertId.NoIssuerSerialFoundException;
import iaik.esi.sva.exception.SignersCertId.NoSignerCertFoundException;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.smime.ess.ESSCertID;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * CAdES signature wrapper
 */
public class CAdESSignatureWrapper implements AdESSignature {
  private final SignedDataStream signedData;
  private final SignerInfo signerInfo;
  /** The signer certificate. */
  private final X509Certificate signerCertificate;


  private final String signatureAlgorithm;
  /** Additional validation data */
  protected CertificateValidationData validationData_;
  /** Signing time if found. */
  protected Date signingTime_ = null;

  /** Time stamps included within the signature. */
  protected TimeStamps timeStamps_;

  public CAdESSignatureWrapper(SignedDataStream signedData, SignerInfo signerInfo,
          X509Certificate signerCert) throws CMSException {
    this.signedData = signedData;
    this.signerInfo = signerInfo;
    this.signerCertificate = signerCert;
    this.signatureAlgorithm = signerInfo.getSignatureAlgorithm().getName();
    // Validation data is built before the try block, so a revocation parse failure never reaches
    // the catch clauses below.
    this.validationData_ = new CAdESCertificateValidationData(signedData);

    try {
      // get the signing time (if present)
      Attribute signingTime = signerInfo.getSignedAttribute(ObjectID.signingTime);
      if (signingTime != null) {
        // Only the first value of the signing-time attribute is read.
        this.signingTime_ = new ChoiceOfTime(signingTime.getValue()[0]).getDate();
      } else {
        // With no signing-time attribute, the wrap time is used instead, so signingTime_ is never
        // null after construction.
        this.signingTime_ = new Date();
      }

      // get time-stamps
      this.timeStamps_ = new CAdESTStamps(signedData, signerInfo);
    } catch (CodingException ce) {
      // Decoding and time-stamp extraction errors are both rethrown as CMSException, so callers
      // handle a single error type.
      throw new CMSException("Error while wrapping the signature");
    } catch (CmsCadesException cce) {
      throw new CMSException("Error while wrapping the signature: " +
              cce.getMessage());
    }
  }


  /**
   * @return the signing certificate found in the signature
   */
  public X509Certificate getSignerCertificate() {
    return this.signerCertificate;
  }

  /**
   * @return the additional certificates and revocation information
   */
  public CertificateValidationData getCertificateValidationData() {
    return this.validationData_;
  }

  /**
   * @return the signing time found in signature attribute or the time of wrapping
   *    if it was not explicitly stated in the signature.
   */
  public Date getSigningTime() {
    return this.signingTime_;
  }

  /**
   * @return the signature algorithm specified by the signer.
   */
  public String getSignatureAlgorithm() {
    return this.signatureAlgorithm;
  }

  /**
   * @return the signature type.
   */
  public AdESSignatureType getType() {
    return AdESSignatureType.CAdES;
  }

  /**
   * Returns the AdES form.
   *
   * @return always <code>null</code>
   */
  public AdESForm getForm() {
    return null;
  }

  /**
   * Returns the baseline profile.
   *
   * @return always <code>null</code>
   */
  public BaseLineProfile getBaseLineProfile() {
    return null;
  }

  /**
   * @return an object representing the time-stamps included with this signature.
   */
  public TimeStamps getTimeStamps() {
    return this.timeStamps_;
  }

  /**
   * @return an object representing the content time-stamp included with this signature.
   */
  public Set<TimeStamp> getContentTimeStamp() {
    // The cast works because the constructor always sets a CAdESTStamps; a subclass that puts
    // another TimeStamps in timeStamps_ breaks it.
    return ((CAdESTStamps) this.timeStamps_).getContentTimeStamps();

  }

  /**
   * Returns the underlying signature object. The signature must be casted
   * to the  real signature type.
   *
   * @return the signature
   */
  public Object getSignature() {
    return this.signerInfo;
  }

  /**
   * @throws iaik.esi.sva.exception.SignersCertId.NoSignerCertFoundException
   * @throws iaik.esi.sva.exception.SignersCertId.NoCertDigestIncludedException
   * @throws iaik.esi.sva.exception.SignersCertId.DigestVerificationFailedException
   * @throws iaik.esi.sva.exception.SignersCertId.IssuerSerialNotMatchingException
   * @throws iaik.esi.sva.exception.SignersCertId.NoIssuerSerialFoundException
   *
   */
  public void doSignatureConsistencyValidation() throws NoSignerCertFoundException, NoCertDigestIncludedException, DigestVerificationFailedException, IssuerSerialNotMatchingException, NoIssuerSerialFoundException {
    try {
      ESSCertID matchingCertID = findMatchingCertId();
      // The certificate ID is chosen by digest first and only then checked against issuer and
      // serial number.
      if (!matchingCertID.identifiesCert(this.signerCertificate)) {
        throw new IssuerSerialNotMatchingException("IssuerSerial field does not match with signer Issuer and serial number of the certificate.");
      }
    } catch (NoSuchAlgorithmException e) {
      // An unsupported digest algorithm counts as a failed digest check, so
      // NoSuchAlgorithmException never leaves this method.
      throw new DigestVerificationFailedException("unknown algorithm: " + e.getMessage());
    }
  }

  /**
   * Verifies the signature.
   *
   * @throws NoSignedObjectFoundException
   * @throws ObjectIntegrityCheckFailedException
   * @throws SignatureNotVerifiedException
   */
  public void doCryptographicVerification() throws NoSignedObjectFoundException, ObjectIntegrityCheckFailedException, SignatureNotVerifiedException {
    // Explicit (detached) mode needs the content stream; without it the signature cannot be
    // checked.
    if (this.signedData.getMode() == SignedDataStream.EXPLICIT && this.signedData.getInputStream() == null) {
      throw new NoSignedObjectFoundException("CAdES mode set to explicit but no signed data provided.");
    }

    try {
      this.signedData.verify(this.signerCertificate);
    } catch (InvalidContentHashException ex) {
      throw new ObjectIntegrityCheckFailedException("Integrity check of signed data objects failed.");
    } catch (InvalidSignatureValueException ex) {
      throw new SignatureNotVerifiedException("Signature does not verify");
    } catch (CMSSignatureException ex) {
      throw new SignatureNotVerifiedException("Signature does not verify: " + ex.getMessage());
    }
  }

  /**
   * @param ts
   * @return <true> if the time-stamp signature is verified
   */
  public boolean doTimeStampSignatureValidation(TimeStamp ts) {
    // Unknown time-stamp types leave ttt null, and verifyTimeStampToken is then called on null.
    Object t = ts.getTimeStamp();
    TimeStampToken ttt = null;
    try {
      if( t instanceof ContentTimeStamp) {
        ttt = ((ContentTimeStamp) t).getTimeStampToken();
      } else if(t instanceof SignatureTimeStamp) {
        ttt = ((SignatureTimeStamp) t).getTimeStampToken();
      } else if (t instanceof ArchiveTimeStampv3) {
        ttt = ((ArchiveTimeStampv3) t).getTimeStampToken();
      } else if (t instanceof DocumentTimestamp) {
        ttt = ((DocumentTimestamp) t).getDocumentTimeStamp();
      }

    } catch (CmsCadesException ex) {
      return false;
    } catch (PdfSignatureException ex) {
      return false;
    } catch (IOException ex) {
      return false;
    }

    try {
      ttt.verifyTimeStampToken(ts.getSignatureCertificate());
      return true;
    } catch (TspVerificationException e) {
      return false;
    }
  }

  /**
   * Do time-stamp hash constraint verification.
   *
   * @param ts
   * @return <true> if the time-stamp hash constraints are correct.
   */
  public boolean doTimeStampHashValidation(TimeStamp ts) {
    // Reports the flag set when the time-stamp was built; no hash is computed here.
    return ts.isTimeStampValid();
  }

  /**
   * Do time-stamp coherence validation according to section
   * "TST Coherence Constraint" of [ETSI TS 102 853].
   *
   * @param ts the time-stamp
   *
   * @return true if the corresponding constraint is satisfied
   */
  public boolean doTimeStampCoherenceValidation(TimeStamp ts) {
    int tolerance_seconds = ConfigurationAdapter.instance().
        getInt(PolicyConfiguration.TST_COHERENCE_TOLERANCE);
    // Tolerance is set in seconds; for example, 30 seconds gives 30000 ms. The int product
    // overflows above about 2147483 seconds.
    int tolerance_millis = tolerance_seconds * 1000;

    // Constraint 1
    Date signingTime;
    try {
      // A PAdES signature's signing time is the claimed one from the signature dictionary or
      // the CMS data, never the wrapping time.
      signingTime = getType() == AdESSignatureType.PAdES
          || signerInfo.getSignedAttribute(ObjectID.signingTime) != null ? this.signingTime_ : null;
      // Fails when the signing time is later than the time-stamp by more than the tolerance. A
      // signing time before the time-stamp always passes.
      long time_difference = signingTime.getTime() - ts.getSigningTime().getTime();

      if(time_difference > tolerance_millis) {
        return false;
      }
    } catch(NullPointerException e) {
      // Do nothing if no signing time is found;
    }

    // Constraint 2
    // Unfiltered content time-stamps are all checked
    try {
      // Every content time-stamp has to be generated no later than this time-stamp plus the
      // tolerance.
      Set<TimeStamp> contentTimeStamps = getContentTimeStamp();
      for(TimeStamp _ts : contentTimeStamps) {
        TimeStampToken tsToken;
        try {
          // The original object of each content time-stamp is a ContentTimeStamp.
          tsToken = ((ContentTimeStamp) _ts.getTimeStamp()).getTimeStampToken();
        } catch(CmsCadesException e) {
          // Continue if a content time-stamp cannot be extracted
          continue;
        }
        long time_difference = tsToken.getTSTInfo()
            .getGenTime().getTime() - ts.getSigningTime().getTime();
        if(time_difference > tolerance_millis) {
          return false;
        }
      }
    } catch(NullPointerException e) {
      // Do nothing if no signing time is found;
    }

    return true;
  }

  /**
   * Verifies if the underling signature algorithm is sufficient in terms of cryptographic security.
   *
   * @param algorithmId the name of the algorithm that is rejected when contained in the
   *        lower-cased implementation name of the digest algorithm
   *
   * @return true if the algorithm is secure.
   */
  public boolean doHashingAlgorithmConstraintCheck(String algorithmId) {
    try {
      AlgorithmID digestAlgorithm = this.signerInfo.getDigestAlgorithm();
      // With no digest algorithm there is nothing to reject, so the check passes.
      if(digestAlgorithm == null) {
        return true;
      }
      // This is a substring match on the lower-cased name, so algorithmId has to be lower case to
      // match; for example, "sha1" matches "sha1" but not "SHA1".
      if (signerInfo.getDigestAlgorithm().getImplementationName().toLowerCase().contains(algorithmId)) {
        return false;
      } else {
        return true;
      }
    } catch (NoSuchAlgorithmException ex) {
      // An unknown digest algorithm is treated as not secure.
      return false;
    }
  }


  /**
   * Finds matching certificate id.
   *
   * @return the certificate id containing reference to the signer certificate.
   *
   * @throws DigestVerificationFailedException in case no certificate id matches the digest of the signer certificate.
   * @throws NoCertDigestIncludedException in case none matching digest is included.
   * @throws NoSignerCertFoundException if no signing certificate is included.
   * @throws NoSuchAlgorithmException if hashing algorithm is not supported.
   */
  private ESSCertID findMatchingCertId()
          throws DigestVerificationFailedException, NoCertDigestIncludedException, NoSignerCertFoundException, NoSuchAlgorithmException {
    X509Certificate signerCertificate = this.signerCertificate;
    if(signerCertificate == null) {
      throw new NoSignerCertFoundException("No signer certificate found");
    }

    Set<ESSCertID> certIdSet = new HashSet<ESSCertID>();

    // An absent signing-certificate attribute, which gives an NPE, or a parse error is ignored, so
    // v1 and v2 IDs are merged into one pool.
    try {
      certIdSet.addAll(Arrays.asList(signerInfo.getSigningCertificateAttribute().getESSCertIDs()));
    } catch (NullPointerException e) {
    } catch (CMSException e) {
    }

    try {
      certIdSet.addAll(Arrays.asList(signerInfo.getSigningCertificateV2Attribute().getESSCertIDs()));
    } catch (NullPointerException e) {
    } catch (CMSException e) {
    }

    // HashSet order is undefined; the first ID whose digest matches is returned.
    for (ESSCertID certId : certIdSet) {
      // Hashes the signer certificate with each ID's own algorithm; an unsupported algorithm
      // throws NoSuchAlgorithmException.
      byte[] digest = signerCertificate.getFingerprint(certId.getHashAlgorithm().getImplementationName());
      if (java.util.Arrays.equals(digest, certId.getCertHash())) {
        return certId;
      }
    }

    // This is also thrown when no cert IDs were found at all, so NoCertDigestIncludedException is
    // never raised here.
    throw new DigestVerificationFailedException("Certificate digest could not be verified.");
  }
}
