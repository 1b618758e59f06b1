// Stand-in for an outside library class (iaik.security.dh.ESDHPublicKey): an X9.42 Diffie-Hellman
// public key (algorithm dhpublicnumber, RFC 3279) for RFC 2631 ESDH; X.509-coded with
// BouncyCastle's ASN.1 classes. The domain parameters may be absent (originator keys in CMS).
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class ESDHPublicKey implements DHPublicKey {

  private final BigInteger y;
  private final ESDHParameterSpec params;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  public ESDHPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
      params = toSpec(info.getAlgorithm());
      y = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
    } catch (IOException | RuntimeException ex) {
      throw new InvalidKeyException("Invalid ESDH public key: " + ex, ex);
    }
  }

  static ESDHParameterSpec toSpec(AlgorithmIdentifier algorithm) throws InvalidKeyException {
    if (!X9ObjectIdentifiers.dhpublicnumber.equals(algorithm.getAlgorithm())) {
      throw new InvalidKeyException("No X9.42 DH key: " + algorithm.getAlgorithm());
    }
    ASN1Encodable encoded = algorithm.getParameters();
    if (encoded == null) {
      return null;
    }
    DomainParameters domain = DomainParameters.getInstance(encoded);
    return new ESDHParameterSpec(domain.getP(), domain.getG(), domain.getQ());
  }

  static AlgorithmIdentifier toAlgorithm(ESDHParameterSpec params) {
    return (params == null) ? new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber)
        : new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber,
            new DomainParameters(params.getP(), params.getG(), params.getQ(), null, null));
  }

  public BigInteger getY() {
    return y;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(toAlgorithm(params), new ASN1Integer(y)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
