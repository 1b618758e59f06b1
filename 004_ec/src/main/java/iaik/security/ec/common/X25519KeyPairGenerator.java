/*
 * Generates X25519 key pairs and, through the subclass constructor, X448 key pairs; the name and
 * key size are fixed when the object is built. Both initialize variants resolve an EdParameterSpec
 * and hand it to init, which also settles the SecureRandom. generateKeyPair falls back to the
 * default parameters if neither has run. It then draws keySize/8 random bytes, turns them into a
 * scalar with EdPrivateKey.computeS and multiplies the curve generator by it.
 */
package iaik.security.ec.common;

import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

/**
 * Generates key pairs for X25519 (RFC 7748): a random private value, its clamped scalar s and the
 * public point s * G on Curve25519.
 */
public class X25519KeyPairGenerator extends KeyPairGenerator {

  /**
   * Serves both as the JCA algorithm name and as the algorithm name that any supplied parameters
   * must carry.
   */
  private final String name;

  /**
   * The size is 256 for X25519 and 448 for X448; it sets the accepted size, the security strength
   * and the number of random bytes drawn.
   */
  private final int keySize;

  private EdParameterSpec params;

  private SecureRandom random;

  public X25519KeyPairGenerator() {
    this("X25519", 256);
  }

  /**
   * This constructor is package-private so that X448KeyPairGenerator can pass its own name and
   * size.
   */
  X25519KeyPairGenerator(final String name, final int keySize) {
    super(name);
    this.name = name;
    this.keySize = keySize;
  }

  @Override
  public void initialize(final int keySize, final SecureRandom random) {
    // Only the one fixed size is accepted, so asking this X25519 generator for 255 bits throws.
    if (keySize != this.keySize) {
      throw new IllegalArgumentException("No parameters available for key size " + keySize + " bits!");
    }
    init(EdStandardizedParameterFactory.getParametersByName(name), random);
  }

  @Override
  public void initialize(final AlgorithmParameterSpec spec, final SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // An ECGenParameterSpec is looked up by name, an EdParameterSpec is taken as it is, and any
    // other type becomes null and is rejected below.
    final EdParameterSpec p = spec instanceof ECGenParameterSpec
        ? EdStandardizedParameterFactory.getParameters((ECGenParameterSpec) spec)
        : spec instanceof EdParameterSpec ? (EdParameterSpec) spec : null;
    // This also rejects valid parameters for the other curve, such as X448 parameters handed to an
    // X25519 generator.
    if (p == null || !name.equals(p.getAlgorithmName())) {
      throw new InvalidAlgorithmParameterException("Expected " + name + " parameters!");
    }
    init(p, random);
  }

  private void init(final EdParameterSpec p, SecureRandom random) {
    final SecurityStrength strength = SecurityStrength.getSecurityStrength(keySize);
    // With no random given, one is chosen for the strength; a supplied random is checked against
    // the strength only while the SP 800-57 recommendations are enforced.
    if (random == null) {
      random = SecurityStrength.getSecureRandom(strength);
    } else if (ECCelerate.areSP80057RecommendationsEnforced()) {
      Util.checkSecureRandom(random, strength);
    }
    this.params = p;
    this.random = random;
  }

  @Override
  public KeyPair generateKeyPair() {
    if (params == null) {
      // Lazy default setup, so generateKeyPair works even if initialize was never called.
      initialize(keySize, null);
    }
    // 256 bits give 32 random bytes and 448 bits give 56.
    final byte[] seed = new byte[keySize >>> 3];
    random.nextBytes(seed);
    final BigInteger s = EdPrivateKey.computeS(params, seed);
    final EllipticCurve curve = params.getCurve();
    // The generator has to be set on the curve before multiplyGenerator is called, because the
    // next step multiplies whatever generator is set.
    curve.setGenerator(params.getGenerator());
    // the Montgomery ladder does the same steps for every scalar
    final ECPoint w = curve.multiplyGenerator(s);
    // Both keys share the parameters and the point w, and only the private key keeps the seed and
    // the scalar s.
    return new KeyPair(new EdPublicKey(params, w), new EdPrivateKey(params, seed, s, w));
  }
}
