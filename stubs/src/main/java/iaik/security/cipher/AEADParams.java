// Stand-in for the outside library's parameter engines "GCM", "CCM" and "ChaCha20-Poly1305" of
// the IAIK provider: nonce and MAC length, DER-encoded as GCMParameters / CCMParameters
// (RFC 5084) or as the nonce OCTET STRING (RFC 8103), with BouncyCastle's ASN.1 classes; the MAC
// of the last encryption is given back in the spec.
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

public final class AEADParams extends AlgorithmParametersSpi {

  private final String kind;
  private byte[] nonce;
  private byte[] mac;
  private int macLength;

  /** @param kind "GCM", "CCM" or "ChaCha20-Poly1305" */
  public AEADParams(String kind) {
    this.kind = kind;
  }

  private boolean chaCha() {
    return kind.startsWith("ChaCha");
  }

  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    if (spec instanceof AEADSpec) {
      AEADSpec aead = (AEADSpec) spec;
      nonce = aead.nonce;
      mac = aead.mac;
      macLength = aead.macLength;
    } else if (spec instanceof javax.crypto.spec.GCMParameterSpec) {
      nonce = ((javax.crypto.spec.GCMParameterSpec) spec).getIV();
      macLength = ((javax.crypto.spec.GCMParameterSpec) spec).getTLen() / 8;
    } else if (spec instanceof IvParameterSpec) {
      nonce = ((IvParameterSpec) spec).getIV();
      macLength = 16;
    } else {
      throw new InvalidParameterSpecException("Unsupported " + kind + " parameters: " + spec);
    }
    if (nonce == null) {
      throw new InvalidParameterSpecException("Missing " + kind + " nonce!");
    }
  }

  protected void engineInit(byte[] encoded) throws IOException {
    try {
      if (chaCha()) {
        nonce = ASN1OctetString.getInstance(encoded).getOctets();
        macLength = 16;
      } else {
        ASN1Sequence params = ASN1Sequence.getInstance(encoded);
        nonce = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
        macLength = (params.size() > 1)
            ? ASN1Integer.getInstance(params.getObjectAt(1)).intValueExact() : 12;
      }
    } catch (RuntimeException ex) {
      throw new IOException("Invalid " + kind + " parameters: " + ex, ex);
    }
  }

  protected void engineInit(byte[] encoded, String format) throws IOException {
    engineInit(encoded);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> type)
      throws InvalidParameterSpecException {
    if (!chaCha() && type.isAssignableFrom(javax.crypto.spec.GCMParameterSpec.class)) {
      return type.cast(new javax.crypto.spec.GCMParameterSpec(macLength * 8, nonce));
    }
    AEADSpec spec = chaCha() ? new ChaCha20Poly1305CMSParameterSpec(null, nonce)
        : kind.equals("GCM") ? new GCMCMSParameterSpec(null, nonce, macLength)
        : new CCMCMSParameterSpec(-1, null, nonce, macLength);
    spec.setMac(mac);
    if (type.isInstance(spec)) {
      return type.cast(spec);
    }
    if (type.isAssignableFrom(IvParameterSpec.class)) {
      return type.cast(new IvParameterSpec(nonce));
    }
    throw new InvalidParameterSpecException("Cannot give " + kind + " parameters as " + type);
  }

  protected byte[] engineGetEncoded() throws IOException {
    if (chaCha()) {
      return new DEROctetString(nonce).getEncoded();
    }
    // the ICV length is left out when it is the DEFAULT 12
    return new DERSequence((macLength == 12) ? new ASN1Encodable[] { new DEROctetString(nonce) }
        : new ASN1Encodable[] { new DEROctetString(nonce), new ASN1Integer(macLength) }).getEncoded();
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return kind + " parameters: nonce " + Hex.toHexString(nonce) + ", MAC length " + macLength;
  }
}
