package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.InputStream;
import java.security.cert.Certificate;

/**
 * OCSP Revocation Info.
 */
public class OCSPRevocationInfo extends OtherRevocationInfo {

  /**
   * ObjectID for OCSP response.
   */
  public static ObjectID id_ri_ocsp_response = new ObjectID("1.3.6.1.5.5.7.16.2",
      "id_ri_ocsp_response");

  // the OCSP response information
  private BasicOCSPResponse basicResponse;

  /**
   * Creates a new OCSP revocation info holding an OCSPResponse.
   * 
   * @param response
   *          the response information.
   */
  public OCSPRevocationInfo(OCSPResponse response) throws CodingException {
    // super receives the full response encoding before checks run, so an unsuccessful response has
    // already been handed to the superclass when the exception is thrown.
    super(id_ri_ocsp_response, response.toASN1Object());
    checkResponse(response);
    // checkResponse has confirmed the basic type, so this cast holds.
    basicResponse = (BasicOCSPResponse) response.getResponse();

  }

  /**
   * Creates a new OCSP Revocation Info from the given ASN1Object.
   * 
   * @param source
   *          the Response Data
   * @throws CodingException
   */
  public OCSPRevocationInfo(ASN1Object source) throws CodingException {
    super(id_ri_ocsp_response, source);
  }

  /**
   * Creates a new OCSP Revocation info from the given encoding.
   * 
   * @param encodedResponse
   *          the DER encoded revocation info value.
   * @throws CodingException
   */
  public OCSPRevocationInfo(byte[] encodedResponse) throws CodingException {
    super(id_ri_ocsp_response, encodedResponse);
  }

  /**
   * Creates a new OCSP Revocation info from the given encoding.
   */
  OCSPRevocationInfo(InputStream source) throws CodingException {
    super(id_ri_ocsp_response, source);

  }

  private void checkResponse(OCSPResponse response) throws CodingException {
    // status 0: successful
    if (response.getResponseStatus() != 0) {
      throw new CodingException("Response status must be successful!");
    }
    if (!BasicOCSPResponse.responseType.equals(response.getResponseType())) {
      throw new CodingException("Response type must be BasicOCSPResponse!");
    }
  }

  @Override
  public void decode(ASN1Object source) throws CodingException {
    super.decode(source);

    // This check runs after super.decode has already processed the source.
    if (!source.isA(ASN.SEQUENCE)) {
      throw new CodingException(
          "Invalid OCSPResponse! Must be ASN.1 SEQUENCE");
    }
    try {
      // Two components are taken to be a full OCSPResponse with status and response bytes; any
      // other count is decoded as a bare BasicOCSPResponse.
      if (source.countComponents() == 2) {
        OCSPResponse tmp = new OCSPResponse(source);
        checkResponse(tmp);
        basicResponse = (BasicOCSPResponse) tmp.getResponse();
      } else {
        // otherwise decode as BasicOCSPResponse
        BasicOCSPResponse tmp = new BasicOCSPResponse();
        tmp.decode(source);
        basicResponse = tmp;
      }
    } catch (Exception ex) {
      // Any decode or check failure, including a ClassCastException, is rethrown as a
      // CodingException.
      throw new CodingException(ex.toString());
    }
  }

  // inherit doc
  @Override
  public boolean isRevoked(Certificate cert) {
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Returns the basic OCSP response.
   * 
   * @return the basic OCSP response.
   * @throws CodingException
   */
  public BasicOCSPResponse getBasicResponse() throws CodingException {
    if (basicResponse == null) {
      // The ASN.1 and encoding constructors do not fill basicResponse, so the response is parsed
      // lazily on first access.
      decode(toASN1Object());
    }

    return basicResponse;
  }

  // inherit doc
  @Override
  public String toString() {
    if (basicResponse != null) {
      return basicResponse.toString();
    }
    return super.toString();
  }
}
