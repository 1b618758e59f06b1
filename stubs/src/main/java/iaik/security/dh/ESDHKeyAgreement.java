// Stand-in for the outside library's "ESDH" key agreement of the IAIK provider (also used for
// SSDH): X9.42 Diffie-Hellman, and the key encryption key generated from the shared secret ZZ as
// RFC 2631 (section 2.1.2) says, by BouncyCastle's DHKEKGenerator (SHA-1 over ZZ and OtherInfo).
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.DHKEKGenerator;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.util.BigIntegers;

public final class ESDHKeyAgreement extends KeyAgreementSpi {

  /** KEK lengths in bits of the key wrap algorithms, used when the spec gives none. */
  private static final Map<String, Integer> WRAP_KEY_BITS = Map.of(
      "1.2.840.113549.1.9.16.3.6", 192, "1.2.840.113549.1.9.16.3.7", 128,
      "2.16.840.1.101.3.4.1.5", 128, "2.16.840.1.101.3.4.1.25", 192, "2.16.840.1.101.3.4.1.45", 256);

  private DHPrivateKey privateKey;
  private ESDHKEKParameterSpec kekSpec;
  private byte[] zz;

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(key, null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!(key instanceof DHPrivateKey)) {
      throw new InvalidKeyException("ESDH needs a DH private key!");
    }
    if (params != null && !(params instanceof ESDHKEKParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDHKEKParameterSpec expected!");
    }
    privateKey = (DHPrivateKey) key;
    kekSpec = (ESDHKEKParameterSpec) params;
    zz = null;
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    if (!(key instanceof DHPublicKey)) {
      throw new InvalidKeyException("ESDH needs a DH public key!");
    }
    if (!lastPhase) {
      throw new IllegalStateException("ESDH has only one phase!");
    }
    DHParameterSpec params = privateKey.getParams();
    if (params == null) {
      params = ((DHPublicKey) key).getParams();
    }
    BigInteger p = params.getP();
    BigInteger y = ((DHPublicKey) key).getY();
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new InvalidKeyException("DH public value out of range!");
    }
    // ZZ keeps its leading zeros: as many octets as p
    zz = BigIntegers.asUnsignedByteArray((p.bitLength() + 7) / 8, y.modPow(privateKey.getX(), p));
    return null;
  }

  protected byte[] engineGenerateSecret() {
    if (zz == null) {
      throw new IllegalStateException("Key agreement not completed!");
    }
    return zz.clone();
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    byte[] secret = engineGenerateSecret();
    if (sharedSecret.length - offset < secret.length) {
      throw new ShortBufferException("Need " + secret.length + " bytes!");
    }
    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
    return secret.length;
  }

  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
    if (algorithm.equalsIgnoreCase("3DES")) {
      algorithm = "DESede";
    }
    byte[] secret = engineGenerateSecret();
    if (kekSpec == null) {
      return new SecretKeySpec(secret, algorithm);
    }
    int bits = kekSpec.getKeyLength();
    if (bits <= 0) {
      bits = WRAP_KEY_BITS.getOrDefault(kekSpec.getKeyWrapAlgorithm(), 128);
    }
    DHKEKGenerator kdf = new DHKEKGenerator(DigestFactory.createSHA1());
    kdf.init(new DHKDFParameters(new ASN1ObjectIdentifier(kekSpec.getKeyWrapAlgorithm()), bits, secret,
        kekSpec.getPartyAInfo()));
    byte[] kek = new byte[bits / 8];
    kdf.generateBytes(kek, 0, kek.length);
    Arrays.fill(secret, (byte) 0);
    return new SecretKeySpec(kek, algorithm);
  }
}
