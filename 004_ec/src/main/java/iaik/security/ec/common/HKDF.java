/*
 * Derives key material with HKDF from a JCA Mac: an extract step keys the HMAC with the salt and
 * hashes the secret into a pseudorandom key, then an expand step chains HMAC blocks until enough
 * bytes are produced. engineInit must run first, because every other call reads the MAC name,
 * salt, info and default length from the stored HKDFParameterSpec.
 */
package iaik.security.ec.common;

import java.security.GeneralSecurityException;
import java.security.ProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC-based extract-and-expand key derivation function HKDF (RFC 5869).
 */
public final class HKDF implements KeyDerivationFunction {

  private HKDFParameterSpec params;

  @Override
  public void engineInit(final KDFParameterSpec params) {
    // A null argument also fails this instanceof test and is rejected here.
    if (!(params instanceof HKDFParameterSpec)) {
      throw new IllegalArgumentException("params are not of type HKDFParameterSpec!");
    }
    this.params = (HKDFParameterSpec) params;
  }

  @Override
  public byte[] engineGenerateKey(final byte[] secret) {
    // The length in the spec is in bits and is cut down to whole bytes: 256 gives 32, 260 also
    // gives 32, and anything below 8 gives 0, which the next method rejects.
    return engineGenerateKey(secret, params.getKeyLength() >>> 3);
  }

  @Override
  public byte[] engineGenerateKey(final byte[] secret, final int keyLength) {
    if (keyLength == 0) {
      throw new IllegalArgumentException("key length must not be 0!");
    }
    try {
      // A new Mac is obtained on every call, so calls share no MAC state.
      final Mac mac = Mac.getInstance(params.getMacAlgorithm());
      final int hashLength = mac.getMacLength();
      // The counter appended to each block is a single byte, so at most 255 blocks are produced;
      // with a 32-byte HMAC the limit is 8160 bytes.
      if (keyLength > 255 * hashLength) {
        throw new IllegalArgumentException("key length too large!");
      }
      // extract: PRK = HMAC(salt, IKM), an absent salt being hashLength zero bytes
      final byte[] salt = params.getSalt();
      mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[hashLength] : salt, mac.getAlgorithm()));
      final byte[] prk = mac.doFinal(secret);
      // expand: T(i) = HMAC(PRK, T(i-1) | info | i)
      mac.init(new SecretKeySpec(prk, mac.getAlgorithm()));
      final byte[] info = params.getInfo();
      final byte[] okm = new byte[keyLength];
      byte[] t = new byte[0];
      // For keyLength 40 and a 32-byte HMAC, i = 1 copies 32 bytes and i = 2 copies the first 8 of
      // the second block, after which off reaches 40 and the loop ends.
      for (int i = 1, off = 0; off < keyLength; i++) {
        mac.update(t);
        if (info != null) {
          mac.update(info);
        }
        mac.update((byte) i);
        t = mac.doFinal();
        final int n = Math.min(t.length, keyLength - off);
        System.arraycopy(t, 0, okm, off, n);
        off += n;
      }
      return okm;
    } catch (GeneralSecurityException e) {
      // Checked JCA failures, such as an unknown MAC name, surface as an unchecked
      // ProviderException.
      throw new ProviderException("HKDF failed: " + e.getMessage(), e);
    }
  }
}
