package iaik.validation.utils;

import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.AdESPropertyValidationResult;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.results.PKIResultsContainer;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V2Form;
import iaik.x509.ocsp.OCSPResponse;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class AdESValidationUtils {


    private AdESValidationUtils() {
    }


    /**
     * Validates the certificate by using PKIModule.
     *
     * @param certToVerify - the certificate to validate.
     * @param shareCerts - certificates of the shared path.
     * @param shareCRLs - CRLs of the shared path.
     * @param shareOCSPs - OCSP responses of the shared path.
     * @param pkiResultsContainer - contains certificates already validated.
     * @param material - EVSInformation to build the validation tree for certificate.
     * @param sessionValidationSettings - settings for validation.
     * @param allowChain - if true: the shared path can be used for validating this certificate
     * @return LevelPKIResultWrapper - object containing the information about validation.
     * @throws CPXLevelValidationException
     */
    private static LevelPKIResultWrapper validateCertificateInternal(X509Certificate certToVerify,
                                                                     X509Certificate[] shareCerts,
                                                                     X509CRL[] shareCRLs,
                                                                     OCSPResponse[] shareOCSPs,
                                                                     PKIResultsContainer pkiResultsContainer,
                                                                     AdESValidationMaterial material,
                                                                     ValidationSettings sessionValidationSettings,
                                                                     boolean allowChain)
        throws CPXLevelValidationException {

        final boolean isAlreadyValidated = pkiResultsContainer.isCertificateValidated(certToVerify);

        // A cached result is reused as is when it came from level validation, or when chaining is
        // not allowed and the shared path could not be tried anyway.
        if (isAlreadyValidated && (pkiResultsContainer.getPKIResult(certToVerify).isValidatedDuringLevelValidation()
                                        || !allowChain)) {
            return pkiResultsContainer.getPKIResult(certToVerify);
        }// end - if.

        // get PKIModule instance.
        PKIModule pkiModule = getPkiModule(sessionValidationSettings.getPKIProfile());

        // the shared path is only used if it contains certificates and revocation information
        boolean useSharedPath = allowChain && shareCerts.length != 0 && (shareCRLs.length != 0 || shareOCSPs.length != 0);

        // verify certificate with using special branch of the path.
        PKIResult result;
        try {
          //validate with given path
            boolean certValid;
            // The shared path is tried first; only a valid result from it is returned, and a
            // failure falls through to validation with all available material.
            if (useSharedPath) {
                result = pkiModule.validateCertificate(sessionValidationSettings.getValidationTime(),
                                certToVerify, shareCerts, shareCRLs,
                                shareOCSPs, true,
                                null, AdESConstants.T_ID);
                //there is no chain only for signature  verification. All other chain we should validate
                checkKeyUsage(certToVerify);
                certValid = result.isCertificateValid();
                if  (certValid) {
					return new LevelPKIResultWrapper(result, certToVerify, true);
				}
            }
            // A certificate already in the container but not reused above is not validated again
            // against the full material; its cached result is returned.
            if (isAlreadyValidated){
            	return pkiResultsContainer.getPKIResult(certToVerify);
            }

            //validate with all certificates. It can be better for signature verification.
            result = pkiModule.validateCertificate(sessionValidationSettings.getValidationTime(),
                    certToVerify, material.getAvailableCertificates(), material.getAvailableCRLs(),
                    material.getAvailableOCSPs(), false,
                    null, AdESConstants.T_ID);
            // The key usage check runs after the PKI call, so a certificate with a valid chain but
            // unsuitable key usage still ends in an exception, not in a result.
            checkKeyUsage(certToVerify);

        } catch (PKIException e) {
            // PKI failures are rewrapped so callers handle one exception type.
            throw new CPXLevelValidationException(e, e.getMessage());
        }// end - catch.


        // The flag records whether the shared path was attempted, even when this result comes from
        // the full material.
        return new LevelPKIResultWrapper(result, certToVerify, useSharedPath);
    }// end - validateCertificateInternal(...).


    /**
     * Check that certificate has at least one of the required key usages.
     *
     * @param certToVerify - the certificate to verify.
     * @throws CPXLevelValidationException
     */
    public static void checkKeyUsage(X509Certificate certToVerify)
            throws CPXLevelValidationException {
        boolean[] certUsage = certToVerify.getKeyUsage();

        // A certificate without a KeyUsage extension is rejected outright rather than treated as
        // allowing every usage.
        if (certUsage == null) {
            throw new CPXLevelValidationException("Certificate includes no KeyUsage information");
        }// end - if.

        boolean usageOK = false;

        // With no required bit set in KEY_USAGE, usageOK stays false and every certificate fails.
        for (int i = 0; i < AdESConstants.KEY_USAGE.length; i++) {
            // Each pass overwrites usageOK and the loop breaks on the first bit that is set in
            // both arrays, so one shared bit is enough to pass. The index runs over the required
            // array, so certUsage must be at least as long as KEY_USAGE.
            usageOK = AdESConstants.KEY_USAGE[i] && certUsage[i];
            if (usageOK) {
                break;
            }// end - if;
        }// end - for.

        if (!usageOK) {
            throw new CPXLevelValidationException("KeyUsage of certificate does not match to requirements");
        }

    }// end - checkKeyUsage(X509Certificate certToVerify).


    /**
     * Get <code>PKIModule</code> configured for current validation session.
     *
     * @param profile - name of profile.
     * @return <code>PKIModule</code>.
     * @throws CPXLevelValidationException
     */
    public static PKIModule getPkiModule(PKIProfile profile)
            throws CPXLevelValidationException {
        try {
            // A PKIModule is handed out only after the factory has been configured; the check
            // comes first so the failure has a clear message.
            if (!PKIFactory.getInstance().isAlreadyConfigured()) {
                throw new CPXLevelValidationException("PKIFactory not configured");
            }
            return PKIFactory.getInstance().getPKIModule(profile);
        } catch (PKIException e) {
            throw new CPXLevelValidationException(e, "Not possible to get PKI module");
        }
    }// end - getPkiModule()


    public static AdESPropertyValidationResult buildShallNotPresentResult(String propertyName) {
        AdESPropertyValidationResult result = new AdESPropertyValidationResult(propertyName);
        // The property is reported as INCOMPLETE, not INVALID, when it is present where it should
        // not be.
        result.addSubResult("shall not be present",  AdESConstants.INCOMPLETE);
        return result;
    }// end - buildShallNotPresentResult(String propertyName).


    /**
     * Validates the certificate by using the shared path of the validation material.
     *
     * @param signCertificate - the sign certificate.
     * @param signatureAdESValidationMaterial - <code>AdESValidationMaterial</code>
     *      for particular signature.
     * @param pkiResultsContainer - container of PKIResult.
     * @param sessionValidationSettings - settings for validation.
     * @param allowChain - if true: the shared path can be used for validating this certificate
     * @return the validation result for the certificate.
     * @throws CPXLevelValidationException
     */
    public static LevelPKIResultWrapper validateCertificate(X509Certificate signCertificate,
                                                             AdESValidationMaterial signatureAdESValidationMaterial,
                                                             PKIResultsContainer pkiResultsContainer,
                                                             ValidationSettings sessionValidationSettings,
                                                             boolean allowChain)
            throws CPXLevelValidationException {

      return validateCertificateInternal(signCertificate,
                    signatureAdESValidationMaterial.getSharedCertificates(),
                    signatureAdESValidationMaterial.getSharedCRLs(),
                    signatureAdESValidationMaterial.getSharedOCSPResponses(),
                    pkiResultsContainer,
                    signatureAdESValidationMaterial,
                    sessionValidationSettings,
                    allowChain);
    }//end - validateCertificate(...).

    public static LevelPKIResultWrapper validateAttrAuthCertificate(X509Certificate authCertToVerify,
            AdESValidationMaterial material, PKIResultsContainer pkiResultsContainer,
            ValidationSettings sessionValidationSettings, boolean allowChain) throws CPXLevelValidationException{
    	// The shared AC path is used only when the authority certificate itself is one of the PK
    	// certificates for attribute certificates; otherwise it goes straight to the full
    	// material.
    	boolean newAllowChain = allowChain && Arrays.asList(material.getPKCertificatesForAC()).contains(authCertToVerify);
    	//can happent that the chain is not correct, then we validate the certificate in the extra-validation phase.

        return validateCertificateInternal(authCertToVerify, material.getPKCertificatesForAC(),
                material.getAttrCRLs(), material.getAttrOCSPs(), pkiResultsContainer,
                material, sessionValidationSettings, newAllowChain);

    }
    /**
     *
     * @param genTime - AdES-T value for signature timestamp.
     * @param signersCert - signer's certificate.
     * @param pkiResultsContainer - container of PKIResult.
     * @param result - result to add new sub-result.
     * @param timeStampIndex - the index of TST in validation data.
     * @return <code>true</code> if time stamp can be valid. <code>false</code> otherwise.
     */
    public static boolean verifySignatureTimeStampGenTime(Date genTime,
                                                           X509Certificate signersCert,
                                                           PKIResultsContainer pkiResultsContainer,
                                                           AdESPropertyValidationResult result,
                                                           int timeStampIndex) {
        // check expiration date
        if ((signersCert != null) && genTime.after(signersCert.getNotAfter())) {

            // The index is shown one-based, so index 0 appears as "TimeStamp 1".
            result.addSubResult("TimeStamp " + Integer.toString(timeStampIndex + 1)
                    + " generation time (" + genTime + ") is after expiration date of signer's certificate ("
                    + signersCert.getNotAfter()
                    + ")", AdESConstants.INVALID, false);
            return false;
        }// end - if.

        // The revocation check below only applies when a result for the signer's certificate
        // exists and reports it invalid.
        LevelPKIResultWrapper levelPKIResult = pkiResultsContainer.getSignersCertificatePKIResult();
        if ((levelPKIResult != null) && !levelPKIResult.isCertificateValid()) {
            // The cast assumes an invalid certificate always carries a ValidationResultInvalid;
            // any other type throws ClassCastException.
            ValidationResultInvalid invalidResult = (ValidationResultInvalid)
                    levelPKIResult.getPkiResult().getValidationResult();
            // check revocation date
            if ((invalidResult != null) &&
                    invalidResult.getFailedReason().equals("REVOCATION") &&
                    (invalidResult.getCertificateStatus() instanceof RevocationStatusRevoked)) {
                RevocationStatusRevoked certStatus = (RevocationStatusRevoked) invalidResult.getCertificateStatus();
                Date revocationDate = certStatus.getRevocationDate();
                // A time stamp generated exactly at the revocation date is not rejected, because
                // before() is strict.
                if (revocationDate.before(genTime)) {
                    result.addSubResult("TimeStamp " + Integer.toString(timeStampIndex + 1)
                            + " generation time (" + genTime + ") is after revocation date of signer's certificate ("
                            + revocationDate + ")", AdESConstants.INVALID, false);
                    return false;
                }// end - if.

            }// end - if.

        }// end - if.


        // A null signer certificate skips the expiry check, so only the revocation rule can reject
        // the time stamp.
        return true;

    }// end - verifySignatureTimeStampGenTime(...).


    /**
     * Check revocation for TSTs if signer's certificate is not valid.
     *
     * @param result - <code>AdESLevelValidationResult</code> to set result.
     * @param pkiResultsContainer - <code>PKIResultsContainer</code>.
     * @param timeStamps - the list of time stamps to check.
     */
    public static void timeStampRevocationCheck(AdESLevelValidationResult result,
                                                PKIResultsContainer pkiResultsContainer,
                                                List<AdESTimeStamp> timeStamps) {
        //revocation checking for time-stamp in case of - time-stamped data not verified
        LevelPKIResultWrapper signatureLevelPKIResult = result.getAdESPKIResults().getSignersCertificatePKIResult();
        // Nothing is changed unless the signer's certificate is invalid because it was revoked.
        if ((signatureLevelPKIResult != null) && !signatureLevelPKIResult.isCertificateValid()) {
            ValidationResult signResult = signatureLevelPKIResult.getPkiResult().getValidationResult();
            if (signResult instanceof ValidationResultInvalid) {
                RevocationStatus status = ((ValidationResultInvalid) signResult).getCertificateStatus();
                if (status instanceof RevocationStatusRevoked) {
                    Date revocationTime = ((RevocationStatusRevoked) status).getRevocationDate();
                    for (AdESTimeStamp timestamp : timeStamps) {
                        LevelPKIResultWrapper timeStampLevelPKIResult = pkiResultsContainer
                                .getTSTValidationResult(timestamp.getSigningCertificate());
                        if ((timeStampLevelPKIResult != null) && timeStampLevelPKIResult.isCertificateValid()) {
                            // The first time stamp with a valid certificate that predates
                            // revocation proves the signature existed before revocation. The
                            // result is then raised to VALID or INCOMPLETE and the loop stops.
                            if (timestamp.getGenTime().before(revocationTime)) {
                                result.setResultCode(result.isComplete() ?
                                        AdESConstants.VALID : AdESConstants.INCOMPLETE);
                                return;
                            }// end - if.

                        }// end - if.

                    }// end - for.

                }// end - if.

            }// end - if.

        }
    }


    /**
     * Finds the certificates for verification of already signed attribute certificate.
     *
     * @param attrCert the attribute certificate to verify.
     * @param sharedCertificates available certificates to build the path.
     * @return X509Certificate - the certificate which is authority for attribute certificate.
     */
    public static X509Certificate findAttributeAuthority(AttributeCertificate attrCert,
                                                          X509Certificate[] sharedCertificates) {
        AttCertIssuer attrCertIssuer = attrCert.getIssuer();
        // Only v2 issuer forms carry the issuer name needed here, so any other form is rejected
        // with IllegalArgumentException.
        if (attrCertIssuer.getVForm() != 2) {
            throw new IllegalArgumentException("AttCertIssuer is not v2");
        }
        V2Form v2Form = (V2Form)attrCertIssuer;

        // Shared certificates are tried first, and a certificate counts only when its subject
        // matches and it verifies the signature, so subject matches that fail to verify are
        // skipped.
        for (X509Certificate sharedCertificate : sharedCertificates) {
            if (v2Form.getIssuerDN().equals(sharedCertificate.getSubjectDN())) {
                try{
                    attrCert.verify(sharedCertificate.getPublicKey());
                    return sharedCertificate;
                }catch(Exception ex) {}
            }
        }
        //build selector
        X509CertSelector selector = new X509CertSelector();
        // If no shared certificate fits, the configured certificate finder is searched by subject.
        // A lookup failure is treated the same as finding nothing.
        try {
            selector.setSubjectDN(v2Form.getIssuerDN());
            //get all certificates with the given subject
            X509Certificate[] availableCertificates = PKIFactory.getInstance().getCertificateFinder()
                    .getCertificates(selector, AdESConstants.T_ID);
            for (X509Certificate c : availableCertificates) {
                try{
                    attrCert.verify(c.getPublicKey());
                    return c;
                }catch(Exception e) {}
            }
        } catch (PKIException e) {
            //Can not find!
        }

        // Null means no authority certificate could be found; callers must handle it.
        return null;
    }//end - findAttributeAuthority(...).


    public static X509Certificate verifyAttributeCertificate(AttributeCertificate aCert, X509Certificate signCert,
            AdESValidationMaterial material, ValidationSettings sessionValidationSettings,
            AdESPropertyValidationResult result, int roleNumber) throws CPXLevelValidationException {
        boolean equalHolder = true;
        try {
            // Holder matching errors become validation exceptions rather than an INVALID
            // sub-result.
            equalHolder = aCert.getHolder().identifiesCert(signCert);
        } catch (NoSuchAlgorithmException e) {
            throw new CPXLevelValidationException(e, e.getMessage());
        }catch (CertificateEncodingException e) {
            throw new CPXLevelValidationException(e, e.getMessage());
        }
        if (!equalHolder) {
            result.addSubResult("The AttributeCertificate isn't issued to te signer", AdESConstants.INVALID);
            return null;
        }

        // test time constraints
        try {
            // Validity is checked at the session validation time, not the current time.
            // Not-yet-valid and expired both give INCOMPLETE.
            aCert.checkValidity(sessionValidationSettings.getValidationTime());
        } catch (CertificateNotYetValidException ex) {
            result.addSubResult("The AttributeCertificate for CertifiedRole " + roleNumber + " is not yet valid",
                    AdESConstants.INCOMPLETE, false);
            return null;
        } catch (CertificateExpiredException ex) {
            result.addSubResult("The AttributeCertificate for CertifiedRole " + roleNumber + " is expired",
                    AdESConstants.INCOMPLETE, false);
            return null;
        }

        X509Certificate authCert = AdESValidationUtils.findAttributeAuthority(aCert,
                material.getPKCertificatesForAC());

        // A missing authority is recorded as INCOMPLETE, and null is still returned to the caller.
        if (authCert == null) {
            result.addSubResult("It was not possible to find the PK certificate for AttributeCertificate in CertifiedRole "
                          + roleNumber, AdESConstants.INCOMPLETE, false);
        }
        return authCert;
    }


}// end - AdESValidationUtils().
