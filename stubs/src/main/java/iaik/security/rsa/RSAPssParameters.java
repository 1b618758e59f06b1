// Stand-in for the outside library's "RSASSA-PSS" parameter engine of the IAIK provider: holds an
// iaik.pkcs.pkcs1.RSAPssParameterSpec and its DER encoding (RSASSA-PSS-params, RFC 4055), coded
// with BouncyCastle's ASN.1 classes; other spec types are converted through the JDK's engine.
package iaik.security.rsa;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class RSAPssParameters extends AlgorithmParametersSpi {

  private RSAPssParameterSpec spec;

  protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
    if (params instanceof RSAPssParameterSpec) {
      spec = (RSAPssParameterSpec) params;
    } else {
      try {
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS", "SunRsaSign");
        jdk.init(params);
        engineInit(jdk.getEncoded());
      } catch (GeneralSecurityException | IOException ex) {
        throw new InvalidParameterSpecException("Unsupported PSS parameters: " + ex);
      }
    }
  }

  protected void engineInit(byte[] encoded) throws IOException {
    try {
      spec = toSpec(RSASSAPSSparams.getInstance(encoded));
    } catch (RuntimeException ex) {
      throw new IOException("Invalid RSASSA-PSS parameters: " + ex, ex);
    }
  }

  protected void engineInit(byte[] encoded, String format) throws IOException {
    engineInit(encoded);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> type)
      throws InvalidParameterSpecException {
    if (type.isInstance(spec)) {
      return type.cast(spec);
    }
    try {
      AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS", "SunRsaSign");
      jdk.init(engineGetEncoded());
      return jdk.getParameterSpec(type);
    } catch (GeneralSecurityException | IOException ex) {
      throw new InvalidParameterSpecException("Cannot give PSS parameters as " + type + ": " + ex);
    }
  }

  protected byte[] engineGetEncoded() throws IOException {
    return new RSASSAPSSparams(toBC(spec.getHashAlgorithm(), RSASSAPSSparams.DEFAULT_HASH_ALGORITHM),
        toBC(spec.getMaskGenAlgorithm(), RSASSAPSSparams.DEFAULT_MASK_GEN_FUNCTION),
        new ASN1Integer(spec.getSaltLength()), new ASN1Integer(spec.getTrailerField()))
        .getEncoded(ASN1Encoding.DER);
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "RSASSA-PSS parameters: " + spec;
  }

  /** The PSS parameters of a key's AlgorithmIdentifier, or null if it has none. */
  static AlgorithmParameterSpec fromKeyAlgorithm(AlgorithmIdentifier algorithm)
      throws InvalidKeyException {
    ASN1Encodable params = algorithm.getParameters();
    if (params == null || params instanceof DERNull) {
      return null;
    }
    try {
      return toSpec(RSASSAPSSparams.getInstance(params));
    } catch (RuntimeException | IOException ex) {
      throw new InvalidKeyException("Invalid RSASSA-PSS key parameters: " + ex, ex);
    }
  }

  private static RSAPssParameterSpec toSpec(RSASSAPSSparams params) throws IOException {
    return new RSAPssParameterSpec(toID(params.getHashAlgorithm()),
        toID(params.getMaskGenAlgorithm()), params.getSaltLength().intValue());
  }

  private static AlgorithmID toID(AlgorithmIdentifier algorithm) throws IOException {
    try {
      return new AlgorithmID(DerCoder.decode(algorithm.getEncoded(ASN1Encoding.DER)));
    } catch (CodingException ex) {
      throw new IOException(ex.toString(), ex);
    }
  }

  private static AlgorithmIdentifier toBC(AlgorithmID algorithm, AlgorithmIdentifier defaultValue) {
    return (algorithm == null) ? defaultValue
        : AlgorithmIdentifier.getInstance(DerCoder.encode(algorithm.toASN1Object()));
  }
}
