// Stand-in for an outside library class (iaik.pkcs.pkcs8.PrivateKeyInfo): the base of private keys
// kept as a PKCS#8 PrivateKeyInfo; subclasses decode and encode the privateKey octets, and
// getPrivateKey turns an encoded PrivateKeyInfo into a key through the KeyFactory of a provider.
package iaik.pkcs.pkcs8;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class PrivateKeyInfo implements PrivateKey {

  /** The algorithm of the key, with its parameters. */
  protected AlgorithmID private_key_algorithm;

  private byte[] encoded;

  /** The publicKey bits of a version 2 (RFC 5958) PrivateKeyInfo, or null. */
  private byte[] publicKey;

  protected PrivateKeyInfo() {
  }

  public PrivateKeyInfo(byte[] keyInfo) throws InvalidKeyException {
    try {
      org.bouncycastle.asn1.pkcs.PrivateKeyInfo info =
          org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(keyInfo);
      private_key_algorithm = new AlgorithmID(DerCoder.decode(
          info.getPrivateKeyAlgorithm().getEncoded()));
      publicKey = info.getPublicKeyData() == null ? null : info.getPublicKeyData().getBytes();
      decode(info.getPrivateKey().getOctets());
      encoded = keyInfo.clone();
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid PrivateKeyInfo: " + e.getMessage(), e);
    }
  }

  /** Decodes the privateKey octets; private_key_algorithm is already set. */
  protected abstract void decode(byte[] privateKey) throws InvalidKeyException;

  /** The privateKey octets. */
  protected abstract byte[] encode();

  /**
   * Marks the PrivateKeyInfo (version 0) to be built anew from private_key_algorithm and encode();
   * it is built when next asked for, so subclasses may call this before all their fields are set.
   */
  protected void createPrivateKeyInfo() {
    encoded = null;
  }

  /**
   * The public key a version 2 PrivateKeyInfo holds, made by the first provider's KeyFactory for
   * the key's algorithm (a RawPublicKey if there is none), or null if it holds none.
   */
  public PublicKey getPubKey() {
    if (publicKey == null) {
      return null;
    }
    try {
      return PublicKeyInfo.getPublicKey(new SubjectPublicKeyInfo(AlgorithmIdentifier.getInstance(
          DerCoder.encode(private_key_algorithm.toASN1Object())), publicKey).getEncoded(), null);
    } catch (Exception e) {
      throw new IllegalStateException("Invalid public key in PrivateKeyInfo: " + e.getMessage(), e);
    }
  }

  public AlgorithmID getAlgorithmID() {
    return private_key_algorithm;
  }

  public byte[] getEncoded() {
    if (encoded == null) {
      try {
        encoded = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0),
            AlgorithmIdentifier.getInstance(DerCoder.encode(private_key_algorithm.toASN1Object())),
            new DEROctetString(encode()) }).getEncoded();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot encode key: " + e.getMessage(), e);
      }
    }
    return encoded.clone();
  }

  public String getFormat() {
    return "PKCS#8";
  }

  /** The key of the encoded PrivateKeyInfo, made by the provider's KeyFactory for its OID. */
  public static PrivateKey getPrivateKey(byte[] keyInfo, Provider provider)
      throws InvalidKeyException {
    try {
      String oid = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(keyInfo)
          .getPrivateKeyAlgorithm().getAlgorithm().getId();
      return KeyFactory.getInstance(oid, provider).generatePrivate(new PKCS8EncodedKeySpec(keyInfo));
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot decode private key: " + e.getMessage(), e);
    }
  }
}
