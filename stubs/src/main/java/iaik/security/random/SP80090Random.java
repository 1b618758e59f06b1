// Stand-in for an outside library class (iaik.security.random.SP80090Random): base of the
// SP 800-90A deterministic random bit generators. Hash_DRBG, HMAC_DRBG and CTR_DRBG are handed on
// to BouncyCastle's SP800SecureRandomBuilder (the JDK's DRBG takes its mechanism only from a
// global security property), seeded from the JDK's SecureRandom.
package iaik.security.random;

import iaik.security.provider.IAIK;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.bouncycastle.crypto.util.DigestFactory;

public abstract class SP80090Random extends SecureRandom {

  private final String algorithm;

  /** @param mechanism "SHA256" (Hash_DRBG), "HMacSHA256" (HMAC_DRBG) or "AES128" (CTR_DRBG) */
  SP80090Random(String mechanism) {
    super(new Drbg(mechanism), IAIK.getInstance());
    algorithm = mechanism + "PRNG-SP80090";
  }

  public String getAlgorithm() {
    return algorithm;
  }

  /** The DRBG as a SecureRandomSpi, also served by the IAIK provider. */
  public static final class Drbg extends SecureRandomSpi {
    private final SecureRandom drbg;

    public Drbg(String mechanism) {
      SecureRandom entropy = new SecureRandom();
      byte[] nonce = entropy.generateSeed(16);
      boolean hmac = mechanism.startsWith("HMac");
      String name = hmac ? mechanism.substring(4) : mechanism;
      int bits = Integer.parseInt(name.substring(3));
      SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(entropy, false);
      if (name.startsWith("AES")) {
        drbg = builder.setSecurityStrength(bits).buildCTR(AESEngine.newInstance(), bits, nonce, false);
      } else {
        Digest digest = bits == 1 ? DigestFactory.createSHA1() : bits == 224 ? DigestFactory.createSHA224()
            : bits == 256 ? DigestFactory.createSHA256() : bits == 384 ? DigestFactory.createSHA384()
            : DigestFactory.createSHA512();
        builder.setSecurityStrength(bits == 1 ? 128 : bits == 224 ? 192 : 256);
        drbg = hmac ? builder.buildHMAC(new HMac(digest), nonce, false)
            : builder.buildHash(digest, nonce, false);
      }
    }

    protected void engineSetSeed(byte[] seed) {
      drbg.setSeed(seed);
    }

    protected void engineNextBytes(byte[] bytes) {
      drbg.nextBytes(bytes);
    }

    protected byte[] engineGenerateSeed(int numBytes) {
      return drbg.generateSeed(numBytes);
    }
  }
}
