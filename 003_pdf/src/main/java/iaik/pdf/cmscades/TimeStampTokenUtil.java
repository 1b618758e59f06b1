package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Util class that helps to generate, retrieve and process time stamp tokens.  
 */
public class TimeStampTokenUtil
{
  /**
   * The default hash algorithm used if no digest algorithm is specified.
   */
  public static final String DEFAULTDIGESTALGORITHM = "SHA-256";

  /**
   * Obtain a timestamp using the SHA-256 algorithm for the provided data (already hashed) 
   * from the given tsaUrl. 
   * @param imprint identifying the signature input data.
   * @param tsaUrl
   * @return the requested timestamp.
   * @throws CmsCadesException in case of errors obtaining the timestamp.
   */
  public static TimeStampToken getTimeStampToken(byte[] imprint, String tsaUrl) 
      throws CmsCadesException, TspVerificationException {
    // Null credentials mean no Authorization header is sent.
    return getTimeStampToken(imprint, DEFAULTDIGESTALGORITHM, tsaUrl, null, null);
  }

  /**
   * Create a time stamp request for the signature value, get a TimeStampResp by 
   * sending the request to the given tsa url and return the time stamp token contained.
   * @param imprint identifying the signature input data.
   * @param digestAlgorithm the hash algorithm used to construct the supplied imprint.
   * @param tsaUrl
   * @param username if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @param password if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @return the requested time stamp.
   * @throws CmsCadesException in case of errors obtaining the timestamp.
   */
  public static TimeStampToken getTimeStampToken(byte[] imprint, String digestAlgorithm,
      String tsaUrl, String username, String password) 
      throws CmsCadesException, TspVerificationException {
    // A null name falls back to SHA-256. The name must match the algorithm that actually produced
    // the imprint, since it is only declared, not recomputed.
    if (digestAlgorithm == null) {
      digestAlgorithm = DEFAULTDIGESTALGORITHM;
    }

    // generate a TSP Request
    TimeStampReq tspRequest = new TimeStampReq();
    
    // set the hash algorithm identifier.
    AlgorithmID id = AlgorithmID.getAlgorithmID(digestAlgorithm);
    // An unknown algorithm name is rejected before any network traffic.
    if (id == null)
      throw new CmsCadesException("Timestamp digest algorithm "+
          digestAlgorithm+" unknown.");
    
    // The imprint is used as given and is not hashed again.
    MessageImprint impr = new MessageImprint(id, imprint);
    tspRequest.setMessageImprint(impr);
    
    // Asking for the TSA certificate is what allows getSigningCertificate below to be non-null.
    // Without it the response is rejected.
    tspRequest.setCertReq(true);
    //request a nonce, which is included in the tst-info
    tspRequest.setNonce(BigInteger.valueOf(System.currentTimeMillis()));
    
    TimeStampResp tspResponse = sendTSARequest(tspRequest, tsaUrl, username, password);

    PKIStatusInfo statusInfo = tspResponse.getPKIStatusInfo();
    PKIStatus status = statusInfo.getPKIStatus();

    int statusCode = status.getStatus();
    // Both granted and grantedWithMods are accepted. Any other status throws, and the failure info
    // is appended when the TSA sent one.
    if (statusCode != PKIStatus.granted &&
        statusCode != PKIStatus.grantedWithMods) {
      // something went wrong, tsa reported failure
      PKIFailureInfo failureInfo = statusInfo.getPKIFailureInfo();
      throw new CmsCadesException("TSA reported failure:\n" + status +
          (failureInfo == null ? "" : "\n(" + failureInfo + ")"));
    } 
    TimeStampToken token = tspResponse.getTimeStampToken();
    // is timestamp token present?
    if (token == null) {
      throw new CmsCadesException("Got invalid response from TSA: " +
          "TimeStampToken is missing");
    }
    // The token is verified against the certificate it carries, so no TSA certificate has to be
    // known in advance.
    X509Certificate tsaCert = (X509Certificate) token.getSigningCertificate();
    if (tsaCert == null) {
      throw new CmsCadesException("Invalid response: does not contain the requested " +
          "TSA certificate!");
    }
    // verify TimeStampToken signature
    token.verifyTimeStampToken(tsaCert);
    // now check whether the imprint matches the imprint send with the request
    TSTInfo tstInfo = token.getTSTInfo();
    MessageImprint mi = tstInfo.getMessageImprint();
    // The whole MessageImprint is compared, so the hash algorithm and the hash value must both
    // match the request.
    if (!mi.equals(tspRequest.getMessageImprint())) {
      throw new CmsCadesException("Response MessageImprint does not match to request" +
          " imprint!");
    }
    // check the nonce
    BigInteger requestNonce = tspRequest.getNonce();
    // A response that omits the nonce is rejected here, whereas the OCSP path accepts a missing
    // nonce.
    if (requestNonce != null) {
      BigInteger responseNonce = tstInfo.getNonce();
      if (responseNonce == null) {
        throw new CmsCadesException("Invalid Response! Does not contain nonce!");
      }
      if (!requestNonce.equals(responseNonce)) {
        throw new CmsCadesException("Response nonce does not match to request nonce!");
      }
    }
    return token;
  }

  /**
   * Obtain a timestamp for the given data using SHA-256 as digest algorithm and using
   * the provided tsa url. 
   * @param dataToBeTimestamped the data to be timestamped
   * @return the time stamp token.
   * @throws CmsCadesException if hashing of input data or obtaining time stamp fails.
   */
  public static TimeStampToken getTimeStampTokenWithHashing(byte[] dataToBeTimestamped,
      String tsaUrl)
          throws CmsCadesException, TspVerificationException, NoSuchAlgorithmException {
    byte[] imprint = getDigestValue(dataToBeTimestamped);
    return getTimeStampToken(imprint, tsaUrl);
  }

  /**
   * Obtain a timestamp for the given data using the specified digest algorithm
   * and using the provided tsa url and credentials. 
   * @param dataToBeTimestamped the data to be timestamped
   * @param digestAlgorithm the hash algorithm used to construct the supplied imprint.
   * @param tsaUrl
   * @param username if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @param password if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @return the time stamp token.
   * @throws CmsCadesException if hashing of input data or obtaining time stamp fails.
   */
  public static TimeStampToken getTimeStampTokenWithHashing(byte[] dataToBeTimestamped,
      String digestAlgorithm, String tsaUrl, String username, String password)
          throws CmsCadesException, TspVerificationException, NoSuchAlgorithmException {
    // The same algorithm name is used for hashing and for the imprint's AlgorithmID, so the two
    // stay consistent. A null name resolves to SHA-256 in both places.
    byte[] imprint = getDigestValue(dataToBeTimestamped, digestAlgorithm);
    return getTimeStampToken(imprint, digestAlgorithm, tsaUrl, username, password);
  }

  /**
   * Obtain a timestamp for the given data using SHA-256 as digest algorithm and using
   * the provided tsa url. 
   * @param dataToBeTimestamped the data to be timestamped
   * @return the time stamp token.
   * @throws CmsCadesException if hashing of input data or obtaining time stamp fails.
   */
  public static TimeStampToken getTimeStampTokenWithHashing(InputStream dataToBeTimestamped,
      String tsaUrl)
          throws CmsCadesException, TspVerificationException, NoSuchAlgorithmException, IOException {
    byte[] imprint = getDigestValue(dataToBeTimestamped);
    return getTimeStampToken(imprint, tsaUrl);
  }

  /**
   * Obtain a timestamp for the given data using the specified digest algorithm
   * and using the provided tsa url and credentials. 
   * @param dataToBeTimestamped the data to be timestamped
   * @param digestAlgorithm the hash algorithm used to construct the supplied imprint.
   * @param tsaUrl
   * @param username if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @param password if not null, the tsa request is secured with HTTP BASIC AUTH.
   * @return the time stamp token.
   * @throws CmsCadesException if hashing of input data or obtaining time stamp fails.
   */
  public static TimeStampToken getTimeStampTokenWithHashing(InputStream dataToBeTimestamped,
      String digestAlgorithm, String tsaUrl, String username, String password)
          throws CmsCadesException, TspVerificationException, NoSuchAlgorithmException, IOException {
    byte[] imprint = getDigestValue(dataToBeTimestamped, digestAlgorithm);
    return getTimeStampToken(imprint, digestAlgorithm, tsaUrl, username, password);
  }

  /**
   * Generate digest using SHA-256 over the provided data.
   * @param dataToBeTimestamped the data to be hashed
   * @return the digest aka message imprint
   * @throws NoSuchAlgorithmException if no algorithm SHA-256 available
   */
  public static byte[] getDigestValue(byte[] dataToBeTimestamped)
      throws NoSuchAlgorithmException {
    return getDigestValue(dataToBeTimestamped, DEFAULTDIGESTALGORITHM);
  }
  
  /**
   * Generate digest using specified algorithm over the provided data.
   * @param dataToBeTimestamped the data to be hashed
   * @param digestAlgorithm the hash algorithm used to construct the supplied imprint.
   * @return the digest aka message imprint
   * @throws NoSuchAlgorithmException if the specified algorithm is not available.
   */
  public static byte[] getDigestValue(byte[] dataToBeTimestamped, String digestAlgorithm)
      throws NoSuchAlgorithmException {
    if (digestAlgorithm == null) {
      digestAlgorithm = DEFAULTDIGESTALGORITHM;
    }
    MessageDigest md;
    try {
      // The IAIK provider is preferred. The fallback to any registered provider happens only when
      // IAIK is not installed. If IAIK is installed but lacks the algorithm, the
      // NoSuchAlgorithmException propagates.
      md = MessageDigest.getInstance(digestAlgorithm, "IAIK");
    } catch (NoSuchProviderException e) {
      md = MessageDigest.getInstance(digestAlgorithm);
    }
    return md.digest(dataToBeTimestamped);
  }

  /**
   * Generate digest using SHA-256 over the provided data.
   * @param dataToBeTimestamped the data to be hashed
   * @return the digest aka message imprint
   * @throws NoSuchAlgorithmException if no algorithm SHA-256 available
   * @throws IOException if reading data fails.
   */
  public static byte[] getDigestValue(InputStream dataToBeTimestamped)
      throws NoSuchAlgorithmException, IOException {
    return getDigestValue(dataToBeTimestamped, DEFAULTDIGESTALGORITHM);
  }
  
  /**
   * Generate digest imprint using specified algorithm over the provided data.
   * Info: Its not checked whether all data could be read from the input stream.
   * @param dataToBeTimestamped the data to be hashed
   * @param digestAlgorithm the hash algorithm used to construct the supplied imprint.
   * @return the digest aka message imprint
   * @throws NoSuchAlgorithmException if the specified algorithm is not available.
   * @throws IOException if reading data fails.
   */
  public static byte[] getDigestValue(InputStream dataToBeTimestamped, String digestAlgorithm)
      throws NoSuchAlgorithmException, IOException {
    if (digestAlgorithm == null) {
      digestAlgorithm = DEFAULTDIGESTALGORITHM;
    }
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(digestAlgorithm, "IAIK");
    } catch (NoSuchProviderException e) {
      md = MessageDigest.getInstance(digestAlgorithm);
    }
    DigestInputStream mdStream = new DigestInputStream(dataToBeTimestamped, md);
    byte[] buffer = new byte[2048];
    int read = 0;
    // The loop only drains the stream. DigestInputStream updates md as a side effect of each read,
    // up to end of stream, and the stream is not closed here.
    while ((read = mdStream.read(buffer)) > -1) {
    }
    return md.digest();
  }
  
  /**
   * Request the TSA to compute a time stamp and return the received time stamp response. 
   * 
   *  @param tsaUrl
   *            the URL of the TSA
   *  @param username if not null, the tsa request is secured with HTTP BASIC AUTH.
   *  @param pw if not null, the tsa request is secured with HTTP BASIC AUTH.
   *  @param request
   *            the TimeStampReq to send
   *  @return the received TimeStampResp
   *  @throws CmsCadesException
   *             if the request cannot be sent or the TSA reports an error.
   */

  protected static TimeStampResp sendTSARequest(TimeStampReq request, String tsaUrl, String username, String pw)
      throws CmsCadesException {
    try {
      // compose URL obj for TSA
      URL tspUrl = new URL(tsaUrl);
      // open a HTTP connection to the TSA
      HttpURLConnection con = (HttpURLConnection)tspUrl.openConnection();
      if (username != null) {
        // A null pw is concatenated as the text "null".
        String userpass = username + ":" + pw;
        String basicAuth = "Basic " + new String(Util.Base64Encode(userpass.getBytes()));
        con.setRequestProperty ("Authorization", basicAuth);
      }
      // Redirects are followed, and each hop receives the same request body.
      con.setInstanceFollowRedirects(true);
      con.setDoOutput(true);
      con.setDoInput(true);
      // Caching is disabled so every request reaches the TSA.
      con.setUseCaches(false);
      con.setDefaultUseCaches(false);
      // just send POST requests!
      con.setRequestMethod("POST");

      // create a TSPHttpClient to send TSP requests over HTTP
      TspHttpClient tspHttpClient = new TspHttpClient(con);
      // create a TSPHttpResponse
      TspHttpResponse tspHttpResponse = tspHttpClient.sendRequest(request);
      // This covers HTTP or transport errors only. The TSA's PKIStatus is checked by the caller.
      if (tspHttpResponse.isErrorResponse()) {
        throw new CmsCadesException("Error connecting to TSA: " +
            tspHttpResponse.getErrorMsg());
      }
      // get the TimeStampResp token
      TimeStampResp response = tspHttpResponse.getTimeStampResp();
      return response;
    }
    catch (IOException ex) {
      throw new CmsCadesException("Error connecting to TSA.", ex);
    }
    catch (CodingException ex) {
      throw new CmsCadesException("Error encoding tsp request.", ex);
    }
  }
  
  /**
   * Verify the provided time stamp token against the provided data. If tsa_cert is
   * null, the time stamp token has to contain the tsa-certificate to be verified in
   * order for this verification to be successful.
   * @param token the time stamp token.
   * @param tsa_cert the TSA-certificate for verification of the time stamp token, may be null.
   * @param data the data to be timestamped.
   * @throws CmsCadesException if the time stamp token fails verification or the provided
   * data is not the data corresponding to the timestamp imprint. 
   */
  public static void verifyTimestamp(TimeStampToken token,
      X509Certificate tsa_cert, byte[] data)
          throws CmsCadesException, TspVerificationException {
    try {
      TSTInfo tstInfo = token.getTSTInfo();
      MessageImprint imprint = tstInfo.getMessageImprint();
  
      AlgorithmID hashAlg = imprint.getHashAlgorithm();
      // The hash algorithm is taken from the token itself, so data is hashed with whatever
      // algorithm the TSA recorded.
      MessageDigest md = hashAlg.getMessageDigestInstance();

      byte[] expectedImprint = md.digest(data);
      verifyTimestampNoHashing(token, tsa_cert, expectedImprint);
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new CmsCadesException("Unknown hash algorithm in time stamp token.", nsae);
    }
  }

  /**
   * Verify the provided time stamp token using the provided tsaCert against the
   * provided data. <br><br>
   * If the tsa is known it is recommended to provide its certificate.<br>
   * @param token the time stamp token.
   * @param tsa_cert the TSA-certificate for verification of the time stamp token.
   * @param data the data to be timestamped.
   * @throws CmsCadesException if no tsa certificate is included in the time stamp token or 
   * provided or if the time stamp token fails verification or the provided data is 
   * not the correct data. 
   */
  public static void verifyTimestamp(TimeStampToken token,
      X509Certificate tsa_cert, InputStream data)
          throws CmsCadesException, TspVerificationException, IOException {
    try {
      TSTInfo tstInfo = token.getTSTInfo();
      MessageImprint imprint = tstInfo.getMessageImprint();
  
      AlgorithmID hashAlg = imprint.getHashAlgorithm();      
      MessageDigest md = hashAlg.getMessageDigestInstance();
      byte[] buffer = new byte[2048];
      int read = 0;
      // Every byte up to end of stream is hashed, and the stream is left open for the caller.
      while ((read = data.read(buffer)) > -1) {
        md.update(buffer, 0, read);
      }
      byte[] expectedImprint = md.digest();
      verifyTimestampNoHashing(token, tsa_cert, expectedImprint);
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new CmsCadesException("Unknown hash algorithm in time stamp token.", nsae);
    }
  }

  /**
   * Verify the provided time stamp token using the provided tsaCert against the
   * provided data. The data is not hashed so the provided hashedData is
   * expected to be correct already.
   * <br><br>
   * If the tsa is known it is recommended to provide its certificate.<br>
   * @param token the time stamp token.
   * @param tsa_cert the TSA-certificate for verification of the time stamp token.
   * @param hashedData the hashed data to be timestamped. Must match the imprint.
   * @throws CmsCadesException if no certificate is included in the time stamp token or 
   * provided or if the time stamp token fails verification or the provided data is 
   * not the correct data. 
   */
  public static void verifyTimestampNoHashing(TimeStampToken token, X509Certificate tsa_cert,
      byte[] hashedData)
          throws CmsCadesException, TspVerificationException {
    X509Certificate tsaCert = (X509Certificate) token.getSigningCertificate();
    // At least one certificate is required, either supplied by the caller or embedded in the
    // token.
    if (tsaCert == null && tsa_cert == null) {
      throw new CmsCadesException("TSA certificate not included to verify"+
          " time stamp token!"); 
    }
    
    // A caller-supplied certificate takes precedence over the embedded one.
    if (tsa_cert != null) {
      token.verifyTimeStampToken(tsa_cert);
    }
    else {
      token.verifyTimeStampToken(tsaCert);
    }
    
    TSTInfo tstInfo = token.getTSTInfo();
    MessageImprint imprint = tstInfo.getMessageImprint();
    
    byte[] tsImprint = imprint.getHashedMessage();
    // Only the hash bytes are compared, not the algorithm identifier. hashedData must therefore be
    // computed with the token's own algorithm.
    if (!CryptoUtils.equalsBlock(hashedData, tsImprint)) {
      throw new CmsCadesException("Invalid timestamp token: wrong " +
          "MessageImprint value!");
    }
  }
  
  /**
   * Gets the timestamping authority url from the given certificate.
   * @param certificate the certificate holding the tsa url.
   * @return the timestamping authority url
   * @throws GeneralSecurityException if the extension cannot be read.
   */
  public static String getTsaUrl(iaik.x509.X509Certificate certificate)
      throws GeneralSecurityException {
    // Returns null when the certificate has no Subject Information Access extension, or when that
    // extension has no time-stamping entry.
    SubjectInfoAccess subjectInfoAccess =  (SubjectInfoAccess)certificate.getExtension(SubjectInfoAccess.oid);
    if (subjectInfoAccess != null) {
      AccessDescription ad =  subjectInfoAccess.getAccessDescription(ObjectID.timeStamping);
      if (ad != null) {
        return ad.getUriAccessLocation();
      }
    }
    return null;
  }

}
