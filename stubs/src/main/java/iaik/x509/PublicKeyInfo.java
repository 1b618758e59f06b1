// Stand-in for an outside library class (iaik.x509.PublicKeyInfo): the base of public keys kept as
// an X.509 SubjectPublicKeyInfo; subclasses decode and encode the subjectPublicKey bits, and
// getPublicKey turns an encoded SubjectPublicKeyInfo into a key through the KeyFactory of a provider.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class PublicKeyInfo implements PublicKey {

  /** The algorithm of the key, with its parameters. */
  protected AlgorithmID public_key_algorithm;

  private byte[] encoded;

  protected PublicKeyInfo() {
  }

  public PublicKeyInfo(ASN1Object keyInfo) throws InvalidKeyException {
    decodeInfo(DerCoder.encode(keyInfo));
  }

  public PublicKeyInfo(byte[] keyInfo) throws InvalidKeyException {
    decodeInfo(keyInfo);
  }

  public PublicKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    decodeInfo(new ASN1InputStream(in).readObject().getEncoded());
  }

  private void decodeInfo(byte[] keyInfo) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(keyInfo);
      public_key_algorithm = new AlgorithmID(DerCoder.decode(info.getAlgorithm().getEncoded()));
      decode(info.getPublicKeyData().getBytes());
      encoded = keyInfo.clone();
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage(), e);
    }
  }

  /** Decodes the subjectPublicKey bits; public_key_algorithm is already set. */
  protected abstract void decode(byte[] publicKey) throws InvalidKeyException;

  /** The subjectPublicKey bits. */
  protected abstract byte[] encode();

  /**
   * Marks the SubjectPublicKeyInfo to be built anew from public_key_algorithm and encode(); it is
   * built when next asked for, so subclasses may call this before all their fields are set.
   */
  protected void createPublicKeyInfo() {
    encoded = null;
  }

  public byte[] getEncoded() {
    if (encoded == null) {
      try {
        encoded = new SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.AlgorithmIdentifier
            .getInstance(DerCoder.encode(public_key_algorithm.toASN1Object())), encode())
            .getEncoded("DER");
      } catch (Exception e) {
        throw new IllegalStateException("Cannot encode key: " + e.getMessage(), e);
      }
    }
    return encoded.clone();
  }

  /** The SubjectPublicKeyInfo as ASN.1 object. */
  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(getEncoded());
    } catch (iaik.asn1.CodingException e) {
      throw new IllegalStateException("Cannot decode key: " + e.getMessage(), e);
    }
  }

  public String getFormat() {
    return "X.509";
  }

  /**
   * The key of the encoded SubjectPublicKeyInfo, made by the provider's (null: the first
   * provider's) KeyFactory for the key's algorithm OID; a RawPublicKey if there is none.
   */
  public static PublicKey getPublicKey(byte[] keyInfo, Provider provider) throws InvalidKeyException {
    String oid;
    try {
      oid = SubjectPublicKeyInfo.getInstance(keyInfo).getAlgorithm().getAlgorithm().getId();
    } catch (RuntimeException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage(), e);
    }
    try {
      return (provider == null ? KeyFactory.getInstance(oid) : KeyFactory.getInstance(oid, provider))
          .generatePublic(new X509EncodedKeySpec(keyInfo));
    } catch (NoSuchAlgorithmException e) {
      return new RawPublicKey(keyInfo);
    } catch (java.security.spec.InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }
}
