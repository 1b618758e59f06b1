// Stand-in for an outside library class (iaik.x509.ocsp.OCSPResponse): an OCSP response (RFC 6960
// 4.2.1) parsed by BouncyCastle: its status, response type and basic response.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;

public class OCSPResponse {

  public static final int successful = 0;

  private static final String[] STATUS_NAMES = { "successful", "malformedRequest",
      "internalError", "tryLater", "4", "sigRequired", "unauthorized" };

  private final OCSPResp response;

  private final byte[] encoded;

  private BasicOCSPResponse basicResponse;

  public OCSPResponse(byte[] encoded) throws CodingException {
    try {
      response = new OCSPResp(encoded);
      this.encoded = response.getEncoded();
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Invalid OCSPResponse: " + e);
    }
    ResponseBytes bytes = response.toASN1Structure().getResponseBytes();
    if (bytes != null) {
      if (!bytes.getResponseType().getId().equals(BasicOCSPResponse.responseType.getID())) {
        throw new UnknownResponseException("Unknown response type " + bytes.getResponseType());
      }
      try {
        basicResponse = new BasicOCSPResponse((BasicOCSPResp) response.getResponseObject());
      } catch (org.bouncycastle.cert.ocsp.OCSPException | RuntimeException e) {
        throw new CodingException("Invalid BasicOCSPResponse: " + e);
      }
    }
  }

  public OCSPResponse(ASN1Object response) throws CodingException {
    this(DerCoder.encode(response));
  }

  public OCSPResponse(InputStream in) throws IOException, CodingException {
    this(read(in));
  }

  private static byte[] read(InputStream in) throws IOException {
    org.bouncycastle.asn1.ASN1Primitive object = new org.bouncycastle.asn1.ASN1InputStream(in)
        .readObject();
    if (object == null) {
      throw new IOException("No OCSP response to read");
    }
    return object.getEncoded();
  }

  /** A successful response carrying the given basic response. */
  public OCSPResponse(BasicOCSPResponse basicResponse) {
    try {
      response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basicResponse.response);
      encoded = response.getEncoded();
    } catch (org.bouncycastle.cert.ocsp.OCSPException | IOException e) {
      throw new IllegalArgumentException("Cannot encode OCSP response: " + e.getMessage(), e);
    }
    this.basicResponse = basicResponse;
  }

  public int getResponseStatus() {
    return response.getStatus();
  }

  public String getResponseStatusName() {
    int status = getResponseStatus();
    return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : "" + status;
  }

  /** The response type, or null if the response carries none (not successful). */
  public ObjectID getResponseType() {
    ResponseBytes bytes = response.toASN1Structure().getResponseBytes();
    return bytes == null ? null : new ObjectID(bytes.getResponseType().getId());
  }

  /** The basic response, or null if the response carries none (not successful). */
  public BasicOCSPResponse getResponse() {
    return basicResponse;
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  public boolean equals(Object obj) {
    return obj instanceof OCSPResponse && Arrays.equals(encoded, ((OCSPResponse) obj).encoded);
  }

  public int hashCode() {
    return Arrays.hashCode(encoded);
  }
}
