// Stand-in for the outside library's PBKDF2 key generator (the IAIK provider's KeyGenerator
// "PBKDF2"): derives a key from a PBEKeyAndParameterSpec with PBKDF2 and HMAC-SHA1 (PKCS #5),
// handed on to BouncyCastle's PKCS5S2ParametersGenerator. The key's algorithm is "RAW" until the
// caller names it.
package iaik.security.cipher;

import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.DigestFactory;

public final class PBKDF2KeyGenerator extends KeyGeneratorSpi {

  private PBEKeyAndParameterSpec spec;

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBEKeyAndParameterSpec!");
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  protected void engineInit(SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBEKeyAndParameterSpec!");
  }

  protected void engineInit(int keySize, SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBEKeyAndParameterSpec!");
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("PBKDF2 key generator not initialized!");
    }
    PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(DigestFactory.createSHA1());
    generator.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
    KeyParameter key = (KeyParameter) generator.generateDerivedParameters(spec.getDerivedKeyLength() * 8);
    return new SecretKey(key.getKey(), "RAW");
  }
}
