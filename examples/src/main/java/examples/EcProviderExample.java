/*
 * Registers the elliptic-curve provider, then runs each of its services through the standard JCA
 * factories and prints one line per check. The main method works through six numbered sections in
 * order. Keys made early, ec in section 2 and ed25519 and ed448 in section 3, are reused by the
 * key agreement, ECIES and key factory sections, so the sections must keep that order. The
 * generate, sign, verify and agree helpers take a provider name, so the same calls run against
 * both P and the JDK's SunEC. toJdk and toJdkPrivate move keys into SunEC through their X.509 and
 * PKCS#8 encodings. A failed check prints false rather than throwing, but any provider exception
 * ends main.
 */
package examples;

import iaik.security.ec.ecies.ECIESParameterSpec;
import iaik.security.ec.eddsa.EdDSAContext;
import iaik.security.ec.provider.ECCelerate;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * Adds the elliptic-curve provider as users do and runs its jobs once each through the JCA: key
 * pair generation, ECDSA, EdDSA, key agreement, ECIES, key factories and parameters. Signatures and
 * shared secrets are checked against the JDK's own implementations where the JDK has them.
 */
public final class EcProviderExample {

  /**
   * Must equal the name the provider registers under. Otherwise Security.getProvider returns null,
   * and every getInstance(alg, P) throws NoSuchProviderException.
   */
  private static final String P = "IAIK ECCelerate";

  /**
   * getBytes uses the platform default charset. The text is pure ASCII, so the bytes match under
   * any ASCII-compatible default.
   */
  private static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog".getBytes();

  private EcProviderExample() {
  }

  public static void main(final String[] args) throws Exception {
    // addProvider appends the provider at the lowest preference, so a lookup without a provider
    // name could pick another provider first. That is why every lookup below names P or SunEC
    // explicitly.
    Security.addProvider(ECCelerate.getInstance());
    System.out.println("Provider: " + Security.getProvider(P).getInfo() + " " + Security.getProvider(P).getVersion());

    System.out.println("== 1. Key pair generation");
    for (final String curve : new String[] { "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1",
        "secp160k1", "secp192k1", "secp224k1", "secp256k1", "secp160r1", "secp160r2", "brainpoolP256r1",
        "brainpoolP256t1", "brainpoolP512r1", "FRP256v1", "prime239v3" }) {
      // The printed size is the bit length of the group order n, not of the field prime. onCurve
      // casts the field to ECFieldFp, which holds for every curve in this list.
      final KeyPair kp = generate("EC", new ECGenParameterSpec(curve));
      System.out.println(curve + ": " + kp.getPublic().getAlgorithm() + " key of "
          + ((ECPublicKey) kp.getPublic()).getParams().getOrder().bitLength() + " bits, on curve: "
          + onCurve((ECPublicKey) kp.getPublic()));
    }
    for (final String alg : new String[] { "Ed25519", "Ed448", "X25519", "X448" }) {
      // A null spec leaves the generator at its own default, which is how these fixed-curve
      // algorithms are meant to be used.
      final KeyPair kp = generate(alg, null);
      System.out.println(alg + ": public key " + kp.getPublic().getEncoded().length + " bytes (X.509), private key "
          + kp.getPrivate().getEncoded().length + " bytes (PKCS#8)");
    }

    System.out.println("== 2. ECDSA");
    // This secp256r1 pair is reused for ECDH, ECIES and the key factory checks further down.
    final KeyPair ec = generate("EC", new ECGenParameterSpec("secp256r1"));
    for (final String alg : new String[] { "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA",
        "SHA512withECDSA", "SHA3-224withECDSA", "SHA3-256withECDSA", "SHA3-384withECDSA", "SHA3-512withECDSA",
        "RIPEMD160withECDSA", "WHIRLPOOLwithECDSA", "SHA1withECDSAPlain", "SHA224withECDSAPlain",
        "SHA256withECDSAPlain", "SHA384withECDSAPlain", "SHA512withECDSAPlain", "RIPEMD160withECDSAPlain",
        "WHIRLPOOLwithECDSAPlain" }) {
      final byte[] sig = sign(alg, P, ec.getPrivate(), MESSAGE);
      System.out.println(alg + ": " + sig.length + " byte signature, verifies: "
          + verify(alg, P, ec.getPublic(), MESSAGE, sig));
    }
    // NONEwithECDSA signs its input as an already computed hash. Signing the SHA-256 digest this
    // way should therefore give a signature that SHA256withECDSA accepts over the full message.
    final byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(MESSAGE);
    System.out.println("NONEwithECDSA over SHA-256 digest verifies as SHA256withECDSA: "
        + verify("SHA256withECDSA", P, ec.getPublic(), MESSAGE, sign("NONEwithECDSA", P, ec.getPrivate(), digest)));
    // toJdk re-imports ec's public key through its X.509 encoding, so SunEC receives a key object
    // it can parse. In the other direction, the SunEC key objects are passed to P unchanged.
    final KeyPair jdkEc = jdkGenerate("EC", new ECGenParameterSpec("secp256r1"));
    System.out.println("signed here, verified by the JDK: " + verify("SHA256withECDSA", "SunEC",
        toJdk("EC", ec.getPublic()), MESSAGE, sign("SHA256withECDSA", P, ec.getPrivate(), MESSAGE)));
    System.out.println("signed by the JDK, verified here: " + verify("SHA256withECDSA", P, jdkEc.getPublic(), MESSAGE,
        sign("SHA256withECDSA", "SunEC", jdkEc.getPrivate(), MESSAGE)));

    System.out.println("== 3. EdDSA");
    final KeyPair ed25519 = generate("Ed25519", null);
    final KeyPair ed448 = generate("Ed448", null);
    for (final String alg : new String[] { "Ed25519", "Ed25519ctx", "Ed25519ph", "Ed448", "Ed448ph" }) {
      // Ed25519ctx and Ed25519ph use Ed25519 keys, while Ed448 and Ed448ph use Ed448 keys, chosen
      // by the name prefix.
      final KeyPair kp = alg.startsWith("Ed448") ? ed448 : ed25519;
      final Signature s = Signature.getInstance(alg, P);
      // Only the ctx variant gets a context, the bytes of "example". It is set on the Signature
      // before initSign, and the same object then verifies.
      if (alg.equals("Ed25519ctx")) {
        s.setParameter(new EdDSAContext("example".getBytes()));
      }
      s.initSign(kp.getPrivate());
      s.update(MESSAGE);
      final byte[] sig = s.sign();
      // initVerify resets the object after sign, so one Signature instance serves both directions.
      s.initVerify(kp.getPublic());
      s.update(MESSAGE);
      System.out.println(alg + ": " + sig.length + " byte signature, verifies: " + s.verify(sig));
    }
    for (final String alg : new String[] { "Ed25519", "Ed448" }) {
      final KeyPair ours = alg.equals("Ed25519") ? ed25519 : ed448;
      final KeyPair jdk = jdkGenerate(alg, null);
      // Plain Ed25519 and Ed448 signatures are deterministic, so the same private key and message
      // should give byte-identical signatures from P and SunEC. That is what the middle
      // Arrays.equals tests.
      System.out.println(alg + " signed here, verified by the JDK: "
          + verify(alg, "SunEC", toJdk(alg, ours.getPublic()), MESSAGE, sign(alg, P, ours.getPrivate(), MESSAGE))
          + "; same signature as the JDK's: " + Arrays.equals(sign(alg, P, ours.getPrivate(), MESSAGE),
              sign(alg, "SunEC", toJdkPrivate(alg, ours.getPrivate()), MESSAGE))
          + "; signed by the JDK, verified here: "
          + verify(alg, P, jdk.getPublic(), MESSAGE, sign(alg, "SunEC", jdk.getPrivate(), MESSAGE)));
    }

    System.out.println("== 4. Key agreement");
    // A second party on the same curve, so each side can combine its private key with the other's
    // public key.
    final KeyPair ec2 = generate("EC", new ECGenParameterSpec("secp256r1"));
    for (final String alg : new String[] { "ECDH", "ECDHwithCofactor" }) {
      final byte[] a = agree(alg, P, ec.getPrivate(), ec2.getPublic());
      final byte[] b = agree(alg, P, ec2.getPrivate(), ec.getPublic());
      // The JDK side always uses plain ECDH. For secp256r1 the cofactor is 1, so ECDHwithCofactor
      // should yield the same secret as ECDH.
      System.out.println(alg + ": both sides agree: " + Arrays.equals(a, b) + ", equals the JDK's: "
          + Arrays.equals(a, agree("ECDH", "SunEC", toJdkPrivate("EC", ec.getPrivate()), toJdk("EC", ec2.getPublic()))));
    }
    for (final String alg : new String[] { "X25519", "X448" }) {
      final KeyPair x1 = generate(alg, null);
      final KeyPair x2 = generate(alg, null);
      final byte[] a = agree(alg, P, x1.getPrivate(), x2.getPublic());
      final byte[] b = agree(alg, P, x2.getPrivate(), x1.getPublic());
      System.out.println(alg + ": both sides agree: " + Arrays.equals(a, b) + ", equals the JDK's: "
          + Arrays.equals(a, agree(alg, "SunEC", toJdkPrivate(alg, x1.getPrivate()), toJdk(alg, x2.getPublic()))));
    }

    System.out.println("== 5. ECIES");
    // Each variant encrypts under ec's public key, then decrypts with the private key and the
    // parameters taken from the encrypting cipher.
    for (final String alg : new String[] { "ECIES", "ECIESwithAES-CBC", "ECIESwithDESede-CBC", "ECIESwithAES-CTR" }) {
      final Cipher enc = Cipher.getInstance(alg, P);
      enc.init(Cipher.ENCRYPT_MODE, ec.getPublic());
      final byte[] ct = enc.doFinal(MESSAGE);
      final Cipher dec = Cipher.getInstance(alg, P);
      // Passing enc.getParameters() gives the decrypting side the same ECIES settings the
      // encryption used.
      dec.init(Cipher.DECRYPT_MODE, ec.getPrivate(), enc.getParameters());
      final boolean ok = Arrays.equals(MESSAGE, dec.doFinal(ct));
      // The round-trip result is already stored in ok, so the lowest bit of the last ciphertext
      // byte is flipped only to test that decryption refuses changed input.
      ct[ct.length - 1] ^= 1;
      String tampered;
      try {
        // The cipher is re-initialized with the same key and parameters before the second
        // decryption. Any exception counts as a refusal.
        dec.init(Cipher.DECRYPT_MODE, ec.getPrivate(), enc.getParameters());
        dec.doFinal(ct);
        tampered = "accepted (wrong)";
      } catch (final Exception e) {
        tampered = "refused (" + e.getClass().getSimpleName() + ")";
      }
      System.out.println(alg + ": " + ct.length + " byte ciphertext, decrypts: " + ok + ", changed ciphertext "
          + tampered);
    }

    System.out.println("== 6. Key factories and parameters");
    // Each row pairs a KeyFactory algorithm name with a key pair. X25519 and X448 get fresh pairs
    // because none were kept earlier.
    for (final Object[] t : new Object[][] { { "EC", ec }, { "X25519", generate("X25519", null) },
        { "X448", generate("X448", null) }, { "Ed25519", ed25519 }, { "Ed448", ed448 } }) {
      final KeyFactory kf = KeyFactory.getInstance((String) t[0], P);
      final KeyPair kp = (KeyPair) t[1];
      // The public key is compared with equals, the private key by its PKCS#8 encoding.
      final PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
      final PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
      System.out.println(t[0] + ": X.509 round trip " + pub.equals(kp.getPublic()) + ", PKCS#8 round trip "
          + Arrays.equals(priv.getEncoded(), kp.getPrivate().getEncoded()));
    }
    final KeyFactory ecKf = KeyFactory.getInstance("EC", P);
    // getKeySpec splits the keys into curve parameters plus the point W or the scalar S.
    // generatePublic and generatePrivate then rebuild them for comparison.
    final ECPublicKeySpec pubSpec = ecKf.getKeySpec(ec.getPublic(), ECPublicKeySpec.class);
    final ECPrivateKeySpec privSpec = ecKf.getKeySpec(ec.getPrivate(), ECPrivateKeySpec.class);
    System.out.println("EC key specs and back: " + ecKf.generatePublic(pubSpec).equals(ec.getPublic()) + ", "
        + ecKf.generatePrivate(privSpec).equals(ec.getPrivate()));
    final AlgorithmParameters ecParams = AlgorithmParameters.getInstance("EC", P);
    // The parameters are set from a curve name, encoded, and decoded into a second object. The
    // name read back and the re-encoding show whether nothing was lost.
    ecParams.init(new ECGenParameterSpec("brainpoolP256r1"));
    final AlgorithmParameters ecParams2 = AlgorithmParameters.getInstance("EC", P);
    ecParams2.init(ecParams.getEncoded());
    System.out.println("EC parameters of brainpoolP256r1, decoded again: "
        + ecParams2.getParameterSpec(ECGenParameterSpec.class).getName() + ", same encoding: "
        + Arrays.equals(ecParams.getEncoded(), ecParams2.getEncoded()));
    final AlgorithmParameters edParams = AlgorithmParameters.getInstance("Ed", P);
    // Ed parameters take an ECGenParameterSpec naming the curve. The decoded copy is printed
    // through its toString.
    edParams.init(new ECGenParameterSpec("Ed448"));
    final AlgorithmParameters edParams2 = AlgorithmParameters.getInstance("Ed", P);
    edParams2.init(edParams.getEncoded());
    System.out.println("Ed parameters: " + edParams2 + ", same encoding: "
        + Arrays.equals(edParams.getEncoded(), edParams2.getEncoded()));
    final AlgorithmParameters eciesParams = AlgorithmParameters.getInstance("ECIES", P);
    // A default ECIESParameterSpec is encoded and decoded, and the symmetric cipher name is read
    // back from the copy.
    eciesParams.init(new ECIESParameterSpec());
    final AlgorithmParameters eciesParams2 = AlgorithmParameters.getInstance("ECIES", P);
    eciesParams2.init(eciesParams.getEncoded());
    System.out.println("ECIES parameters: " + eciesParams2.getParameterSpec(ECIESParameterSpec.class)
        .getSymmetricCipherName() + ", same encoding: " + Arrays.equals(eciesParams.getEncoded(), eciesParams2.getEncoded()));
  }

  /**
   * With a null spec the generator is not initialized, so the provider's default for that
   * algorithm applies.
   */
  private static KeyPair generate(final String alg, final ECGenParameterSpec spec) throws Exception {
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, P);
    if (spec != null) {
      kpg.initialize(spec);
    }
    return kpg.generateKeyPair();
  }

  private static KeyPair jdkGenerate(final String alg, final ECGenParameterSpec spec) throws Exception {
    // Same as generate, but the pair comes from SunEC so it can be used in the cross-provider
    // checks.
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, "SunEC");
    if (spec != null) {
      kpg.initialize(spec);
    }
    return kpg.generateKeyPair();
  }

  /**
   * Checks the short Weierstrass equation y² = x³ + a·x + b mod p. BigInteger.mod returns a value
   * from 0 to p−1, so signum 0 means the point lies on the curve. For example, with p=97, a=2, b=3
   * and point (3,6): 36−27−6−3 = 0, so the result is true.
   */
  private static boolean onCurve(final ECPublicKey key) {
    final java.math.BigInteger p = ((java.security.spec.ECFieldFp) key.getParams().getCurve().getField()).getP();
    final java.math.BigInteger x = key.getW().getAffineX(), y = key.getW().getAffineY();
    return y.pow(2).subtract(x.pow(3)).subtract(key.getParams().getCurve().getA().multiply(x))
        .subtract(key.getParams().getCurve().getB()).mod(p).signum() == 0;
  }

  /**
   * The key is rebuilt from its X.509 encoding, so SunEC must be able to parse whatever P emits.
   */
  private static PublicKey toJdk(final String alg, final PublicKey key) throws Exception {
    return KeyFactory.getInstance(alg, "SunEC").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
  }

  /**
   * The same conversion for private keys, through the PKCS#8 encoding.
   */
  private static PrivateKey toJdkPrivate(final String alg, final PrivateKey key) throws Exception {
    return KeyFactory.getInstance(alg, "SunEC").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
  }

  /**
   * Each call gets a new Signature and signs data in a single update.
   */
  private static byte[] sign(final String alg, final String provider, final PrivateKey key, final byte[] data)
      throws Exception {
    final Signature s = Signature.getInstance(alg, provider);
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  /**
   * Returns false for a signature that does not match, but can throw on input that is malformed
   * rather than merely wrong.
   */
  private static boolean verify(final String alg, final String provider, final PublicKey key, final byte[] data,
      final byte[] sig) throws Exception {
    final Signature s = Signature.getInstance(alg, provider);
    s.initVerify(key);
    s.update(data);
    return s.verify(sig);
  }

  private static byte[] agree(final String alg, final String provider, final Key priv, final Key pub)
      throws Exception {
    final KeyAgreement ka = KeyAgreement.getInstance(alg, provider);
    ka.init(priv);
    // A single doPhase with lastPhase true makes this a two-party agreement. generateSecret then
    // returns the raw shared secret, with no key derivation applied.
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }
}
