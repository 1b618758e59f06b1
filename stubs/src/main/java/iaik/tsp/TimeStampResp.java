// Stand-in for an outside library class: an RFC 3161 time-stamp response, parsed from its DER
// encoding with BouncyCastle: the status info and, if granted, the time-stamp token.
package iaik.tsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CMSParsingException;

public class TimeStampResp {

  private final PKIStatusInfo statusInfo_;
  private final TimeStampToken token_;

  public TimeStampResp(byte[] encoded) throws CodingException {
    try {
      org.bouncycastle.asn1.tsp.TimeStampResp resp = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(encoded);
      org.bouncycastle.asn1.cmp.PKIStatusInfo info = resp.getStatus();
      statusInfo_ = new PKIStatusInfo(new PKIStatus(info.getStatus().intValue()),
          info.getFailInfo() == null ? null : new PKIFailureInfo(info.getFailInfo().getBytes()));
      token_ = resp.getTimeStampToken() == null ? null
          : new TimeStampToken(DerCoder.decode(resp.getTimeStampToken().getEncoded("DER")));
    } catch (CMSParsingException | java.io.IOException | RuntimeException e) {
      throw new CodingException("Invalid time-stamp response: " + e.getMessage());
    }
  }

  public PKIStatusInfo getPKIStatusInfo() {
    return statusInfo_;
  }

  /** The token, or null if the response has none (e.g. the request was refused). */
  public TimeStampToken getTimeStampToken() {
    return token_;
  }
}
