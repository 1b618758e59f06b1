// Stand-in for an outside library class (iaik.x509.RawPublicKey): a public key of an algorithm that
// no provider at hand decodes, kept as its SubjectPublicKeyInfo so that it can be decoded later.
package iaik.x509;

import java.security.InvalidKeyException;

public class RawPublicKey extends PublicKeyInfo {

  private byte[] publicKey;

  public RawPublicKey(byte[] keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  protected void decode(byte[] publicKey) {
    this.publicKey = publicKey;
  }

  protected byte[] encode() {
    return publicKey;
  }

  /** The JCA name of the key algorithm (EC, Ed25519, X448, ...), else its OID. */
  public String getAlgorithm() {
    String oid = public_key_algorithm.getAlgorithm().getID();
    switch (oid) {
      case "1.2.840.10045.2.1": return "EC";
      case "1.3.101.110": return "X25519";
      case "1.3.101.111": return "X448";
      case "1.3.101.112": return "Ed25519";
      case "1.3.101.113": return "Ed448";
      case "1.2.840.113549.1.1.1": return "RSA";
      case "1.2.840.113549.1.1.10": return "RSASSA-PSS";
      case "1.2.840.10040.4.1": return "DSA";
      default: return oid;
    }
  }
}
