// Stand-in for an outside library class: the PKIFailureInfo bits of a refused time-stamp response
// (RFC 3161 / RFC 4210 bit names); toString names the bits that are set.
package iaik.tsp;

import java.util.StringJoiner;

public class PKIFailureInfo {

  private static final String[] NAMES = {"badAlg", "badMessageCheck", "badRequest", "badTime",
      "badCertId", "badDataFormat", "wrongAuthority", "incorrectData", "missingTimeStamp", "badPOP",
      "certRevoked", "certConfirmed", "wrongIntegrity", "badRecipientNonce", "timeNotAvailable",
      "unacceptedPolicy", "unacceptedExtension", "addInfoNotAvailable", "badSenderNonce",
      "badCertTemplate", "signerNotTrusted", "transactionIdInUse", "unsupportedVersion",
      "notAuthorized", "systemUnavail", "systemFailure", "duplicateCertReq"};

  private final byte[] bits_;

  /** bits: the BIT STRING's bytes, bit 0 being the most significant bit of the first byte. */
  PKIFailureInfo(byte[] bits) {
    bits_ = bits.clone();
  }

  private boolean isSet(int bit) {
    return bit / 8 < bits_.length && (bits_[bit / 8] & (0x80 >> (bit % 8))) != 0;
  }

  public String toString() {
    StringJoiner names = new StringJoiner(", ", "PKIFailureInfo: ", "");
    for (int i = 0; i < bits_.length * 8; i++) {
      if (isSet(i)) {
        names.add(i < NAMES.length ? NAMES[i] : "bit " + i);
      }
    }
    return names.toString();
  }
}
