package iaik.pdf.signature;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

/**
 * Class provides methods to extract information out of an ApprovalSignature.
 */
@SuppressWarnings("restriction")
public abstract class ApprovalSignatureCMS {
    
    /**
     * Extract revocation information.
     * @param cadesSignature cadesSignature the signature to get revocation information from
     * @return revocation information found in CMS ADBE revocation information archival object
     * @throws CmsCadesException on parsing problems
     */
    public static RevocationInfoArchival getRevocationInformation(CadesSignature cadesSignature) throws CmsCadesException {
         try {
             SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
             if (signerInfos == null || signerInfos.length==0)
                 throw new CmsCadesException("No signer information included.");

             // Only the first signer is consulted; further SignerInfos are ignored. The attribute
             // is looked up by the ADBE revocation OID among the signed attributes, so an unsigned
             // copy is not found.
             Attribute revocationAttribute = signerInfos[0].getSignedAttribute(ObjectID.getObjectID(RevocationInfoArchival.ID_ADBE_REVOCATION));
             // A missing attribute, a null value array or an empty one all fall through to the
             // null return rather than an exception. Only the first value of a multi-valued
             // attribute is parsed.
             if(revocationAttribute != null && revocationAttribute.getValue() != null && revocationAttribute.getValue().length != 0)	 
                return new RevocationInfoArchival(revocationAttribute.getValue()[0]);
         } catch (UnknownResponseException ure) {
             // Parsing the archival object can fail on any of its parts; each library exception is
             // wrapped so callers only handle CmsCadesException, with the cause kept.
             throw new CmsCadesException("OCSP response type unknown.", ure);
         } catch (CRLException ce) {
             throw new CmsCadesException("CRL revocation status can't be parsed.", ce);
         } catch (CodingException ce) {
             throw new CmsCadesException("OCSP revocation status can't be parsed.", ce);
         } catch (IOException e) {
        	 throw new CmsCadesException("Revocation information can't be read.", e);
         }
         // Reached only when the signer carries no usable revocation attribute; callers must treat
         // null as "none present", not as an error.
         return null;
    }



    /**
     * Get OCSP revocation status of signing certificate.
     * @param cadesSignature the signed object with included revocation information
     * @param revocationInfos revocation information delivered with the signature
     * @return revocation status of signing certificate included in OCSP response
     * @throws CmsCadesException on parsing errors
     */
    public static CertStatus getOcspRevocationStatus(CadesSignature cadesSignature, RevocationInfoArchival revocationInfos) throws CmsCadesException {
        try {
            CertStatus certStatus = null;
            iaik.cms.SignedDataStream signedData = cadesSignature.getSignedDataObject();
            SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
            if(signerInfos == null || signerInfos.length ==0)
                throw new CmsCadesException("No signer information included.");

            // The signer certificate is resolved from the certificates embedded in the signed
            // data, using the first signer's identifier.
            X509Certificate signerCert = (X509Certificate) signedData.getCertificate(signerInfos[0].getSignerIdentifier());

            // check if revocation information is attached
            if(revocationInfos == null)
                throw new CmsCadesException("No revocation infos specified.");

            // get the OCSP responses and find the one for this certificate, if specified
            OCSPResponse[] responses = revocationInfos.getOcspResponses();
            // No OCSP responses yields null, the same result as "no response matched", so the
            // caller cannot tell the two apart.
            if(responses == null || responses.length == 0)
                return null;

            for (OCSPResponse resp : responses) {
                // The chain is rebuilt from the embedded certificates on every loop pass although
                // its inputs never change inside the loop.
                X509Certificate[] certChain = Util.createCertificateChain(signerCert, signedData.getCertificates());

                // The issuer must sit at index 1 of the chain because the OCSP check needs it; a
                // self-contained or issuer-less signature fails here instead of returning a
                // status.
                if (certChain.length < 2) {
                    throw new CmsCadesException("Issuer certificate for OCSP validation not included in signature.");
                }

                certStatus = OcspResponseUtil.getOCSPResponseCertStatus(resp, signerCert,
                        certChain[1], null);

                // The first response that yields a status for the signer wins; later responses are
                // not examined, even if they disagree.
                if (certStatus != null) {
                    return certStatus;
                }
            }
         }
         catch (CertificateException ce) {
             throw new CmsCadesException("Given certificates can't be parsed.", ce);
         } catch (CMSException e) {
             throw new CmsCadesException("Could not extract signer's certificate.", e);
        }
        // Null means no response covered the signing certificate.
        return null;
    }



    /**
     * Get revocation status by CRLs of signing certificate.
     * @param cadesSignature the cadesSignature to get revocation information from
     * @param revocationInfos the revocation information to use
     * @return true if revoked, false if not
     * @throws CmsCadesException if something goes wrong
     */
    public static boolean getCrlRevocationStatus(CadesSignature cadesSignature, RevocationInfoArchival revocationInfos) throws CmsCadesException {
      try {
         iaik.cms.SignedDataStream signedData = cadesSignature.getSignedDataObject();
         SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
         if(signerInfos == null || signerInfos.length ==0)
            throw new CmsCadesException("No signer information included.");

         X509Certificate signerCert = (X509Certificate) signedData.getCertificate(signerInfos[0].getSignerIdentifier());

         // check if revocation information is attached
         if(revocationInfos == null)
            throw new CmsCadesException("No revocation infos found.");

         // check the included CRLs for the signer's certificate
         CRL[] crls = revocationInfos.getCrls();

         // With no CRLs the certificate is reported as not revoked, so false does not prove a CRL
         // check took place.
         if(crls == null || crls.length == 0)
            return false;

         for (CRL crl : crls) {
        	// Every entry is cast to X509CRL; a CRL of another type would raise
        	// ClassCastException, which is not wrapped.
        	boolean revoked = ((X509CRL)crl).isRevoked(signerCert);
			// Any single CRL listing the certificate is enough; CRL validity or issuer is not
			// checked here.
			if(revoked)
			   return true;
		}
      } catch (CMSException e) {
         throw new CmsCadesException("Could not extract signer's certificate.", e);
      }
      return false;
    }
    


    /**
     * Get the certificate that is used for signature verification.
     * @param cadesSignature the signature to get the signer certificate from
     * @return the signer's certificate
     * @throws CmsCadesException if extracting from signature information goes wrong
     */
    public static X509Certificate getSignerCertificate(CadesSignature cadesSignature) throws CmsCadesException {
        try {
            SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
            if (signerInfos == null || signerInfos.length == 0)
                throw new CmsCadesException("No signer information found.");
            CertificateIdentifier usedSignerId = signerInfos[0].getSignerIdentifier();
            // Returns the certificate matching the first signer's identifier from the embedded
            // certificate set.
            return (X509Certificate) cadesSignature.getSignedDataObject().getCertificate(usedSignerId);
        } catch (CMSException e) {
            throw new CmsCadesException("No signer information found.", e);
        }
    }



    /**
     * Get the certificate chain that was included in the signature. 
     * @param cadesSignature cadesSignature to get the signers certificate chain from
     * @return the signers certificate chain
     * @throws CmsCadesException on wrong signature format
     */
     public static X509Certificate[] getCertificateChain(CadesSignature cadesSignature) throws CmsCadesException {
         try {
            SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
            if(signerInfos == null || signerInfos.length ==0)
               throw new CmsCadesException("No signer information found.");
            CertificateIdentifier usedSignerId = signerInfos[0].getSignerIdentifier();
            // The returned array comes straight from the signed data for the first signer and is
            // cast to X509Certificate[].
            return (X509Certificate[]) cadesSignature.getSignedDataObject().getCertificates(usedSignerId);            
         } catch (CMSException e) {
            throw new CmsCadesException("No signer information found.", e);
         }
    }



    /**
     * Verify the signature's signature value.
     * @param cadesSignature the cadesSignature including signature information to verify
     * @return the certificate used to verify
     * @throws CmsCadesException on wrong signature format
     * @throws CMSSignatureException on failure during verification
     */
     public static X509Certificate verifySignatureValue(CadesSignature cadesSignature) throws CmsCadesException,
             CMSSignatureException {

         SignerInfo[] signerInfos = cadesSignature.getSignerInfos();
         if(signerInfos == null || signerInfos.length ==0)
            throw new CmsCadesException("No signer information found.");
         // Index 0 ties verification to the first signer, matching the other methods here; a
         // failed check surfaces as CMSSignatureException.
         return (X509Certificate) cadesSignature.getSignedDataObject().verify(0);
   }
}
