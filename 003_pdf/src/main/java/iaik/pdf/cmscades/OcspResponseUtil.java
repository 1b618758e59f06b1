package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.net.application.ocsp_response;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Util class that helps to generate, retrieve, transmit, process and verify ocsp
 * requests and responses.
 */
public class OcspResponseUtil
{

  // signature algorithm used for signing the OCSP request
  private static AlgorithmID OCSPREQ_SIGN_ALG = AlgorithmID.sha1WithRSAEncryption;


  /**
   * Create an OCSP request for checkCert validation.  
   * @param checkCert the certificate to be validated.
   * @param issuerCert the issuer certificate of checkCert.
   * @param requestorKey can be null if request is not to be signed.
   * @param requestorCerts cert chain of requestor. may be null if request is not to
   * be signed. 
   * @return the OCSP request.
   * @throws CmsCadesException if errors occurred during creation of OCSP request.
   */
  private static OCSPRequest createOCSPRequest(X509Certificate checkCert, X509Certificate issuerCert,
      PrivateKey requestorKey, X509Certificate[] requestorCerts)  throws CmsCadesException
  {
    // Only the certificate pair is checked here. The requestor key and chain are optional, and
    // together they decide below whether the request is signed.
    if (checkCert == null || issuerCert == null)  {
      throw new CmsCadesException("certificate and issuer certificate must not be null!");
    }
    try {
      // generate an OCSP request
      Name issuerName = (Name) issuerCert.getSubjectDN();
      // The CertID is built from SHA-1 hashes of the issuer's subject name and public key plus the
      // serial number of checkCert. getOCSPResponseCertStatus rebuilds it the same way to find the
      // matching single response, so both places must use the same hash algorithm.
      PublicKey issuerKey = issuerCert.getPublicKey();
      iaik.x509.ocsp.CertID certID =
          new iaik.x509.ocsp.CertID(AlgorithmID.sha1,
              issuerName, issuerKey, checkCert.getSerialNumber());

      // create a request for the given certificate
      ReqCert reqCert = new ReqCert(ReqCert.certID, certID);
      // The request list holds exactly one entry, so the response is looked up for checkCert
      // alone.
      Request request = new Request(reqCert);

      // create a OCSP request with the certID
      OCSPRequest ocspRequest = new OCSPRequest();
      ocspRequest.setRequestList(new Request[] {request});

      // avoid replay attack
      byte[] nonce1 = new byte[16];
      // A fresh 16-byte nonce is drawn per request. The caller later reads it back with getNonce()
      // and compares it against the nonce in the response.
      SecureRandom random = SecRandom.getDefault();
      random.nextBytes(nonce1);
      ocspRequest.setNonce(nonce1);

      // if private key exists
      if ((requestorKey != null) && (requestorCerts != null) &&
          (requestorCerts.length > 0) && (requestorCerts[0] != null)) {
        // set the name of the requestor
        ocspRequest.setRequestorName(new GeneralName(GeneralName.directoryName,
            requestorCerts[0].getSubjectDN()));
        // set certificate chain of the signer
        ocspRequest.setCertificates(Util.convertCertificateChain(requestorCerts));
        // sign the ocsp request
        ocspRequest.sign(OCSPREQ_SIGN_ALG, requestorKey);
      }
      // The request is signed only when a key and a non-empty chain with a non-null first
      // certificate are both given. Otherwise it is returned unsigned, without any error.
      return ocspRequest;
    }
    catch (GeneralSecurityException gse) {
      throw new CmsCadesException("OCSP request could not be created.", gse);
    }
    catch (OCSPException ocspe) {
      throw new CmsCadesException("OCSP request could not be signed.", ocspe);
    }
  }

  /**
   * Generate an OCSP request for checkCert and get an OCSP response from given ocspUrl.
   * If checkCert is revoked or verification failed an Exception is thrown.
   * @param checkCert the certificate to be validated.
   * @param issuerCert the issuer certificate of checkCert.
   * @param ocspUrl the URL of the OCSP responder.
   * @return the OCSP response.
   * @throws CmsCadesException in case of errors or if checkCert is revoked.
   */
  public static OCSPResponse createOcspResponse(X509Certificate checkCert,
      X509Certificate issuerCert, String ocspUrl) throws CmsCadesException  {
    // Passes no requestor key or chain, so the request goes out unsigned.
    return createOcspResponse(checkCert, issuerCert, ocspUrl, null, null);
  }


  /**
   * Generate an OCSP request for checkCert and get an OCSP response from given ocspUrl.
   * If checkCert is revoked or verification failed an Exception is thrown.  
   * @param checkCert the certificate to be validated.
   * @param issuerCert the issuer certificate of checkCert.
   * @param ocspUrl the URL of the OCSP responder.
   * @param requestorKey can be null if request is not to be signed.
   * @param requestorCerts cert chain of requestor. may be null if request is not to
   * be signed. 
   * @return the OCSP response.
   * @throws CmsCadesException in case of errors or if checkCert is revoked.
   */
  public static OCSPResponse createOcspResponse(X509Certificate checkCert,
      X509Certificate issuerCert, String ocspUrl, PrivateKey requestorKey,
      X509Certificate[] requestorCerts) throws CmsCadesException  {
    // issuerCert is not checked here because createOCSPRequest rejects a null issuer.
    if (checkCert == null || ocspUrl == null || ocspUrl.equals("")) {
      throw new CmsCadesException("certificate and OCSP responder URL must not be null!");
    }
    DataOutputStream dataOut;

    try { // generate an OCSP request
      // A CmsCadesException from building or signing the request propagates unchanged.
      OCSPRequest request = createOCSPRequest(checkCert, issuerCert, requestorKey, requestorCerts);  

      // now send the request to the OCSP responder
      try {
        URL url = new URL(ocspUrl);
        // Open a HTTP connection to the OCSP responder.
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        // Set content type header
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");

        // Output must be enabled before getOutputStream is called. HttpURLConnection then sends a
        // POST whose body is the DER-encoded request.
        con.setDoOutput(true);
        // get a stream to write the request to
        OutputStream out = con.getOutputStream();
        dataOut = new DataOutputStream(new BufferedOutputStream(out) );
        // write the encoded request bytes to the stream
        dataOut.write(request.getEncoded());
        dataOut.flush();
        // Closing the stream completes the request body, so the response code is read only after
        // this point.
        dataOut.close();

        // This inner handler covers reading and parsing the response. IOExceptions from opening
        // the connection or writing the request reach the outer handler and are reported as send
        // failures.
        try { // parse OCSP response
          // Integer division maps any 2xx code to 2. For example, 404/100 = 4 and 500/100 = 5 are
          // rejected before the body is parsed.
          if (con.getResponseCode()/100 != 2)
            throw new CmsCadesException("Error connecting to "+url+". "
                +con.getResponseMessage());

          ocsp_response ocspr = new ocsp_response();
          OCSPResponse ocspResponse = (OCSPResponse)ocspr.getContent(con);

          // Passing the request's own nonce makes a response that carries a different nonce fail.
          CertStatus certStatus = getOCSPResponseCertStatus(ocspResponse, checkCert,
              issuerCert, request.getNonce());
          // Only good is accepted. A null status, meaning no single response for checkCert, is
          // treated like revoked or unknown.
          if (certStatus == null || certStatus.getCertStatus() != CertStatus.good) {
            throw new CmsCadesException("Certificate status revoked or unknown.");
          }
          return ocspResponse;
        }
        catch (IOException ioe) {
          throw new CmsCadesException("OCSP response could not be received.", ioe);
        }
      }
      catch (IOException ioe) {
        throw new CmsCadesException("OCSP request could not be sent.", ioe);
      }
    }
    catch (CodingException cde) {
      // Raised by request.getEncoded().
      throw new CmsCadesException("OCSP request could not be encoded.", cde);
    }
    catch (X509ExtensionInitException xe) {
      // Raised by request.getNonce() when the nonce extension cannot be read.
      throw new CmsCadesException("Error extracting nonce from OCSP response.", xe);
    }
  }

  /**
   * Get the revocation status of the certificate.
   * @param ocspResponse the ocsp response containing status.
   * @param checkCert the certificate to get the status of.
   * @param issuerCert can be null, but then ocspResponse has to contain the cert of
   * the issuer.
   * @param nonce if nonce is different to null then its compared to the response nonce.
   * @return revocation status. can be null, if ocspResponse and checkCert do not match.
   * @throws CmsCadesException if no response is contained or verification failed 
   */
  public static CertStatus getOCSPResponseCertStatus(OCSPResponse ocspResponse,
      X509Certificate checkCert, X509Certificate issuerCert,
      byte[] nonce) throws CmsCadesException  {
    try {
      // The null check sits inside the try but throws CmsCadesException directly, which none of
      // the handlers catch.
      if (ocspResponse == null || checkCert == null) {
        throw new CmsCadesException("Ocsp response and respective certificate must not be null!");
      }
      X509Certificate issuer = issuerCert;
      
      int responseStatus = ocspResponse.getResponseStatus();
      // Any status other than successful throws before the response body is touched.
      if (responseStatus != OCSPResponse.successful) {
        throw new CmsCadesException("OCSP validation not successful. Status is "+ 
            ocspResponse.getResponseStatusName());
      }

      // get the basic OCSP response to verify
      BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
      // With embedded certificates, verify() checks the signature against one of them and returns
      // that certificate.
      if (basicOCSPResponse.containsCertificates()) {
        // verify response packet
        X509Certificate inclCert = basicOCSPResponse.verify();
        if (issuer != null) {
          // A given issuer is matched to the embedded certificate by serial number only. The
          // signature is then checked again with the given issuer's own key.
          if (!inclCert.getSerialNumber().equals(issuer.getSerialNumber())) {
            throw new CmsCadesException("Given issuer does not correspond"
                +" to contained issuer.");
          }
          // the response must be signed with the key of the given issuer
          basicOCSPResponse.verify(issuer.getPublicKey());
        }
        else issuer = inclCert;
      }
      else {
        // Without embedded certificates the caller's issuer is the only key available for
        // verification.
        if (issuer == null) {
          throw new CmsCadesException("Issuer must be specified, "
              +"issuer not contained in ocsp response.");
        }
        // issuer cert is needed for verification, always.
        basicOCSPResponse.verify(issuer.getPublicKey());
      }

      // issuer is non-null here: it is either the caller's certificate or the one returned by
      // verify().
      Name issuerName = (Name) issuer.getSubjectDN();
      PublicKey issuerKey = issuer.getPublicKey();
      // This must match the CertID construction in createOCSPRequest, including SHA-1, or the
      // lookup below finds nothing.
      iaik.x509.ocsp.CertID certID =
          new iaik.x509.ocsp.CertID(AlgorithmID.sha1,
              issuerName, issuerKey, checkCert.getSerialNumber());

      // create a request for the given certificate
      ReqCert reqCert = new ReqCert(ReqCert.certID, certID);
      // The lookup matches by CertID, so a response for another certificate or issuer yields null.
      SingleResponse singleResponse = basicOCSPResponse.getSingleResponse(reqCert);

      if (singleResponse == null)
        return null;  // perhaps one should throw an exception

      // The nonce is compared only after the signature has been verified. A response without a
      // nonce is accepted.
      if (nonce != null) {
        byte[] respondedNonce = basicOCSPResponse.getNonce();
        // a response without nonce is accepted
        if (respondedNonce != null) {
          if (!CryptoUtils.secureEqualsBlock
              (nonce, respondedNonce))
            throw new CmsCadesException("Nonce in OCSP response not equal"
                +" to request nonce.");
        }
      }
      // Returns whatever status the response holds, including revoked. Deciding what is acceptable
      // is left to the caller.
      return singleResponse.getCertStatus();
    }
    catch (X509ExtensionInitException xe) {
      throw new CmsCadesException("Error extracting nonce from OCSP response.", xe);
    }
    catch (SignatureException se2) {
      throw new CmsCadesException("Signature value of OCSP response could not be"
          +" verified.", se2);
    }
    catch (GeneralSecurityException gse) {
      // This must stay after the SignatureException handler. SignatureException is a subclass, and
      // a broader handler placed first would make the narrower one unreachable, which does not
      // compile.
      throw new CmsCadesException("Errors occurred during OCSP verification.", gse);
    }
    catch (OCSPException ocspe) {
      throw new CmsCadesException("OCSP response error.", ocspe);
    }
  }

  /**
   * Gets the OCSP responder url from the given certificate.
   * @param certificate the certificate with containing the OCSP responder url.
   * @return the OCSP responder URL used to issue requests to an OCSP responder.
   * @throws GeneralSecurityException if the extension cannot be read.
   */
  public static String getOcspUrl(iaik.x509.X509Certificate certificate)
      throws GeneralSecurityException {
    // Returns null when the certificate has no Authority Information Access extension, or when
    // that extension has no OCSP entry.
    AuthorityInfoAccess authorityInfoAccess =  (AuthorityInfoAccess)certificate.getExtension(AuthorityInfoAccess.oid);
    if (authorityInfoAccess != null) {
      AccessDescription ad =  authorityInfoAccess.getAccessDescription(ObjectID.ocsp);
      if (ad != null) {
        return ad.getUriAccessLocation();
      }
    }
    return null;
  }
}
