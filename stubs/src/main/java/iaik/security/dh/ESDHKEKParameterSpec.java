// Stand-in for an outside library class (iaik.security.dh.ESDHKEKParameterSpec): what RFC 2631
// key-encryption-key generation needs besides the shared secret: the key wrap algorithm, the KEK
// length in bits (0: the wrap algorithm's own) and the optional partyAInfo (user keying material).
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private final String keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm.getID();
    this.keyLength = keyLength;
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo;
  }

  String getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  int getKeyLength() {
    return keyLength;
  }

  byte[] getPartyAInfo() {
    return partyAInfo;
  }
}
