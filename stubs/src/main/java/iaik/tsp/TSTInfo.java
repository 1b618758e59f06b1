// Stand-in for an outside library class: the TSTInfo (RFC 3161) a time-stamp token signs, parsed
// from its DER encoding with BouncyCastle: message imprint, generation time, nonce.
package iaik.tsp;

import iaik.asn1.CodingException;
import java.math.BigInteger;
import java.util.Date;

public class TSTInfo {

  private final MessageImprint messageImprint_;
  private final Date genTime_;
  private final BigInteger nonce_;

  TSTInfo(byte[] encoded) throws CodingException {
    try {
      org.bouncycastle.asn1.tsp.TSTInfo info = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(encoded);
      messageImprint_ = new MessageImprint(info.getMessageImprint());
      genTime_ = info.getGenTime().getDate();
      nonce_ = info.getNonce() == null ? null : info.getNonce().getValue();
    } catch (RuntimeException | java.text.ParseException e) {
      throw new CodingException("Invalid TSTInfo: " + e.getMessage());
    }
  }

  public MessageImprint getMessageImprint() {
    return messageImprint_;
  }

  public Date getGenTime() {
    return genTime_;
  }

  /** The nonce, or null if the token has none. */
  public BigInteger getNonce() {
    return nonce_;
  }
}
