// Stand-in for the outside library's "RawRSASSA-PKCS1-v1_5" signature engine of the IAIK
// provider: signs or verifies an already computed hash with RSASSA-PKCS1-v1_5 (RFC 8017); the
// DigestInfo is built from the hash algorithm of an iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec
// and handed on to the JDK's NONEwithRSA.
package iaik.security.rsa;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public final class RawRSAPkcs1v15Signature extends SignatureSpi {

  private final Signature raw;
  private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
  private AlgorithmIdentifier hashAlgorithm;

  public RawRSAPkcs1v15Signature() {
    try {
      raw = Signature.getInstance("NONEwithRSA", "SunJCE");
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof RSASSAPkcs1v15ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("RSASSAPkcs1v15ParameterSpec expected!");
    }
    hashAlgorithm = AlgorithmIdentifier.getInstance(DerCoder.encode(
        ((RSASSAPkcs1v15ParameterSpec) params).getHashAlgorithm().toASN1Object()));
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    raw.initVerify(publicKey);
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
    raw.update(digestInfo());
    return raw.sign();
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    raw.update(digestInfo());
    return raw.verify(signature);
  }

  private byte[] digestInfo() throws SignatureException {
    if (hashAlgorithm == null) {
      throw new SignatureException("Hash algorithm not set (RSASSAPkcs1v15ParameterSpec)!");
    }
    try {
      return new DigestInfo(hashAlgorithm, hash.toByteArray()).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new SignatureException(ex.toString(), ex);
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
