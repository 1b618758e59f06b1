// Stand-in for an outside library class (iaik.security.dh.ESDHPrivateKey): an X9.42 Diffie-Hellman
// private key for RFC 2631 ESDH; PKCS#8-coded with BouncyCastle's ASN.1 classes.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class ESDHPrivateKey implements DHPrivateKey {

  private final BigInteger x;
  private final ESDHParameterSpec params;

  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  public ESDHPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
      params = ESDHPublicKey.toSpec(info.getPrivateKeyAlgorithm());
      x = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
    } catch (IOException | RuntimeException ex) {
      throw new InvalidKeyException("Invalid ESDH private key: " + ex, ex);
    }
  }

  public BigInteger getX() {
    return x;
  }

  public ESDHParameterSpec getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    try {
      return new PrivateKeyInfo(ESDHPublicKey.toAlgorithm(params), new ASN1Integer(x)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
