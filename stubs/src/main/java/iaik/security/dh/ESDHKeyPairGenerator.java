// Stand-in for an outside library class (iaik.security.dh.ESDHKeyPairGenerator): makes X9.42
// Diffie-Hellman key pairs for RFC 2631 ESDH from given ESDH domain parameters, or by key size from
// the RFC 7919 groups (taken from BouncyCastle's DHStandardGroups).
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.util.BigIntegers;

public class ESDHKeyPairGenerator extends KeyPairGenerator {

  private static final BigInteger TWO = BigInteger.valueOf(2);
  private ESDHParameterSpec params;
  private SecureRandom random;

  public ESDHKeyPairGenerator() {
    super("ESDH");
  }

  public void initialize(int keySize, SecureRandom random) {
    DHParameters group = keySize == 2048 ? DHStandardGroups.rfc7919_ffdhe2048
        : keySize == 3072 ? DHStandardGroups.rfc7919_ffdhe3072
        : keySize == 4096 ? DHStandardGroups.rfc7919_ffdhe4096
        : keySize == 6144 ? DHStandardGroups.rfc7919_ffdhe6144
        : keySize == 8192 ? DHStandardGroups.rfc7919_ffdhe8192 : null;
    if (group == null) {
      throw new InvalidParameterException("No ESDH group of " + keySize + " bits");
    }
    params = new ESDHParameterSpec(group.getP(), group.getG(), group.getQ());
    this.random = random;
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof ESDHParameterSpec) || ((ESDHParameterSpec) params).getQ() == null) {
      throw new InvalidAlgorithmParameterException("ESDHParameterSpec with q expected!");
    }
    this.params = (ESDHParameterSpec) params;
    this.random = random;
  }

  public KeyPair generateKeyPair() {
    if (params == null) {
      initialize(2048, new SecureRandom());
    }
    SecureRandom rand = (random != null) ? random : new SecureRandom();
    BigInteger x = BigIntegers.createRandomInRange(TWO, params.getQ().subtract(TWO), rand);
    BigInteger y = params.getG().modPow(x, params.getP());
    return new KeyPair(new ESDHPublicKey(y, params), new ESDHPrivateKey(x, params));
  }
}
