package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Arrays;

/**
 * The parameters of the HMAC-based key derivation function HKDF (RFC 5869): the hash, the length of
 * the derived key in bits, the context information and the salt.
 */
public final class HKDFParameterSpec implements KDFParameterSpec {

  private final AlgorithmID digestId;

  private final String macAlgorithm;

  private final int keyLength;

  private final byte[] info;

  private final byte[] salt;

  /**
   * @param md the hash of the HMAC
   * @param keyLength the length of the derived key in bits
   * @param info the context information, or null
   * @param salt the salt, or null for a string of zeros
   */
  public HKDFParameterSpec(final AlgorithmID md, final int keyLength, final byte[] info, final byte[] salt) {
    if (md == null) {
      throw new NullPointerException();
    }
    // Zero passes here, but HKDF rejects it, and any value below 8, when deriving.
    if (keyLength < 0) {
      throw new IllegalArgumentException("keyLength must not be negative!");
    }
    final MessageDigest digest;
    try {
      digest = md.getMessageDigestInstance();
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException("md is not a message digest id!");
    }
    final String name = digest.getAlgorithm();
    // SHA-256 becomes HmacSHA256; names without the SHA- prefix are kept whole, so SHA3-256
    // becomes HmacSHA3-256.
    this.macAlgorithm = "Hmac" + (name.startsWith("SHA-") ? "SHA" + name.substring(4) : name);
    this.digestId = md;
    this.keyLength = keyLength;
    // Copied in and out so later changes to caller arrays cannot alter the spec.
    this.info = info == null ? null : info.clone();
    this.salt = salt == null ? null : salt.clone();
  }

  /** The JCA name of the HMAC, e.g. HmacSHA256. */
  public String getMacAlgorithm() {
    return macAlgorithm;
  }

  /** The length of the derived key in bits. */
  public int getKeyLength() {
    return keyLength;
  }

  public byte[] getInfo() {
    return info == null ? null : info.clone();
  }

  public byte[] getSalt() {
    return salt == null ? null : salt.clone();
  }

  /** The hash as AlgorithmIdentifier, as HKDF has no identifier of its own. */
  @Override
  public ASN1Object toASN1Object() {
    return digestId.toASN1Object();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof HKDFParameterSpec)) {
      return false;
    }
    final HKDFParameterSpec that = (HKDFParameterSpec) o;
    // macAlgorithm follows from digestId and is left out. A null and an empty salt compare
    // unequal, though HKDF treats both as zeros.
    return digestId.equals(that.digestId) && keyLength == that.keyLength && Arrays.equals(info, that.info)
        && Arrays.equals(salt, that.salt);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal specs hash alike.
    return digestId.hashCode() ^ keyLength ^ Arrays.hashCode(info) ^ Arrays.hashCode(salt);
  }
}
