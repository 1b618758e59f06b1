// Stand-in for an outside library class: an RFC 3161 time-stamp request (message imprint, nonce,
// whether the TSA shall include its certificate), DER encoded with BouncyCastle.
package iaik.tsp;

import iaik.asn1.CodingException;
import java.io.IOException;
import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;

public class TimeStampReq {

  private MessageImprint messageImprint_;
  private boolean certReq_;
  private BigInteger nonce_;

  public void setMessageImprint(MessageImprint messageImprint) {
    messageImprint_ = messageImprint;
  }

  public MessageImprint getMessageImprint() {
    return messageImprint_;
  }

  public void setCertReq(boolean certReq) {
    certReq_ = certReq;
  }

  public void setNonce(BigInteger nonce) {
    nonce_ = nonce;
  }

  public BigInteger getNonce() {
    return nonce_;
  }

  public byte[] getEncoded() throws CodingException {
    if (messageImprint_ == null) {
      throw new CodingException("TimeStampReq: no message imprint set");
    }
    try {
      // This stub always encodes the request without a TSA policy or extensions, both of which the
      // library class lets a caller set.
      return new org.bouncycastle.asn1.tsp.TimeStampReq(messageImprint_.toBC(), null,
          nonce_ == null ? null : new ASN1Integer(nonce_), certReq_ ? ASN1Boolean.TRUE : null, null)
          .getEncoded("DER");
    } catch (IOException e) {
      throw new CodingException("TimeStampReq cannot be encoded: " + e.getMessage());
    }
  }
}
