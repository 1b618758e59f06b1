// Stand-in for the outside library's "RawRSASSA-PKCS1-v1_5" signature engine of the IAIK
// provider: signs or verifies an already computed hash with RSASSA-PKCS1-v1_5 (RFC 8017); the
// DigestInfo is built from the hash algorithm of an iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec
// and handed on to the JDK's NONEwithRSA; to verify, the DigestInfo is recovered with the JDK's RSA
// cipher, decoded and compared (a DER DigestInfo alone; absent and NULL hash parameters alike).
package iaik.security.rsa;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec;
import iaik.pkcs.pkcs7.DigestInfo;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public final class RawRSAPkcs1v15Signature extends SignatureSpi {

  private final Signature raw;
  private final Cipher recover;
  private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
  private AlgorithmID hashAlgorithm;

  public RawRSAPkcs1v15Signature() {
    try {
      raw = Signature.getInstance("NONEwithRSA", "SunJCE");
      recover = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof RSASSAPkcs1v15ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("RSASSAPkcs1v15ParameterSpec expected!");
    }
    hashAlgorithm = ((RSASSAPkcs1v15ParameterSpec) params).getHashAlgorithm();
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    recover.init(Cipher.DECRYPT_MODE, publicKey);
    hash.reset();
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    raw.initSign(privateKey);
    hash.reset();
  }

  protected void engineUpdate(byte b) {
    hash.write(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    hash.write(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    raw.update(digestInfo().toByteArray());
    return raw.sign();
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    DigestInfo expected = digestInfo();
    try {
      byte[] recovered = recover.doFinal(signature);
      DigestInfo got = new DigestInfo(recovered);
      return Arrays.equals(got.toByteArray(), recovered)
          && got.getDigestAlgorithm().equals(expected.getDigestAlgorithm(), true)
          && MessageDigest.isEqual(got.getDigest(), expected.getDigest());
    } catch (GeneralSecurityException | CodingException ex) {
      return false;
    }
  }

  private DigestInfo digestInfo() throws SignatureException {
    if (hashAlgorithm == null) {
      throw new SignatureException("Hash algorithm not set (RSASSAPkcs1v15ParameterSpec)!");
    }
    try {
      return new DigestInfo(hashAlgorithm, hash.toByteArray());
    } finally {
      hash.reset();
    }
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    throw new UnsupportedOperationException("Use setParameter(AlgorithmParameterSpec)");
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException();
  }
}
