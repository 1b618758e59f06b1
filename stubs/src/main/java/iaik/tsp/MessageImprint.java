// Stand-in for an outside library class: the RFC 3161 MessageImprint, a hash algorithm and the hash
// of the data that is (or was) time-stamped. Two imprints are equal if algorithm and hash are.
package iaik.tsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import java.util.Arrays;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class MessageImprint {

  private final AlgorithmID hashAlgorithm_;
  private final byte[] hashedMessage_;

  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    hashAlgorithm_ = hashAlgorithm;
    hashedMessage_ = hashedMessage.clone();
  }

  MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) throws CodingException {
    try {
      hashAlgorithm_ = new AlgorithmID(DerCoder.decode(imprint.getHashAlgorithm().getEncoded()));
    } catch (java.io.IOException e) {
      throw new CodingException("Invalid hash algorithm in message imprint: " + e.getMessage());
    }
    hashedMessage_ = imprint.getHashedMessage();
  }

  /** The BouncyCastle form, for encoding. */
  org.bouncycastle.asn1.tsp.MessageImprint toBC() {
    return new org.bouncycastle.asn1.tsp.MessageImprint(
        AlgorithmIdentifier.getInstance(DerCoder.encode(hashAlgorithm_.toASN1Object())), hashedMessage_);
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm_;
  }

  public byte[] getHashedMessage() {
    return hashedMessage_.clone();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MessageImprint)) {
      return false;
    }
    MessageImprint other = (MessageImprint) obj;
    return hashAlgorithm_.getAlgorithm().equals(other.hashAlgorithm_.getAlgorithm())
        && Arrays.equals(hashedMessage_, other.hashedMessage_);
  }

  public int hashCode() {
    return Arrays.hashCode(hashedMessage_);
  }
}
