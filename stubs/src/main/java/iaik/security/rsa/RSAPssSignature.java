// Stand-in for the outside library's "<hash>withRSAandMGF1" signature engines of the IAIK
// provider: RSASSA-PSS (RFC 8017) with MGF1 of the same hash; signs with a salt of the hash length
// and verifies with the salt length the signature used, read from the encoded message after the
// RSA public operation. The hash goes to the JDK, the PSS signing and verifying to the provider's
// "RawRSASSA-PSS" (BouncyCastle's).
package iaik.security.rsa;

import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;

public final class RSAPssSignature extends SignatureSpi {

  private final String hash;
  private final MessageDigest digest;
  private PrivateKey privateKey;
  private RSAPublicKey publicKey;

  public RSAPssSignature(String hash) {
    this.hash = hash;
    try {
      digest = MessageDigest.getInstance(hash);
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof RSAPublicKey)) {
      throw new InvalidKeyException("RSA public key expected!");
    }
    this.publicKey = (RSAPublicKey) publicKey;
    digest.reset();
  }

  protected void engineInitSign(PrivateKey privateKey) {
    this.privateKey = privateKey;
    digest.reset();
  }

  protected void engineUpdate(byte b) {
    digest.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    digest.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    try {
      Signature raw = raw(digest.getDigestLength());
      raw.initSign(privateKey, appRandom);
      raw.update(digest.digest());
      return raw.sign();
    } catch (GeneralSecurityException ex) {
      throw new SignatureException(ex.toString(), ex);
    }
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    byte[] mHash = digest.digest();
    int saltLength = saltLength(signature);
    if (saltLength < 0) {
      return false;
    }
    try {
      Signature raw = raw(saltLength);
      raw.initVerify(publicKey);
      raw.update(mHash);
      return raw.verify(signature);
    } catch (GeneralSecurityException ex) {
      throw new SignatureException(ex.toString(), ex);
    }
  }

  private Signature raw(int saltLength) throws GeneralSecurityException {
    Signature raw = Signature.getInstance("RawRSASSA-PSS", IAIK.getInstance());
    raw.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength,
        PSSParameterSpec.TRAILER_FIELD_BC));
    return raw;
  }

  /**
   * The salt length of the encoded message EM = maskedDB || H || 0xbc in the signature (RFC 8017,
   * 9.1.2): DB = maskedDB xor MGF1(H) is zeros, 0x01, then the salt; -1 if there is no 0x01.
   */
  private int saltLength(byte[] signature) {
    BigInteger n = publicKey.getModulus();
    int emLen = (n.bitLength() + 6) / 8, hLen = digest.getDigestLength(), dbLen = emLen - hLen - 1;
    if (dbLen < 1) {
      return -1;
    }
    byte[] em = BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8,
        new BigInteger(1, signature).modPow(publicKey.getPublicExponent(), n));
    int off = em.length - emLen;
    byte[] db = Arrays.copyOfRange(em, off, off + dbLen);
    for (int counter = 0; counter * hLen < dbLen; counter++) {
      digest.update(em, off + dbLen, hLen);
      byte[] mask = digest.digest(Pack.intToBigEndian(counter));
      for (int i = 0; i < hLen && counter * hLen + i < dbLen; i++) {
        db[counter * hLen + i] ^= mask[i];
      }
    }
    db[0] &= 0xFF >>> (8 * emLen - (n.bitLength() - 1));
    int i = 0;
    while (i < dbLen - 1 && db[i] == 0) {
      i++;
    }
    return (db[i] == 1) ? dbLen - i - 1 : -1;
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException();
  }
}
